/*
 * Shows the settings menu as a list built from the setting_list_titles string array and opens a
 * screen for each known row. Row 0 opens the proximity notification settings, row 1 help and row 2
 * the tutorial; other rows do nothing. The navigation bar's share button is made visible here, and
 * its click goes to the base class.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.R;

public class SettingActivity extends AppBaseActivity {

	ArrayAdapter<String> mListAdapter;
	/**
	 * These values are list positions, so they must match the order of the entries in
	 * setting_list_titles.
	 */
	static final int PROXIMITY_NOTIFICATION_SETTING = 0;
	static final int HELP = 1;
	static final int TUTORIAL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		init();
	}

	private void init() {
		setTitleText(getString(R.string.activity_title_setting));
		View shareButton = findViewById(R.id.navigation_share);
		// The share button is shown only on this screen's navigation bar.
		shareButton.setVisibility(View.VISIBLE);
		setAdapter();
	}

	@Override
	public void onClickShare(View v) {
		super.onClickShare(v);
	}

	private void setAdapter() {
		ListView listview = findViewById(R.id.setting_listview);
		// If the layout has no setting_listview, no list or click handler is set.
		if(listview!=null){
			final String[] listnames = getResources().getStringArray(R.array.setting_list_titles);
			mListAdapter = new ArrayAdapter<String>(this,R.layout.cell_setting,listnames){
		        @Override
		        public int getCount() {
		            // The row count comes straight from the string array, so adding an entry adds
		            // a row.
		            return listnames.length;
		        }
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            // A new row is inflated only when no recycled view is given; the title is set
		            // on every call either way.
		            if (convertView == null) {
		            	LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                convertView = mInflater.inflate(R.layout.cell_setting, null);
		            }
		            ((TextView)convertView.findViewById(R.id.text_1)).setText(listnames[position]);
		            return convertView;
		        }
		    };
		    listview.setAdapter(mListAdapter);

		    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A row past TUTORIAL falls to the default branch and opens nothing.
					switch (position) {
					case PROXIMITY_NOTIFICATION_SETTING:
						Intent intent0 = new Intent();
						intent0.setClass(getApplication(), ProximityNotificationSettingActivity.class);
						startActivity(intent0);
						break;
					case HELP:
						Intent intent1 = new Intent();
						intent1.setClass(getApplication(),HelpActivity.class);
						startActivity(intent1);
						break;
					case TUTORIAL:
						Intent intent2 = new Intent();
						intent2.setClass(getApplication(),TutorialActivity.class);
						startActivity(intent2);
						break;
					default:
						break;
					}
				}

		    });
		}

	}
}
