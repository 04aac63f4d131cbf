/*
 * Relays each incoming push message within the app. The RemoteMessage is attached as the
 * parcelable extra "remote_message" to a local broadcast with action "message_received". Only
 * receivers registered through LocalBroadcastManager in this process receive it.
 */
package com.elvivo.neomobile.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NeoFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// сообщаем что, есть новое
		Intent intent = new Intent("message_received");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		intent.putExtra("remote_message", remoteMessage);
		localBroadcastManager.sendBroadcast(intent);
	}
}
