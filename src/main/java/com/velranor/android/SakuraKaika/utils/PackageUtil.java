/*
 * Tells, as a boolean, whether a permission is granted to this app or to the process calling into
 * it.
 */
package com.velranor.android.SakuraKaika.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    static boolean checkPermission(final Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
