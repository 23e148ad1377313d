/*
 * Lets the user choose the radius for proximity notifications and keeps geofencing in step with
 * that choice. The radius is stored as a string under RADIUS_KEY, and the list marks the row whose
 * value matches it, using "1000" when nothing is saved. Each tap and each onResume runs
 * applyChangeSetting. When CheckUtil allows geofence notifications, it checks or requests location
 * permission and then refreshes geofences or shows a denial message; otherwise it stops the
 * geofence location service.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.CheckUtil;

import java.util.ArrayList;

public class ProximityNotificationSettingActivity extends AppBaseActivity {
	private ListView mProximityList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_proximity_notification_setting);

		setTitleText(getString(R.string.activity_title_proximity_notification_setting));
		checkProviderDialog();

		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, so the permission result and the messages are checked
		// again.
		applyChangeSetting();
	}

	/**
	 * 通知有無単位設定を変更する
	 */
	private void applyChangeSetting() {
		if (CheckUtil.canGeofenceNotification()) {
			// ジオフェンス通知が有効な場合は位置情報の許可を確認・要求する
			boolean locationPermissionOk = checkAndRequestLocationPermission(this);
			if (locationPermissionOk) {
				showInformationMessage();
				// 許可されている場合はジオフェンスを更新
				AppApplication.instance.requestGeofenceUpdate();
			} else {
				showPermissionDeniedMessage();
			}
		} else {
			// 位置情報許可がある場合はサービス停止
			if (checkLocationPermission()) {
				AppApplication.instance.stopGeofenceLocationService();
			}
		}
	}
	
	/**
	 * The two messages are mutually exclusive; each helper shows one and hides the other.
	 */
	private void showInformationMessage() {
		findViewById(R.id.location_information_message).setVisibility(View.VISIBLE);
		findViewById(R.id.location_permission_denied_message).setVisibility(View.GONE);
	}
	private void showPermissionDeniedMessage() {
		findViewById(R.id.location_information_message).setVisibility(View.GONE);
		findViewById(R.id.location_permission_denied_message).setVisibility(View.VISIBLE);
	}

	private void init() {
		makeList();
	}

	/**
	 * The string form of the radius is what gets stored and compared with the saved preference,
	 * for example 500 becomes "500".
	 */
	static class DistanceSettingItem {
		final String title;
		private final int _radius;
		final String radius;

		DistanceSettingItem(String title, int radius) {
			this.title = title;
			this._radius = radius;
			this.radius = String.valueOf(radius);
		}
	}

	private DistanceSettingItem[] getDistanceSettingItemList() {
		String about = getString(R.string.proximity_about);
		ArrayList<DistanceSettingItem> items = new ArrayList<DistanceSettingItem>();
		items.add(new DistanceSettingItem(about + "500m", 500));
		items.add(new DistanceSettingItem(about + "1km", 1000));
		items.add(new DistanceSettingItem(about + "3km", 3000));
		// The don't-notify row stores "-1" under RADIUS_KEY.
		items.add(new DistanceSettingItem(getString(R.string.dont_notify), -1));
		return items.toArray(new DistanceSettingItem[0]);
	}

	private void makeList() {
		DistanceSettingItem[] items = getDistanceSettingItemList();
		final ProximityAdapter adapter = new ProximityAdapter(getApplication(), R.layout.cell_proximity,
				items);
		mProximityList = findViewById(R.id.proximity_list);
		mProximityList.setAdapter(adapter);
		mProximityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DistanceSettingItem item = adapter.getItem(position);
				String radius = item.radius;
				AppApplication appApp = (AppApplication) getApplication();
				// The new value is saved before notifyDataSetChanged, so the redraw moves the
				// check mark to the tapped row.
				appApp.setPrefString("RADIUS_KEY", radius);
				adapter.notifyDataSetChanged();
				applyChangeSetting();
			}
		});
	}

	class ProximityAdapter extends ArrayAdapter<DistanceSettingItem> {
		final LayoutInflater mLayoutInflater;

		public ProximityAdapter(Context context, int resource, DistanceSettingItem[] items) {
			super(context, resource, items);
			// The inflater comes from the activity, not from the application context passed to
			// super.
			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.cell_proximity, null);
			}

			DistanceSettingItem item = getItem(i);
			// A null item leaves the row as it was, without text or check state.
			if (item == null) {
				return convertView;
			}

			TextView textView = convertView.findViewById(R.id.cell_text);
			textView.setText(item.title);

			AppApplication appApp = (AppApplication) getApplication();
			// With nothing saved, the default "1000" checks the 1km row.
			String radiusString = appApp.getPrefString("RADIUS_KEY", "1000");
			ImageView imageView = convertView.findViewById(R.id.cell_image);
			imageView.setImageResource(radiusString.equalsIgnoreCase(item.radius) ? R.drawable.btn_check_active
					: R.drawable.btn_check_normal);

			return convertView;
		}
	}

	/**
	 * Stores the view's tag as the radius and asks for a geofence update directly, without the
	 * permission and CheckUtil branch of applyChangeSetting.
	 */
	public void onClickRadiusSetting(View v) {
		String tag = (String) v.getTag();
		AppApplication appApp = (AppApplication) getApplication();
		appApp.setPrefString("RADIUS_KEY", tag);
		appApp.requestGeofenceUpdate();
	}
}
