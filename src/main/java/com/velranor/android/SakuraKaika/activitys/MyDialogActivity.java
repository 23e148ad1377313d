/*
 * Shows a geofence dialog that can appear over the lock screen. Window flags set on attach dismiss
 * the keyguard, show the window when locked and turn the screen on. onCreate joins the title and
 * message into one text and passes it, with the spot id and spot JSON, to the inherited
 * showDialog. The static instance is set in onCreate and cleared in finish, so getMyDialogActivity
 * returns the live activity or null.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.velranor.android.SakuraKaika.R;

public class MyDialogActivity extends AppBaseActivity {

    private static MyDialogActivity instance;
    public static MyDialogActivity getMyDialogActivity(){return instance;}
    public MyDialogActivity(){}

    @Override
    public void onAttachedToWindow() {

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mydialog);
        instance = this;

        CustomDialogFragment.DialogType type = CustomDialogFragment.DialogType.kDialogGeofence;

        Intent intent = getIntent();
        String title = intent.getStringExtra("dialog_title");
        String message = intent.getStringExtra("dialog_message");
        if(message != null) {
            // Title and message go on separate lines. With no message, only the title is shown; a
            // missing title with a message present becomes the text "null".
            message = title + "\n" + message;
        }else{
            message = title;
        }
        String spot_key = intent.getStringExtra("spot_id");
        String json = intent.getStringExtra("intent_json_object");

        showDialog(null,message,spot_key, json,type, 0,this);

    }

    @Override
    public void finish() {
        // Cleared before super.finish, so once finishing starts, getMyDialogActivity returns null.
        instance = null;
        super.finish();
    }
}
