/*
 * Runtime method annotation: key names the stored entry and type is the class it is parsed into;
 * an array type returns a List.
 */
package com.xu.library.data.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get {
    String key();
    Class<?> type();
}
