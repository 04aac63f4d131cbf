/*
 * Null-aware helpers: equality, the first non-null of several values, a null check that throws
 * NullPointerException, and toString that maps null to null or to a default.
 */
package com.elvivo.neomobile.utils;

public class ObjectUtils {
	public static boolean equals(Object o1, Object o2) {
		return (o1 == o2) || (o1 != null && o1.equals(o2));
	}

	@SafeVarargs
	public static <T> T coalesce(T... objects) {
		for (T item : objects) {
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	public static <T> T requireNonNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}

	public static String toString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	public static String toString(Object obj, String defaultString) {
		return obj != null ? obj.toString() : defaultString;
	}

	/**
	 * The compiler chooses these fixed-arity overloads over the varargs coalesce, and they give
	 * the same result. For example, coalesce(null, "a") returns "a".
	 */
	public static <T> T coalesce(T obj1, T obj2) {
		if (obj1 != null) {
			return obj1;
		}
		if (obj2 != null) {
			return obj2;
		}
		return null;
	}

	public static <T> T coalesce(T obj1, T obj2, T obj3) {
		if (obj1 != null) {
			return obj1;
		}
		if (obj2 != null) {
			return obj2;
		}
		if (obj3 != null) {
			return obj3;
		}
		return null;
	}
}
