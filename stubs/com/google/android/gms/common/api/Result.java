// Stand-in for Google Play services' api.Result: what a PendingResult finally gives.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
