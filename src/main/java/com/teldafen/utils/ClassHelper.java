/*
 * Checks by reflection whether a class has a public method, inherited ones included, with the
 * given name and parameter types.
 */
package com.teldafen.utils;

/**
 * Some tools related to classes
 *
 */
public class ClassHelper {

    public static boolean respondsToSelector(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        if(clazz == null) {
            return false;
        }
        try {
            clazz.getMethod(methodName, parameterTypes);
            return true;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
    }
}
