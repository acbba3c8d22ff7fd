// Stand-in for Google app indexing's AppIndexApi (a Google service, served by no registry): plain, marks an action
// as started or ended on a connected client; nothing leaves the device.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
        if (client.isConnected()) {
            client.getStartedActions().add(action);
        }
    }

    public void end(GoogleApiClient client, Action action) {
        client.getStartedActions().remove(action);
    }
}
