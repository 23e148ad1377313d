/*
 * Reacts to geofence transition broadcasts from the location services API. On an exit it asks
 * AppApplication to refresh the geofences and stops. On an enter it does the same refresh, then
 * collects the triggering geofence request IDs and starts MessageReceivingService with them joined
 * by commas, unless the only ID is "0". Other transition types skip the refresh but still reach
 * the ID handling, and an event that reports an error is ignored.
 */
package com.velranor.android.SakuraKaika.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.services.MessageReceivingService;
import com.velranor.android.SakuraKaika.utils.DLog;

import java.util.List;

public class GeofenceIntentReceiver extends BroadcastReceiver {

	static final String TAG = GeofenceIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		DLog.e(TAG,"通知");

		// アプリケーションを取得
		AppApplication app = (AppApplication) context.getApplicationContext();

		// 出入りイベント情報を取得
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		// エラーなければ
		if (!event.hasError()) {

			String [] idsString = getGeofenceIds(intent);

			int transition = event.getGeofenceTransition();
			// ENTER refreshes and then falls through to the ID handling below, while EXIT returns
			// here, so an exit never starts the service.
			switch (transition) {
				// 入ったとき

				case Geofence.GEOFENCE_TRANSITION_ENTER:
					app.requestGeofenceUpdate();
					break;

				case Geofence.GEOFENCE_TRANSITION_EXIT:
					//　退出したとき
					app.requestGeofenceUpdate();
					return;
				default:
					break;
			}

			DLog.e(TAG,"idsString = " + TextUtils.join(", ", idsString ));
			// EnterでIDが0のとき => startService呼ばない
			if (idsString != null && idsString.length > 0 ) {

				// Only a lone "0" is skipped; "0" among other IDs, e.g. ["0","12"], is still sent
				// as "0,12".
				if ( idsString.length == 1 &&  "0".equalsIgnoreCase(idsString[0]) ){
					DLog.e(TAG,"ID 0 単体のENTERのため、MessageReceivingServiceの起動をスキップ");
					return ;
				}

				Intent serviceIntent = new Intent();
				serviceIntent.setClass(context, MessageReceivingService.class);
				serviceIntent.putExtra("geofence_spot_ids", TextUtils.join(",",idsString));
				context.startService(serviceIntent);
			}

		}

	}


	/**
	 * トリガーとなったジオフェンスのIDリストを取得
	 *
	 * @param intent
	 * @return ジオフェンスIDリスト
	 */
	private String [] getGeofenceIds(Intent intent ){

		// Parses the intent again instead of reusing the caller's event, and returns an empty
		// array, never null, when nothing triggered, so the length check in onReceive covers that
		// case.
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

		int size = 0;
		if ( triggeringGeofences != null && !triggeringGeofences.isEmpty() ) {
			size = triggeringGeofences.size();
		}

		String [] idStrings = new String[size];
		for (int i = 0;i < size;i++) {
			idStrings[i] = triggeringGeofences.get(i).getRequestId();
		}

		return idStrings;
	}
	private void sendNotification(Context context, String category, String name, int geofenceSpotId) {

	}
}
