// Stand-in for Google Play services' GoogleApiClient (a Google service, served by no registry): plain, keeps its
// APIs, its connected state and the actions started on it; nothing leaves the device.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<Object> startedActions = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public void connect() {
        // Connects at once, while the real client connects asynchronously and reports success
        // through callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
        startedActions.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public List<Object> getStartedActions() {
        return startedActions;
    }
}
