// Stand-in for Google Play services' ConnectionResult: the one result code that CastPlugin reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
