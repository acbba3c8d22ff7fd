// Stand-in for Google app indexing's Action (a Google service, served by no registry): a described user action.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) {
            return false;
        }
        Action a = (Action) o;
        return type.equals(a.type) && name.equals(a.name) && webUrl.equals(a.webUrl) && appUri.equals(a.appUri);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + name.hashCode();
    }
}
