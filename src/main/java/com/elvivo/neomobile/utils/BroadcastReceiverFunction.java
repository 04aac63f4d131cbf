/*
 * Single-method callback with the same shape as BroadcastReceiver.onReceive, so a lambda can stand
 * in for receive logic.
 */
package com.elvivo.neomobile.utils;

import android.content.Context;
import android.content.Intent;

public interface BroadcastReceiverFunction {
	void onReceive(Context context, Intent intent);
}
