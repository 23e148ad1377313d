// Stand-in for Google Play services' location priorities (runs on a phone, not under Robolectric).
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
