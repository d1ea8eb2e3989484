/*
 * Turns a plain interface into a dynamic proxy whose methods read and write one preference file.
 * create rejects classes that are not interfaces or that extend other interfaces, then routes each
 * call to ApiHandler. The handler picks the file name once, when it is built, and maps each
 * method's Get, Put, Remove or Clear annotation to the matching PrefManager call. Values are
 * written as JSON and parsed back into the type declared on Get.
 */
package com.xu.library.data.pref;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 为带注解的接口创建基于SharedPreferences的代理实现
 */
public final class ProxyFactory {

    public <T> T create(Class<T> clazz) {
        PrefUtils.checkInterface(clazz);
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class<?>[]{clazz},
                new ApiHandler(clazz));
    }

    private class ApiHandler implements InvocationHandler {
        private Class<?> type;
        private String prefName;


        public ApiHandler(Class<?> type) {
            this.type = type;
            // The file name is fixed when the proxy is created, through PrefManager.getPrefName.
            prefName = PrefManager.getInstance().getPrefName(this.type);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Annotation[] annotations = method.getAnnotations();
            // Annotations are checked in order; Get returns at once, while Put, Remove and Clear
            // act and let the loop go on.
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> type = annotation.annotationType();
                if (type == Get.class) {
                    Get get = (Get) annotation;
                    String key = get.key();
                    Class clazz = get.type();
                    // An array type is routed to getList, so the method receives a List rather
                    // than an array.
                    if (clazz.isArray()) {
                        return PrefManager.getInstance().getList(prefName, key, clazz);
                    } else {
                        return PrefManager.getInstance().get(prefName, key, clazz);
                    }
                } else if (type == Put.class) {
                    Annotation[][] annotationMatrix = method.getParameterAnnotations();
                    // Only the first parameter is used, and only when its first annotation is
                    // @Key; args[0] is then written as JSON under that key.
                    if (annotationMatrix.length > 0) {
                        Annotation[] annotationArray = annotationMatrix[0];
                        if (annotationArray != null && annotationArray.length > 0) {
                            Annotation key = annotationArray[0];
                            if (key.annotationType() == Key.class) {
                                String putKey = ((Key) key).key();
                                PrefManager.getInstance().put(prefName, putKey, PrefUtils.json.toJson(args[0]));
                            }
                        }
                    }
                } else if (type == Remove.class) {
                    String key = ((Remove) annotation).key();
                    PrefManager.getInstance().remove(prefName, key);
                } else if (type == Clear.class) {
                    PrefManager.getInstance().clear(prefName);
                }
            }
            // Every method without Get returns null.
            return null;
        }
    }
}
