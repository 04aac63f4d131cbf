package com.elvivo.neomobile.utils;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils {
	public interface Predicate<T> {
		boolean test(T item);
	}

	/**
	 * The last element in iteration order, or null when the collection is empty.
	 */
	public static <T> T getLast(Collection<T> collection) {
		T last = null;
		for (T item : collection) {
			last = item;
		}
		return last;
	}

	/**
	 * Removes the first element that matches and returns it, or null when none matches.
	 */
	public static <T> T removeFirst(Collection<T> collection, Predicate<T> predicate) {
		Iterator<T> iterator = collection.iterator();
		while (iterator.hasNext()) {
			T item = iterator.next();
			if (predicate.test(item)) {
				iterator.remove();
				return item;
			}
		}
		return null;
	}

	public static <T> boolean contains(Collection<T> collection, Predicate<T> predicate) {
		for (T item : collection) {
			if (predicate.test(item)) {
				return true;
			}
		}
		return false;
	}
}
