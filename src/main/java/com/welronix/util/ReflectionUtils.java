/*
 * Finds methods by name and exact parameter types up the class chain, and calls them whatever
 * their access.
 */
package com.welronix.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection helpers for calling methods by name. */
public class ReflectionUtils {
	/**
	 * The method called name with exactly these parameter types, declared by the target's class
	 * or one of its superclasses, whatever its access (private ones included). Null if none.
	 */
	public static Method findMethod(Object target, String name, Class<?>... paramTypes) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredMethod sees only a class's own methods, private ones included, so the
				// loop climbs the superclasses; methods declared only in interfaces are not found.
				return c.getDeclaredMethod(name, paramTypes);
			} catch (NoSuchMethodException e) {
				// keep looking in the superclass
			}
		}
		return null;
	}

	/** Calls m on target (made accessible first) and returns its result. */
	public static Object executeMethod(Method m, Object target, Object... args) throws IllegalAccessException, InvocationTargetException {
		m.setAccessible(true);
		return m.invoke(target, args);
	}
}
