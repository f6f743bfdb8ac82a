package com.dalrebex.crowdsource.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be left out of the serialized crowdsourced data. It wins over {@link DoExpose}.
 * Read at runtime by the GoFlow exclusion strategy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoNotExpose {
}
