// Stand-in for Google Play services' Api (a Google service, served by no registry): names an API a client uses.
package com.google.android.gms.common.api;

public final class Api {
}
