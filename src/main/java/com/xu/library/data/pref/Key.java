/*
 * Parameter annotation whose key the proxy uses to store the value of a Put method's first
 * parameter.
 */
package com.xu.library.data.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Key {
    String key();
}
