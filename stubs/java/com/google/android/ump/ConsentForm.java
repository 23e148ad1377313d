// Stand-in for Google UMP's ConsentForm (runs on a phone, not under Robolectric): only its dismissal
// listener is used (see UserMessagingPlatform.loadAndShowConsentFormIfRequired).
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
