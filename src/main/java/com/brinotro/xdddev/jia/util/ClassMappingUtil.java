package com.brinotro.xdddev.jia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies state between entities of related classes, e.g. an Article into a DownloadedArticle.
 */
public class ClassMappingUtil {

    private static final String TAG = "ClassMappingUtil";

    private ClassMappingUtil() {
    }

    /**
     * Copies every instance field of dest's class and superclasses that the source's class
     * hierarchy declares under the same name with an assignable type. Static and final fields are
     * left alone. The copy is shallow: lists and calendars are shared afterwards.
     */
    public static void copyMatchingFields(Object src, Object dest) {
        if (src == null || dest == null) {
            return;
        }
        for (Class<?> c = dest.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field destField : c.getDeclaredFields()) {
                int mod = destField.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || destField.isSynthetic()) {
                    continue;
                }
                Field srcField = findField(src.getClass(), destField.getName());
                if (srcField == null || Modifier.isStatic(srcField.getModifiers())
                        || !isAssignable(destField.getType(), srcField.getType())) {
                    continue;
                }
                try {
                    srcField.setAccessible(true);
                    destField.setAccessible(true);
                    destField.set(dest, srcField.get(src));
                } catch (IllegalAccessException e) {
                    LogUtils.w(TAG, "Cannot copy field " + destField.getName(), e);
                }
            }
        }
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
    }

    private static boolean isAssignable(Class<?> to, Class<?> from) {
        if (to.isPrimitive() || from.isPrimitive()) {
            return to == from;
        }
        return to.isAssignableFrom(from);
    }
}
