/*
 * Makes picture-in-picture decisions from the SDK level and feature flag, which are passed in as
 * plain arguments rather than read here.
 */
package com.jalnorex.teleyou;

import android.os.Build;

final class PictureInPictureRules {
    static final int ASPECT_WIDTH = 16;
    static final int ASPECT_HEIGHT = 9;

    enum Auto {
        NONE,
        ON_USER_LEAVE_HINT,
        PARAMS
    }

    private PictureInPictureRules() {}

    static boolean canEnter(int sdkInt, boolean hasFeature) {
        return sdkInt >= Build.VERSION_CODES.O && hasFeature;
    }

    /**
     * For example, sdkInt 25 gives NONE, 28 gives ON_USER_LEAVE_HINT and 31 gives PARAMS.
     */
    static Auto auto(int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.S) return Auto.PARAMS;
        if (sdkInt >= Build.VERSION_CODES.O) return Auto.ON_USER_LEAVE_HINT;
        return Auto.NONE;
    }

    /**
     * Always false on API 31+, where the system performs auto entry from the params.
     */
    static boolean shrinkOnLeave(int sdkInt, boolean enabled, boolean active, boolean hasFeature) {
        return enabled && !active && canEnter(sdkInt, hasFeature) && auto(sdkInt) == Auto.ON_USER_LEAVE_HINT;
    }
}
