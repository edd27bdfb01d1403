/*
 * Runtime-kept field marker; GoFlowRequest puts it on its value class and its static uid counter.
 */
package com.dalrebex.crowdsource.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface DoNotExpose {

}
