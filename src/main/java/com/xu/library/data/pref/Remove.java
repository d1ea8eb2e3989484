/*
 * Method marker: the proxy deletes the entry named by key from the interface's file.
 */
package com.xu.library.data.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Remove {
    String key();
}
