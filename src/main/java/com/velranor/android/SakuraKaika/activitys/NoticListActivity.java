/*
 * Shows a list of notices fetched from the API service, marks a tapped notice as read in a local
 * database, and opens its content. Each onResume checks connectivity; if offline it finishes,
 * otherwise setAdapter binds to APIRequestService and asks it for the list. On success the JSON
 * array becomes a list that setInfoListData hands to InfoAdapter, which looks up each row's read
 * state in the same database. Other results lead to dialogs, and onPause releases the latest
 * binding.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.NewsLookSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.utils.Alert;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.URLUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticListActivity extends AppBaseActivity {
	/**
	 * Replaced on each successful load; the click handler calls notifyDataSetChanged on it so the
	 * unread markers are redrawn.
	 */
	InfoAdapter mListAdapter;
	/**
	 * Holds only the connection from the latest setAdapter call; onPause unbinds this one.
	 */
	ServiceConnection mApiServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notic_list);
		setTitleText(getString(R.string.activity_title_noticlist));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ネットワーク接続状況の確認
		if (!((AppApplication) getApplication()).isNetworkConnectionNow()) {
			Toast.makeText(getApplication(),
					getString(R.string.is_not_network_alert_text),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list is fetched again on the next resume, so the binding ends here.
		try {
			// A callback may already have unbound this connection, and unbinding one that is not
			// bound throws, so the exception is swallowed.
			unbindService(mApiServiceConnection);
		} catch (Exception e) {
		}
	}

	private void setAdapter() {
		// A new connection object replaces the field on each call. Every callback below unbinds
		// the connection it came through.
		mApiServiceConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				DLog.e("onServiceDisconnected", "onServiceDisconnected");

			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				DLog.e("onServiceConnected", "onServiceConnected");
				// Captured here because inside the anonymous APICallBack, this would mean the
				// callback and not the connection.
				final ServiceConnection connection = this;
				APIRequestService bindService = ((APIRequestService.LocalBinder) service)
						.getBindService();
				bindService.requestInfoList(null,
						new APIRequestService.APICallBack() {
							public void requestSuccsess(int code,
									JSONArray result, String message) {
								try {
									unbindService(connection);
								} catch (Exception e) {
								}

								final ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();

								// An element that is not a JSON object is logged and skipped, so
								// three elements with one bad entry give two rows.
								for (int i = 0; i < result.length(); i++) {
									try {
										dataList.add(result.getJSONObject(i));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								setInfoListData(dataList);
							}

							public void requestMaintenance(int code,
									JSONArray result, String message) {
								try {
									unbindService(connection);
								} catch (Exception e) {
								}
								// Maintenance shows the server's message in a dialog of the finish
								// type.
								showDialog(
										message,
										AppBaseActivity.CustomDialogFragment.DialogType.kDialogFinish);
							}

							public void requestOutOfService(int code,
									final JSONObject result, String message) {
								try {
									unbindService(connection);
								} catch (Exception e) {
								}
								// optString returns an empty string for a missing key, so a reply
								// without a link never starts a browser.
								String buttonText = result
										.optString("alert_button_text");
								String linkText = result
										.optString("alert_button_link");

								final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// With a link, tapping OK opens it in a viewer before the
										// app goes to the background.
										if (!TextUtils.isEmpty(linkText)) {
											Intent i = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(linkText));
											startActivity(i);
										}

										// Both buttons send the whole task to the background
										// instead of finishing this screen.
										moveTaskToBack(true);
									}
								};
								final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										moveTaskToBack(true);
									}
								};
								Alert.show(getString(R.string.alert_title_confirmation), message, buttonText,
										okListener, getString(R.string.button_app_exit),
										cancelListener, NoticListActivity.this);
							}

							public void requestFaild(int code,
									JSONArray result, String message) {
								DLog.e("requestFaild", "エラーです");
								try {
									unbindService(connection);
								} catch (Exception e) {
								}
								// A failure with an empty message falls back to the generic
								// connection error text.
								if ("".equals(message)) {
									showDialog(
											getString(R.string.connection_error_message),
											AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack,
											NoticListActivity.this);
								} else {
									showDialog(
											message,
											AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack,
											NoticListActivity.this);
								}
							}

							public void requestAbnormalTermination(int code,
									JSONArray result, String message) {
								try {
									unbindService(connection);
								} catch (Exception e) {
								}
								// This case always shows the generic connection error and ignores
								// the server's message.
								showDialog(
										getString(R.string.connection_error_message),
										AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack,
										NoticListActivity.this);
							}
						});
			}
		};

		// BIND_AUTO_CREATE starts the service if it is not already running, so onServiceConnected
		// follows the bind.
		Intent i = new Intent(this, APIRequestService.class);
		bindService(i, mApiServiceConnection, Context.BIND_AUTO_CREATE);

	}

	private void setInfoListData(final ArrayList<JSONObject> dataList) {
		ListView listview = findViewById(R.id.notic_list);
		// Without the list view or the data, no adapter or click handler is set.
		if (listview != null && dataList != null) {
			mListAdapter = new InfoAdapter(this, R.layout.cell_info, dataList);
			listview.setAdapter(mListAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Rows come from dataList in order, so the clicked position is its index.
					JSONObject data = dataList.get(position);
					Intent move = null;

					String infoId = null;
					int viewType = 0;

					// If info_id is missing, nothing is marked read and viewType stays 0, so
					// nothing opens. If only view_type is missing, the notice is marked read but
					// still opens nothing.
					try {
						infoId = data.getString("info_id");
						viewType = data.getInt("view_type");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// 既読情報DBにinfoIdを挿入する
					if(infoId!=null){
						NewsLookSaveDB newSaveDb = new NewsLookSaveDB(
								getApplication(), NewsLookSaveDB.WRITE);
						newSaveDb.insertNewLookSave(infoId);
					}
					// お知らせリストの未読表示を更新
					mListAdapter.notifyDataSetChanged();

					// Type 1 builds an info page from the notice fields, type 2 opens detail_url
					// in WebViewActivity, type 3 hands output_url to goExternalWeb, and any other
					// type does nothing.
					switch (viewType) {
					case 1:
						try {
							move = new Intent(getApplication(),
									WebViewActivity.class);
							String detailText = data.getString("detail_text");
							String title = data.getString("title");
							String subTitle = data.getString("sub_title");
							String dateString = data.getString("date_string");
							String tempUrl = null;

							detailText = detailText == null ? "" : detailText;
							title = title == null ? "" : title;
							subTitle = subTitle == null ? "" : subTitle;
							dateString = dateString == null ? "" : dateString;

							move.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The fields are URL-encoded into the query string, with info_id
							// appended as it is.
							tempUrl = AppConfig.URL_WEB_INFO_PAGE
									+ "?title=" + Uri.encode(title) + "&sub_title="
									+ Uri.encode(subTitle) + "&date_string=" + Uri.encode(dateString)
									+ "&detail_text=" + Uri.encode(detailText)
									+ "&info_id=" + infoId;
							// A long detail_text can push the URL past 500 characters; then only
							// info_id is sent and the page gets its content by that id.
							if (tempUrl.length() >= 500) {
								tempUrl = AppConfig.URL_WEB_INFO_PAGE
										+ "?info_id=" + infoId;
							}
							// The language parameter is added after the length check, so it never
							// counts toward the 500-character limit.
							tempUrl = URLUtils.setQueryParameter(tempUrl,
									"language", getString(R.string.language));
							move.putExtra("request_url", tempUrl);
						} catch (JSONException e) {
							e.printStackTrace();
							// A notice missing a field it needs opens nothing.
							move = null;
						}
						break;
					case 2:
						try {
							move = new Intent(getApplication(),
									WebViewActivity.class);
							String outputUrl = data.getString("detail_url");
							outputUrl = outputUrl != null ? outputUrl : "";
							move.putExtra("request_url", outputUrl);
						} catch (JSONException e) {
							e.printStackTrace();
							move = null;
						}
						break;
					// Type 3 opens its target itself, so move stays null and no activity is
					// started below.
					case 3:
						try {
							String outputUrl = data.getString("output_url");
							outputUrl = outputUrl != null ? outputUrl : "";
							goExternalWeb(outputUrl);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
					// move is null for type 3, unknown types and any failed lookup.
					if (move != null) {
						startActivity(move);
					}
				}
			});
		}
	}

	/**
	 * Built with super(context, resource) and no list, so the rows come only from mTitles, through
	 * the overridden getCount and getView.
	 */
	class InfoAdapter extends ArrayAdapter<JSONObject> {

		ArrayList<JSONObject> mTitles;
		LayoutInflater mLayoutInflater;
		int mResouce;
		/**
		 * Opened for reading once per adapter and queried for every row drawn.
		 */
		NewsLookSaveDB db;

		public InfoAdapter(Context context, int resource,
				ArrayList<JSONObject> titles) {
			super(context, resource);
			this.mTitles = titles;
			this.mResouce = resource;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			db = new NewsLookSaveDB(getApplication(),
					NewsLookSaveDB.READ);
		}

		@Override
		public int getCount() {
			// A null list gives an empty list view instead of an exception.
			if (mTitles == null) {
				return 0;
			}
			return mTitles.size();
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Recycled rows are reused as they are, so each text and the unread marker are set
				// again below on every call.
				convertView = mLayoutInflater.inflate(mResouce, null);
			}

			TextView titleView = convertView.findViewById(R.id.cell_info_title);
			TextView messageView = convertView.findViewById(R.id.cell_info_message);
			TextView dateView = convertView.findViewById(R.id.cell_date);

			JSONObject data = mTitles.get(i);
			try {
				titleView.setText(data.getString("title"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				messageView.setText(data.getString("sub_title"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				dateView.setText(data.getString("date_string"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// 既読リストを参照して、未読情報を表示するか表示しないかを設定する
				if (db.readedInfoNews(data.getString("info_id"))) {
					convertView.findViewById(R.id.cell_unread).setVisibility(
							View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.cell_unread).setVisibility(
							View.VISIBLE);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return convertView;
		}

	}
}
