/*
 * Stand-in for Play services' GoogleApiClient (Play services is a program on the phone and is not
 * served): it holds the added APIs and their options, and an auto-managed client reports a
 * connection failure at once when Play services is missing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds API options but never connects to Play services.
 */
public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> apis;
    private FragmentActivity managingActivity;

    private GoogleApiClient(Map<Api<?>, Object> apis, FragmentActivity managingActivity) {
        this.apis = apis;
        this.managingActivity = managingActivity;
    }

    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (managingActivity == activity) {
            managingActivity = null;
        }
    }

    public static class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private FragmentActivity managingActivity;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            this.managingActivity = activity;
            this.failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // The failure listener runs inside build, before the client is returned, and only when
            // Play services is missing; the library reports failures later, once the managed
            // activity starts.
            if (managingActivity != null && availability != ConnectionResult.SUCCESS) {
                failedListener.onConnectionFailed(new ConnectionResult(availability));
            }
            return new GoogleApiClient(apis, managingActivity);
        }
    }
}
