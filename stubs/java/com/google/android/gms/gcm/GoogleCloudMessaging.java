// Stand-in for Google Cloud Messaging's client (runs on a phone, not under Robolectric): the app only
// declares a field of this type, so the class has no members.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
