/*
 * Shows the launch screen, seeds a default search radius preference and then routes the user to
 * the next screen. Once Google Play services checks out, the launching intent's notification_type
 * extra picks the route, and onActivityResult calls startApp for that after its own recheck. Push
 * and geofence launches go straight to MainActivity in a fresh task and carry their extras. A
 * normal launch waits three seconds, runs the User Messaging Platform consent flow on the "en"
 * flavor, and then opens PolicyActivity or MainActivity depending on the policy_agree preference.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.BuildConfig;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;

public class SplashActivity extends AppBaseActivity  {

	/**
	 * Runs the three-second delay in startNormal.
	 */
	Handler mHandler = new Handler();

    /**
     * Set in checkGDPRConsent; it holds the UMP consent state for this activity.
     */
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication app = (AppApplication)getApplication();
        // The review request check runs on every creation, including re-fronted launches that
        // finish right away below.
        app.reviewRequestManager.checkReviewRequest(SplashActivity.this);

        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward. A plain
        // relaunch with no notification closes this extra splash instead of restarting the flow.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {

            if (getIntent().getIntExtra("notification_type",AppConfig.NOTIFICATION_NONE) == AppConfig.NOTIFICATION_NONE) {
                finish();
            }

        } else {

            setContentView(R.layout.activity_splash);

            init();

        }
    }

    private void init() {
        DLog.e("SplashActivity","init");

        // Writes "1000" only when RADIUS_KEY is missing or empty, so a radius the user already
        // chose is kept.
        String radius = ((AppApplication)getApplication()).getPrefString("RADIUS_KEY",null);
        if (radius == null || radius.length() <= 0){
            ((AppApplication)getApplication()).setPrefString("RADIUS_KEY", "1000");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play services request is handled here. Availability is checked again rather
        // than trusting resultCode, and the result chooses between continuing and closing.
        switch (requestCode) {
            case AppConfig.RESULT_CODE_GOOGLEPLAYSERVICE:
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int resultCodeCheck = googleApiAvailability.isGooglePlayServicesAvailable(this);
                if (resultCodeCheck == ConnectionResult.SUCCESS)
                {
                    startApp();
                }
                else
                {
                    stopApp();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void startApp() {
        startSelect();
    }

    @Override
    public void stopApp() {
        DLog.e("サービス","停止");
        finish();
    }

    private void startSelect() {

        // NOTIFICATION_NONE is the default, so a launch without the extra takes the normal path. A
        // value matching no case starts nothing, and the splash stays open.
        int notificationType = getIntent().getIntExtra("notification_type", AppConfig.NOTIFICATION_NONE);
        switch (notificationType) {
            case AppConfig.NOTIFICATION_NONE:
            {
                startNormal();
                break;
            }

            case AppConfig.NOTIFICATION_GEOFENCE:
            {
                DLog.e("ジオフェンスから","通知バー");
                startFromGeofence();
                break;
            }

            case AppConfig.NOTIFICATION_PUSH:
                startFromPush();
                break;
            default:
                break;
        }

    }

    private void startFromPush(){
        DLog.e("起動","プッシュ");
        Intent intent = new Intent();
        intent.putExtra("notification_type", AppConfig.NOTIFICATION_PUSH);
        startFrom(intent);
    }

    private void startFromGeofence(){
        DLog.e("起動","ジオフェンス");
        Intent intent = new Intent();
        intent.putExtra("notification_type",AppConfig.NOTIFICATION_GEOFENCE);
        // Copies spot_id and intent_json_object from the launching intent so MainActivity receives
        // the geofence spot.
        intent.putExtra("spot_id", getIntent().getStringExtra("spot_id"));
        intent.putExtra("intent_json_object",getIntent().getStringExtra("intent_json_object"));
        startFrom(intent);
    }

    private void startFrom(Intent intent) {
        intent.setClass(getApplication(), MainActivity.class);
        // CLEAR_TASK together with NEW_TASK replaces the whole task, leaving MainActivity as its
        // only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.overridePendingTransition(R.animator.fade_out, R.animator.fade_out);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
	}

    private void startNormal(){
        DLog.e("起動","ノーマル");
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity was finished during the 3000 ms wait, the posted step does
                    // nothing, so no screen opens after the user has left.
                    if (isFinishing()) return;
                    
                    // GDPR処理の開始
                    DLog.e("GDPR", "現在のFlavor: " + BuildConfig.FLAVOR);
                    // The consent flow runs only for the "en" flavor. Every other flavor skips
                    // straight to the next screen.
                    if (BuildConfig.FLAVOR.equals("en")) {
                        checkGDPRConsent();
                    } else {
                        navigateToNextScreen();
                    }
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // GDPR同意処理
    private void checkGDPRConsent() {
        // Requests consent info with the under-age-of-consent tag set to false.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Both outcomes end in navigateToNextScreen. Failure goes there at once, and success goes
        // there after the form step, so a consent error never blocks startup.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    // 同意フォームをロードして必要なら表示
                    loadAndShowConsentFormIfRequired();
                }
            },
            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError error) {
                    // エラーログを出力して通常のフローを継続
                    DLog.e("GDPR", "同意情報更新エラー: " + error.getMessage());
                    navigateToNextScreen();
                }
            }
        );
    }

    private void loadAndShowConsentFormIfRequired() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            this,
            new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    // A form error is only logged. Navigation still happens, whether or not a form
                    // was shown.
                    if (formError != null) {
                        // エラーログを出力して通常のフローを継続
                        DLog.e("GDPR", "フォーム表示エラー: " + formError.getMessage());
                    }
                    // 同意処理完了後、次画面へ遷移
                    navigateToNextScreen();
                }
            }
        );
    }

    // 次画面へ遷移する共通メソッド
    private void navigateToNextScreen() {
        Intent intent = new Intent();
        // A stored value of 0, which is also the default, means the policy has not been agreed
        // yet, so PolicyActivity is shown first.
        if (((AppApplication)getApplication()).getPrefInteger("policy_agree",0) == 0){
            intent.setClass(getApplication(), PolicyActivity.class);
        } else {
            intent.setClass(getApplication(), MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // isFirst is true for both targets.
        intent.putExtra("isFirst",true);
        this.overridePendingTransition(R.animator.fade_out, R.animator.fade_out);
        startActivity(intent);
        finish();
    }

}
