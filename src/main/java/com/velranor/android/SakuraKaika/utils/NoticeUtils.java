/*
 * Builds the app's notifications and the channels they post to. createNotificationChannel
 * registers the "Notification" channel that both createNotification overloads target, so it should
 * run before those notifications are posted. buildForegroundNotification registers its own silent
 * "Foreground Notification" channel itself and returns an ongoing notification for a foreground
 * location service. Both channel ids are literal strings repeated across methods, so renaming one
 * means changing every place it appears.
 */
package com.velranor.android.SakuraKaika.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velranor.android.SakuraKaika.R;

public class NoticeUtils {
    final static String TAG = "com.velranor.android.SakuraKaika.utils.NoticeUtils";

    // 通知チャンネルを作成する
    public static void createNotificationChannel(Context context)
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); // 通知マネージャーの作成
        // An existing channel is left untouched, so edits to the settings below reach only devices
        // where the channel has not been created yet.
        if (notificationManager.getNotificationChannel("Notification") != null) return;
        final NotificationChannel notificationChannel = new NotificationChannel("Notification", "GeoFence", NotificationManager.IMPORTANCE_DEFAULT); // Channelの作成

        notificationChannel.enableLights(true); // LEDを有効にするか
        notificationChannel.setLightColor(Color.WHITE); // LEDの色を指定
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // どこまで内容を公開するか
        notificationManager.createNotificationChannel(notificationChannel); // Channelの登録
    }

    public static Notification createNotification(Context context,String title, String text) {
        // Delegates with no tap action, so tapping the notification only dismisses it through
        // auto-cancel.
        return createNotification(context, title, text, null);
    }

    public static Notification createNotification(Context context,String title, String text, PendingIntent intent) {
        // A null title or text becomes an empty string, and the ticker joins both with a newline,
        // so title "A" with null text gives "A\n".
        Notification.Builder builder = new Notification.Builder(context, "Notification") // インスタンスの作成
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notice)) // 表示されるアイコンを設定
                .setSmallIcon(R.drawable.ic_notice) // ステータスバーに表示されるアイコンを設定
                .setContentTitle(title==null ? "" : title) // 1行目のテキスト
                .setContentText(text==null ? "" : text) // 2行目のテキスト
                .setTicker((title==null ? "" : title) + "\n" + (text==null ? "" : text)) // ステータスバーに流れるテキスト
                .setDefaults(Notification.DEFAULT_ALL) // 通知時のLED、バイブ、サウンドを端末の設定に依存させる
                .setAutoCancel(true); // 通知をタップした場合に通知を消すか
        if (intent!=null) builder.setContentIntent(intent);
        return builder.build(); // Notificationの作成
    }

    private static void createForegroundNotificationChannel(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); // 通知マネージャーの作成
        // IMPORTANCE_NONE together with no sound and no vibration keeps the foreground notice
        // silent and out of the way.
        final NotificationChannel notificationChannel =
                new NotificationChannel(
                        "Foreground Notification", // チャンネルID
                        "Location Service", // ユーザーに表示されるチャンネル名
                        NotificationManager.IMPORTANCE_NONE); // 通知の重要度
        notificationChannel.setDescription(""); // ユーザーに表示されるチャンネルの説明
        notificationChannel.setShowBadge(false); // アプリ アイコンのバッジを表示しない

        notificationChannel.setSound(null, null); // 通知音を鳴らさない
        notificationChannel.setVibrationPattern(null); //通知時にバイブさせない
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); // ロック画面では通知の内容を隠す
        // Runs on every buildForegroundNotification call; registering an existing channel id again
        // does not reset its importance, and only its name and description can change.
        notificationManager.createNotificationChannel(notificationChannel); // Channelの登録
    }

    // フォアグランドLocation Service用
    public static Notification buildForegroundNotification(Context context) {
        createForegroundNotificationChannel(context);
        final Notification.Builder builder = new Notification.Builder(context, "Foreground Notification"); // インスタンスの作成
        // The title comes from a string resource, and setOngoing(true) keeps the user from swiping
        // the notice away while it is shown.
        builder.setContentTitle(context.getString(R.string.foreground_location_service_message))
                .setSmallIcon(R.drawable.ic_notice) // ステータスバーに表示されるアイコンを設定
                .setAutoCancel(false) // ユーザーが Notification をタップまたはスワイプしても、その通知を自動的に削除するか
                .setOngoing(true); // 常駐する通知
        return builder.build(); // Notificationの作成
    }
}
