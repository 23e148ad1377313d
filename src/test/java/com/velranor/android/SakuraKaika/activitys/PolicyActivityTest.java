/*
 * Covers PolicyActivity opened the way the splash opens it, with isFirst set. The agree checkbox
 * enables and disables the agree button. Agreeing stores policy_agree and opens MainActivity with
 * isFirst passed on. The two links open the terms in WebViewActivity and the privacy page through
 * an ACTION_VIEW intent.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    private static PolicyActivity open(AppApplication app) {
        // Builds the intent the way the splash does, with isFirst true and
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent fromSplash = new Intent(app, PolicyActivity.class).putExtra("isFirst", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(PolicyActivity.class, fromSplash).setup().get();
    }

    @Test
    public void checkboxEnablesAgreeWhichStoresAgreementAndOpensMain() {
        AppApplication app = AppHost.start();
        PolicyActivity policy = open(app);
        Button agree = policy.findViewById(R.id.agreeButton);
        // Agree stays disabled until the box is ticked.
        assertFalse(agree.isEnabled());
        policy.<CheckBox>findViewById(R.id.agreeCheckBox).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();

        // Agreement is stored as the integer 1; 0 is the default read when nothing is stored.
        assertEquals(1, (int) app.getPrefInteger("policy_agree", 0));
        Intent main = shadowOf(policy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity receives isFirst from the policy screen.
        assertTrue(main.getBooleanExtra("isFirst", false));
        assertTrue(policy.isFinishing());
    }

    @Test
    public void termsOpenPolicyPageInWebViewAndPrivacyOpensBrowser() {
        AppApplication app = AppHost.start();
        PolicyActivity policy = open(app);
        policy.findViewById(R.id.policy_link_01).performClick();
        Intent page = shadowOf(policy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/policy.php?v=3.3", page.getStringExtra("request_url"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // WebViewActivity adds &language=ja to the request_url it receives before loading it.
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/policy.php?v=3.3&language=ja",
                shadowOf(web.<WebView>findViewById(R.id.main_webview)).getLastLoadedUrl());

        policy.findViewById(R.id.policy_link_02).performClick();
        Intent browser = shadowOf(policy).getNextStartedActivity();
        // The privacy link is not opened in the app but handed to the system as an ACTION_VIEW
        // intent with the page URL as its data.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://a.forecast-service.example/privacy/", browser.getDataString());
    }

    @Test
    public void agreeDoesNothingOnceTheTickIsRemoved() {
        AppApplication app = AppHost.start();
        PolicyActivity policy = open(app);
        CheckBox tick = policy.findViewById(R.id.agreeCheckBox);
        // Two clicks tick the box and untick it again, leaving it unchecked.
        tick.performClick();
        tick.performClick();
        Button agree = policy.findViewById(R.id.agreeButton);
        assertFalse(agree.isEnabled());
        // Clicking the disabled button must still store no agreement, start no activity and leave
        // the screen open.
        agree.performClick();
        assertEquals(0, (int) app.getPrefInteger("policy_agree", 0));
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertFalse(policy.isFinishing());
    }
}
