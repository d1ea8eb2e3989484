/*
 * Method marker read at runtime by the proxy handler, which then clears the interface's whole
 * preference file.
 */
package com.xu.library.data.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Clear {
}
