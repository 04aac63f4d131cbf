/*
 * Generic single-method callback that receives one value of type T.
 */
package com.elvivo.neomobile.utils;

public interface Callback<T> {
	void call(T value);
}
