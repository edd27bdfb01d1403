/*
 * Tells Gson to leave out every field annotated @DoNotExpose, such as GoFlowData's location and
 * value class fields, while never skipping a whole class.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.DoNotExpose;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson strategy that skips the fields marked {@code @DoNotExpose}.
 */
public class GoFlowExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.getAnnotation(DoNotExpose.class) != null;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
