// Stand-in for Google UMP's FormError (runs on a phone, not under Robolectric): the consent stand-ins
// never fail, so none is ever passed to the app's listeners (they get null).
package com.google.android.ump;

public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
