/*
 * Runs as a started service that handles two kinds of start intents: a setup request, and a
 * geofence hit that carries comma-separated spot IDs. For each kind, it binds APIRequestService
 * and sends the request once the service connects. Each result callback then unbinds that same
 * connection, and every setup outcome also stops this service. Geofence spots come from the server
 * result or, on any other outcome or when offline, from the spot data AppApplication has saved.
 * Each spot goes through AppApplication.setGeofenceDetection, which decides whether to notify.
 * Notifications are built by the static postNotification, which push messages reach through
 * sendNotification, and they open SplashActivity.
 */
package com.velranor.android.SakuraKaika.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity;
import com.velranor.android.SakuraKaika.activitys.SplashActivity;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.NoticeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceivingService extends Service {

	static final String TAG = "MessageReceivingService";

	private GoogleCloudMessaging gcm;
	/**
	 * Holds the most recently created connection, and each new request overwrites it. For that
	 * reason each callback unbinds through a local copy of its own connection rather than reading
	 * this field.
	 */
	ServiceConnection mConnection;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is driven only through onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.e(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand");
		try {
			// Intents without extras are ignored. When requestTokenFlag is true it wins, and any
			// geofence_spot_ids on the same intent is not processed. Any exception here is only
			// printed, and the superclass default start result is still returned.
			if (intent != null && intent.getExtras().size() > 0) {
				if (intent.getBooleanExtra("requestTokenFlag", false) == true) {
					requestStartUp();
				} else if (intent.getStringExtra("geofence_spot_ids") != null
						&& intent.getStringExtra("geofence_spot_ids").length() > 0) {
					String spotIds = intent.getStringExtra("geofence_spot_ids");
					DLog.e(TAG, "spotIds = " + spotIds);

					requestGeofenceNotification(spotIds);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * GPS通知をする
	 */
	private synchronized void requestGeofenceNotification(final String ids) {
		// The synchronized modifier serializes the network check and bind for this instance, but
		// the spot request itself finishes asynchronously after the method returns.
		DLog.e(TAG, "geofence_spot_ids = " + ids);

		// When there is no network, the saved spot data is used at once and nothing is bound.
		if (((AppApplication) getApplication()).isNetworkConnectionNow()) {
			// サーバー通信可の場合
			mConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					// サービス切断
					DLog.e(TAG, "onServiceDisconnected");
				}
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					DLog.e(TAG, "onServiceConnected");
					// Each callback unbinds the connection it came through.
					final ServiceConnection connection = this;
					APIRequestService apiService = ((APIRequestService.LocalBinder)service).getBindService();
					// Every outcome other than success falls back to the saved spot data for the
					// same IDs, so a server problem still yields notifications from the last
					// fetch.
					apiService.requestSpotList(ids, false, new APIRequestService.APICallBack() {
						@Override
						public void requestSuccsess(int code, JSONArray result, String message) {
							 // サービス切断
							if(mConnection != null) {
								try {
									// The connection is released before any notification is built.
									// A failed unbind is only printed, so the notifications still
									// go out.
									unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							DLog.e(TAG, "code = " + code);
							DLog.e(TAG, "result = " + (result != null ? result.toString() : ""));
							DLog.e(TAG, "message = " + message);
							// GPS通知
							sendGeofenceNotification(result);
						}

						@Override
						public void requestMaintenance(int code, JSONArray result, String message) {
							// GPS通知
							sendGeofenceNotificationIsNotConnection(ids);
							// サービス切断
							if(mConnection != null) {
								try {
									unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void requestOutOfService(int code, JSONObject result, String message) {
							// GPS通知
							sendGeofenceNotificationIsNotConnection(ids);
							// サービス切断
							if(mConnection != null) {
								try {
									unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void requestFaild(int code, JSONArray result, String message) {
							// GPS通知
							sendGeofenceNotificationIsNotConnection(ids);

							// サービス切断
							if(mConnection != null) {
								try {
									unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void requestAbnormalTermination(int code, JSONArray result, String message) {
							// GPS通知
							sendGeofenceNotificationIsNotConnection(ids);
							// サービス切断
							if(mConnection != null) {
								try {
									unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			};
			Intent intent = new Intent(getApplication(), APIRequestService.class);
			// BIND_AUTO_CREATE creates APIRequestService if it is not running. The request is sent
			// only when onServiceConnected fires.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			// GPS通知
			sendGeofenceNotificationIsNotConnection(ids);
		}
	}

	private void sendGeofenceNotification(JSONArray result) {
		// A null or empty array posts nothing.
		if (result != null && result.length() > 0) {
			String dialog_message  = null,
					spotId = null;
			JSONObject tmpObj = null;
			AppApplication appApplication = (AppApplication)getApplication();
			String alert_message = null;
			for (int i = 0 ; i < result.length() ; i++) {
				try {
					// A JSONException, such as a missing key, drops only this entry, and the loop
					// moves on to the next one.
					tmpObj = result.getJSONObject(i);

					spotId = tmpObj.getString("spot_id");
					String stage = tmpObj.getString("stage");
					String name = tmpObj.getString("name");
					if (name != null && name.length() > 10) {
						// Names over ten characters are cut to ten plus an ellipsis; a
						// 12-character name becomes its first 10 characters followed by …, eleven
						// in all.
						name = name.substring(0, 10) + "…";
					}
					alert_message = "";

					dialog_message = tmpObj.getString("geo_view_text");

					// The detection result picks the title. First and later detections fill their
					// format string with the shortened name. Stage-zero and still-within-interval
					// results continue to the next spot without any notification.
					switch (appApplication.setGeofenceDetection(spotId, stage, tmpObj)) {
					case kDetectionFirst: // 初回
						DLog.e("DetectionType", "初回");
						String notification_message = getString(R.string.spot_detection_first);
						alert_message = String.format(notification_message, name);
						break;
					case kDetectionLater: // ２度目以降
						DLog.e("DetectionType", "２度目以降");
						notification_message = getString(R.string.spot_detection_later);
						alert_message = String.format(notification_message, name);
						break;
					case kDetectionStageZero: // シーズン外
						DLog.e("DetectionType", "シーズン外");
						continue;
					case kDetectionInnerDate: // 次回通知期間内
						DLog.e("DetectionType", "次回通知期間内");
						continue;
					}

					// 全体通知
					Intent intent = new Intent();// Intent to launch an Activity when the user clicks
					intent.setClass(getApplicationContext(), SplashActivity.class); // com.velranor.android.SakuraKaika.SplashActivity
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("notification_type", AppConfig.NOTIFICATION_GEOFENCE);
					intent.putExtra("spot_id", spotId);

					intent.putExtra("dialog_message", dialog_message);
					intent.putExtra("dialog_title", alert_message);
					// The whole spot object is passed as JSON text, both in the intent extras and
					// in the bundle.
					intent.putExtra("intent_json_object", tmpObj.toString());

					Bundle bundle = new Bundle();
					bundle.putString("title", alert_message);
					bundle.putString("message", dialog_message);
					bundle.putString("intent_json_object", tmpObj.toString());
					// The spot ID, parsed as an int, is both the notification ID and the
					// PendingIntent request code. So spot "123" uses 123, and a later hit on the
					// same spot replaces its notification.
					postNotification(intent, getApplication(), bundle, Integer.parseInt(spotId));
					appApplication.show(alert_message, dialog_message, spotId, tmpObj);
				} catch (JSONException e) {}
			}
		}
	}

	/**
	 * サーバー通信不良時に前回取得データを使ってGPS通知を表示
	 * @param spotIds
	 */
	private void sendGeofenceNotificationIsNotConnection(String spotIds) {
		String alert_message = null,
				spotId = null;
		JSONObject spotObj = null;
		AppApplication appApplication = (AppApplication)getApplication();
		// A list such as "12,34" gives the IDs "12" and "34". Each is looked up in
		// AppApplication's saved spot data, and IDs whose saved object is null or empty are
		// skipped.
		String[] spotIdArray = spotIds.split(",");
		new PointSaveDB(getApplication(), PointSaveDB.READ);
		for (String tmpId : spotIdArray) {
			spotId = tmpId;
			spotObj = appApplication.getPrefSpotData(spotId, null);
			if (spotObj != null && spotObj.length() > 0) {
				// Any exception inside this block skips only the current ID.
				try {
					alert_message = "";
					String name = spotObj.getString("name");
					if (name != null && name.length() > 10) {
						name = name.substring(0, 10) + "…";
					}
					// The stage here comes from the saved object, not from a fresh server reply.
					switch (appApplication.setGeofenceDetection(spotId, spotObj.getString("stage"), spotObj)) {
					case kDetectionFirst: // 初回
						DLog.e("DetectionType", "初回");
						String notification_message = getString(R.string.spot_detection_first);
						alert_message = String.format(notification_message, name);
						break;
					case kDetectionLater: // ２度目以降
						DLog.e("DetectionType", "２度目以降");
						notification_message = getString(R.string.spot_detection_later);
						alert_message = String.format(notification_message, name);
						break;
					case kDetectionStageZero: // シーズン外
						DLog.e("DetectionType", "シーズン外");
						continue;
					case kDetectionInnerDate: // 次回通知期間内
						DLog.e("DetectionType", "次回通知期間内");
						continue;
					}

					// 全体通知
					Intent intent = new Intent();// Intent to launch an Activity when the user clicks
					intent.setClass(getApplicationContext(), SplashActivity.class); // com.velranor.android.SakuraKaika.SplashActivity
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("notification_type", AppConfig.NOTIFICATION_GEOFENCE);
					intent.putExtra("spot_id", spotId);

					intent.putExtra("dialog_title", alert_message);

					Bundle bundle = new Bundle();
					bundle.putString("title", alert_message);
					// Only a title is set, so postNotification turns the absent message into an
					// empty string. The show call gets a null message and a null object.
					postNotification(intent, getApplication(), bundle, Integer.parseInt(spotId));
					appApplication.show(alert_message, null, spotId, null);
				} catch (Exception e) {}
			}
		}
	}

	public static void sendNotification(Bundle bundle, Context context) {

		// Intent to launch an Activity when the user clicks the notification.
		Intent intent = new Intent(context, SplashActivity.class); // com.velranor.android.SakuraKaika.SplashActivity

		// Intent.FLAG_ACTIVITY_NEW_TASK 新しいタスクとして起動する
		// Intent.FLAG_ACTIVITY_CLEAR_TOP アクティビティスタックに同じActivityが複数あった場合オブジェクトを再作成しない
		// Intent.FLAG_ACTIVITY_SINGLE_TOP あるタスクのActivityStack中で既に起動しているActivityがあれば起動させない
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("notification_type", AppConfig.NOTIFICATION_PUSH);
		// Every push uses ID 0, so each new push replaces the previous one, and their
		// PendingIntents share request code 0.
		postNotification(intent, context, bundle, 0);
	}


	/**
	 * Notification発行
	 * @param intent
	 * @param context
	 * @param bundle
	 */
	protected static void postNotification(Intent intent, Context context,
			Bundle bundle, int notificationID) {

		// A missing title or message becomes an empty string. The notification ID doubles as the
		// PendingIntent request code. FLAG_UPDATE_CURRENT makes a matching existing PendingIntent
		// take this intent's extras.
		String title = bundle.getString("title") == null ? "" : bundle.getString("title");
		String message = bundle.getString("message") == null ? "" : bundle.getString("message");

		// ContentIntentセット
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// 受信があるたびにログ保存
		try {
			((AppApplication) context).saveDebugLog(title, message);
		} catch (Exception e) {
		}

		// Notificaitonインスタンス取得
		Notification notification = NoticeUtils.createNotification(context, title, message, pendingIntent);


		// The debug log above is skipped without notice when the context is not the AppApplication
		// or when saving throws.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

		notificationManager.cancel(notificationID);

		// The notification is posted under the tag "Notification" with the given ID, and a later
		// post with the same tag and ID replaces it.
		notificationManager.notify("Notification", notificationID, notification);
	}

	/**
	 * 初回セットアップ処理
	 */
	private void requestStartUp() {
		// Every setup outcome unbinds and then stops this service, so each setup start runs once.
		DLog.e(TAG, "requestStartUp");

		mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// サービス切断
				DLog.e(TAG, "onServiceDisconnected");
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				DLog.e(TAG, "onServiceConnected");
				// Each callback unbinds the connection it came through.
				final ServiceConnection connection = this;
				final AppApplication appApplication = (AppApplication) getApplication();
				APIRequestService apiService = ((APIRequestService.LocalBinder)service).getBindService();
				apiService.requestSetup(new APIRequestService.APICallBack() {
					@Override
					public void requestSuccsess(int code, JSONArray result, String message) {
						DLog.e(TAG, message);
						// CODE_SHOW_MESSAGE replaces the spot-list save with a Play Store dialog,
						// and that dialog appears only for a non-empty message.
						if(code == AppConfig.CODE_SHOW_MESSAGE) {
							// プレイストアに誘導するアラートを表示
							if(message != null && message.length() > 0) {
								appApplication.showDialog(message, AppBaseActivity.CustomDialogFragment.DialogType.kDialogPlayStoreFromStartup, appApplication.getPlayStoreUrl());
							}
						} else {
							appApplication.firstSaveGetSpotList();
						}
						unbindConnectionService(connection);

						Intent stopIntent = new Intent(getApplication(), MessageReceivingService.class);
						stopService(stopIntent);

					}

					@Override
					public void requestMaintenance(int code, JSONArray result, String message) {
						DLog.e(TAG, message);
						// メンテナンス中アラートをダイアログにて表示する。
						if(message != null && message.length() > 0) {
							appApplication.showDialog(message, AppBaseActivity.CustomDialogFragment.DialogType.kDialogNomal);
						}
						// Maintenance still runs the spot-list save after showing its message.
						appApplication.firstSaveGetSpotList();

						// サービス切断
						try {
							unbindService(connection);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// MessageReceivingServiceの実行を停止します。
						Intent stopIntent = new Intent(getApplication(), MessageReceivingService.class);
						stopService(stopIntent);
					}

					@Override
					public void requestOutOfService(int code, JSONObject result, String message) {
						// The out-of-service payload is a JSONObject, not an array, and is handed
						// whole to the alert.
						appApplication.showOutOfServiceAlert(result);

						appApplication.firstSaveGetSpotList();
						unbindConnectionService(connection);
						// MessageReceivingServiceの実行を停止します。
						Intent stopIntent = new Intent(getApplication(), MessageReceivingService.class);
						stopService(stopIntent);
					}

					@Override
					public void requestFaild(int code, JSONArray result, String message) {
						DLog.e(TAG, message);
						// The failure dialog is shown only while the network is currently
						// connected and the message is non-empty.
						if (appApplication.isNetworkConnectionNow()) {
							if(message != null && message.length() > 0) {
								appApplication.showDialog(message, AppBaseActivity.CustomDialogFragment.DialogType.kDialogFinish);
							}
						}

						if (appApplication.isJsonNull == false) { // 前回取得状態による場合は、初回処理を行わない
							appApplication.firstSaveGetSpotList();
						}
						// isJsonNull is cleared whatever its value, so the skip applies to one
						// failure only.
						appApplication.isJsonNull = false;
						unbindConnectionService(connection);


						// MessageReceivingServiceの実行を停止します。
						Intent stopIntent = new Intent(getApplication(), MessageReceivingService.class);
						stopService(stopIntent);
					}

					@Override
					public void requestAbnormalTermination(int code, JSONArray result,
							String message) {

						DLog.e(TAG, message);
						// エラー
						// リクエストエラー処理
						appApplication.firstSaveGetSpotList();
						unbindConnectionService(connection);

						// MessageReceivingServiceの実行を停止します。
						Intent stopIntent = new Intent(getApplication(), MessageReceivingService.class);
						stopService(stopIntent);

					}
				});
			}
		};
		Intent intent = new Intent(getApplication(), APIRequestService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Releases the given connection. A failure because it was not bound is only logged.
	 */
	private void unbindConnectionService(ServiceConnection connection) {

		try {
			unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
