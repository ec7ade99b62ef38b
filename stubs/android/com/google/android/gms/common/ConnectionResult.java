// Stand-in for Google Play services (see README): the stand-in client always connects, so no
// failure is ever reported with this.
package com.google.android.gms.common;

public final class ConnectionResult {
}
