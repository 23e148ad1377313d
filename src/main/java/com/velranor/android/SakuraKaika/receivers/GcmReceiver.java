/*
 * Passes the extras of each non-null push broadcast, along with the context, straight to
 * MessageReceivingService.sendNotification on the receiver's thread; a null intent is ignored.
 */
package com.velranor.android.SakuraKaika.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.velranor.android.SakuraKaika.services.MessageReceivingService;

public class GcmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			MessageReceivingService.sendNotification(intent.getExtras(), context);
		}


	}
}
