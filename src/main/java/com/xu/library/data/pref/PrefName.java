/*
 * Type annotation that names the preference file; the empty default makes PrefManager use the
 * class's simple name.
 */
package com.xu.library.data.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrefName {
    String value() default "";
}
