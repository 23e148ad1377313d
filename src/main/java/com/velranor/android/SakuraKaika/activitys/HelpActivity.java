/*
 * Shows a fixed menu of six help entries. Tapping one of the first five opens WebViewActivity,
 * with that entry's label as the title and a page address from AppConfig. The sixth opens a store
 * page through goGooglePlay. setAdapter builds one label array, and both the row adapter and the
 * click listener index it, so list position and switch case refer to the same entry.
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

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.AppConfig;

public class HelpActivity extends AppBaseActivity {

    /**
     * Kept for the life of the activity. It is assigned only when the help_list view is found.
     */
    ArrayAdapter<String> mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setTitleText(getString(R.string.activity_title_help));

        // Must come after setContentView, because setAdapter looks up help_list in the layout that
        // was just inflated.
        setAdapter();
    }

    private void setAdapter(){
        ListView listView = findViewById(R.id.help_list);
        // If the layout has no help_list, no adapter or click listener is set and the screen stays
        // empty.
        if (listView != null) {
            // The order of these labels fixes what each position means in the click switch below.
            // Adding or moving a label needs a matching case change, or taps will open the wrong
            // page.
            final String listNames[] = {getString(R.string.help_list_title_0),getString(R.string.help_list_title_1),getString(R.string.help_list_title_2),getString(R.string.help_list_title_3),getString(R.string.help_list_title_4),getString(R.string.help_list_title_5)};
            mListAdapter = new ArrayAdapter<String>(this, R.layout.cell_help, listNames) {
                // Returns the label count, which is six here. This is the same count the array
                // passed to the superclass already holds.
                public int getCount() {
                    return listNames.length;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused as they are, and cell_help is inflated only when no
                    // row is handed in. Either way, the label text is set again for the current
                    // position.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.cell_help, null);
                    }
                    // cell_help must contain text_1. Otherwise the setText call below throws.
                    TextView txNameList = convertView.findViewById(R.id.text_1);
                    txNameList.setText(listNames[position]);
                    return convertView;
                }
            };
            listView.setAdapter(mListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Only positions 0 to 5 have cases, so any other position does nothing.
                    switch (position){
                        case 0:
                        {
                            Intent intent =new Intent();
                            intent.setClass(getApplication(), WebViewActivity.class);
                            intent.putExtra("title",listNames[position]);
                            intent.putExtra("request_url", AppConfig.URL_WEB_BASIC);
                            startActivity(intent);
                        }
                        break;
                        case 1:
                        {
                            Intent intent =new Intent();
                            intent.setClass(getApplication(), WebViewActivity.class);
                            intent.putExtra("title",listNames[position]);
                            intent.putExtra("request_url", AppConfig.URL_WEB_USE_GUIDE_PAGE);
                            startActivity(intent);
                        }
                        break;
                        case 2:
                        {

                            Intent intent =new Intent();
                            intent.setClass(getApplication(), WebViewActivity.class);
                            intent.putExtra("title",listNames[position]);
                            intent.putExtra("request_url", AppConfig.URL_WEB_DATA_GUIDE_PAGE);

                            startActivity(intent);
                        }
                        break;
                        case 3:
                        {
                            Intent intent =new Intent();
                            intent.setClass(getApplication(), WebViewActivity.class);
                            intent.putExtra("title",listNames[position]);
                            intent.putExtra("request_url", AppConfig.URL_WEB_OPINION_PAGE);
                            startActivity(intent);
                        }
                        break;
                        case 4:
                        {
                            Intent intent =new Intent();
                            intent.setClass(getApplication(), WebViewActivity.class);
                            intent.putExtra("title",listNames[position]);
                            // The policy page address is passed through setQueryParameter with key
                            // "v" and the app version name, so that page is told which version is
                            // asking.
                            intent.putExtra("request_url", ((AppApplication)getApplication()).setQueryParameter(AppConfig.URL_WEB_POLICY_PAGE, "v", ((AppApplication)getApplication()).getVersionName()));

                            startActivity(intent);
                        }
                        break;
                        case 5:
                            // The last entry opens the store's developer listing through the
                            // inherited goGooglePlay, rather than an in-app web view.
                            goGooglePlay("https://play.google.com/store/apps/developer?id=Example+Developer&hl=us");
                            break;
                    }
                }
            });
        }
    }
}
