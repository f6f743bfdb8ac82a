package com.dalrebex.crowdsource.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be serialized with the crowdsourced data, even when it is static.
 * Read at runtime by the GoFlow exclusion strategy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoExpose {
}
