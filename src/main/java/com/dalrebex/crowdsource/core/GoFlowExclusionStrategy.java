package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Exclusion strategy for serialization / deserialization process.
 */
public class GoFlowExclusionStrategy implements ExclusionStrategy {

	/* 
	 * @see com.google.gson.ExclusionStrategy#shouldSkipClass(java.lang.Class)
	 */
	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// No whole type is skipped; all filtering is done per field.
		return false;
	}

	/* 
	 * @see com.google.gson.ExclusionStrategy#shouldSkipField(com.google.gson.FieldAttributes)
	 */
	@Override
	public boolean shouldSkipField(FieldAttributes fieldAttributes) {
		// Fields by default are excluded from both serialization and deserialization
		boolean ret=true;
		String fieldName=fieldAttributes.getName();
		// Checked before any annotation: a field is skipped when an ancestor of its declaring
		// class declares a field of the same name, even if it carries DoExpose or Expose.
		Class<?> theClass=fieldAttributes.getDeclaringClass();
		// Fields defined in superclass are excluded
		if(isFieldInSuperclass(theClass, fieldName))
			return ret;
		// DoNotExpose wins over DoExpose and Expose on the same field.
		if(fieldAttributes.getAnnotation(DoNotExpose.class)!=null) { // explicitly excluded
			return ret;
		// Otherwise we accept fields annotated with Expose for Gson or DoExpose for us
		} else if(fieldAttributes.getAnnotation(DoExpose.class)!=null) {
			ret=false;
		} else if(fieldAttributes.getAnnotation(Expose.class)!=null) {
			ret=false;
		// Otherwise we exclude static fields
		}  else if(!fieldAttributes.hasModifier(Modifier.STATIC)){
			// Unannotated instance fields are kept; an annotated static field was already kept by
			// the branches above.
			ret=false;
		}
		return ret;
	}

	// Verify wether a field is defined in any of the superclasses
	private boolean isFieldInSuperclass(Class<?> subclass, String fieldName) {	    
	    Class<?> superclass = subclass.getSuperclass();
	    Field field;
	    // Stops after Object, whose superclass is null.
	    while(superclass != null) {
	        field = getField(superclass, fieldName);
	        if(field != null)
	            return true;
	        superclass = superclass.getSuperclass();
	    }
	    return false;
	}

	// Retrieve the field 'fieldName' declared in class 'theClass', or null if absent
	private Field getField(Class<?> theClass, String fieldName) {
		Field found=null;
	    // getDeclaredField sees only this exact class, at any visibility; the NoSuchFieldException
	    // for an absent name becomes null.
	    try {
	        found=theClass.getDeclaredField(fieldName);
	    } catch (Exception e) {
	    }
	    return found;
	}
}
