/*
 * Shows the terms-of-use agreement screen that must be accepted before MainActivity is reached.
 * Ticking the checkbox enables the agree button. On agree, policy_agree is stored as 1,
 * MainActivity starts with isFirst set to true, and this screen finishes. Two links open the terms
 * page, tagged with the app version, and the corporate policy page.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.AppConfig;

public class PolicyActivity extends AppBaseActivity {
	private Button agreeButton;
	private CheckBox agreeCheckBox;

	private static final String TAG = "PolicyActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.policy);

		agreeButton = findViewById(R.id.agreeButton);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreement is saved only while the box is ticked, whatever the button's enabled
				// state.
				if (!agreeCheckBox.isChecked())
					return;
				setAgreedPolicy();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP removes activities above an existing MainActivity instead of stacking
				// a new one on them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isFirst", true);
				PolicyActivity.this.startActivity(intent);
				PolicyActivity.this.finish();
			}
		});

		agreeCheckBox = findViewById(R.id.agreeCheckBox);
		// The button listener reads agreeCheckBox when clicked, so it does not matter that the box
		// is looked up after that listener is set.
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreeButton.setEnabled(isChecked);
			}
		});

		// 利用規約ボタン
		View policyButton = findViewById(R.id.policy_link_01);
		policyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String version = ((AppApplication) getApplication())
						.getVersionName();
				// The version name is sent as the v parameter, for example ?v= followed by the
				// installed version.
				goWebView(AppConfig.URL_WEB_POLICY_PAGE + "?v=" + version);
			}
		});

		View corpPolicyButton = findViewById(R.id.policy_link_02);
		corpPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goExternalWebNotDialog(getString(R.string.corp_policy_url));
			}
		});

	}

	/**
	 * 利用規約への同意を保存する
	 */
	private void setAgreedPolicy() {
		((AppApplication) getApplication()).setPrefInteger("policy_agree", 1);
	}
}
