/*
 * Stateless helper that asks, at each call, whether this app currently holds a given permission;
 * nothing is cached, so a grant made later is seen on the next call.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Whether the permission is granted to this app.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
