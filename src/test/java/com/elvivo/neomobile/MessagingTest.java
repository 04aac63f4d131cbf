/*
 * Checks that a push message reaching the app's messaging service is rebroadcast through
 * LocalBroadcastManager as message_received, with the message in a remote_message extra.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void aPushMessageIsBroadcastLocally() throws Exception {
        List<Intent> received = new ArrayList<>();
        // Registered before the service runs so the broadcast is caught; received collects every
        // intent.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("message_received"));

        // Play services starts the service that the manifest names for the messaging event.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()).putExtra("title", "Hello");
        // queryIntentServices finds the services whose filter matches the intent; get(0) takes the
        // first, and Class.forName loads its class.
        ResolveInfo service = app().getPackageManager().queryIntentServices(message, 0).get(0);
        // Calling create and then startCommand(0, 1) delivers the intent as a start with no flags
        // and start id 1.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), message).create().startCommand(0, 1);
        idle();

        RemoteMessage remoteMessage = received.get(0).getParcelableExtra("remote_message", RemoteMessage.class);
        // The extra is checked by writing the message to a parcel and reading its bundle back.
        // setDataPosition(0) rewinds first; otherwise the read would start past the written data.
        Parcel parcel = Parcel.obtain();
        remoteMessage.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Hello", parcel.readBundle().getString("title"));
    }
}
