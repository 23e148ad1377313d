/*
 * Shows a titled AlertDialog listing items, each with its text and an icon on its left, and gives
 * the tapped position to a Listener after the dialog is dismissed. ListAdapter draws each ListItem
 * with the platform's select_dialog_item layout, where the text comes from ListItem.toString.
 */
package com.velranor.android.SakuraKaika.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ItemDialogUtility {
	public static void show(Context context, Listener listener, String title , ListItem[] list) {
		ListAdapter adapter = new ListAdapter(context, list);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int p) {
				// DLog.e discards its arguments, so this line has no visible effect.
				DLog.e("ItemDialogUtility", "" + p + "番目が選択されました");
				// The dialog is dismissed before the listener runs, so the listener can open
				// another dialog.
				dialog.dismiss();
				listener.onClickItem(p);
			}
		});
		builder.show();
	}

	public interface Listener {
        void onClickItem(int item);
    }
	
	public static class ListAdapter extends ArrayAdapter<ListItem> {
		private Context mContext;

		public ListAdapter(Context context, ListItem[] items) {
			super(context, android.R.layout.select_dialog_item,
					android.R.id.text1, items);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = getItem(position);
			// ArrayAdapter fills text1 from toString, which is why ListItem returns its text
			// there.
			View view = super.getView(position, convertView, parent);
			TextView textView = view.findViewById(android.R.id.text1);
			// The icon is a drawable resource id placed to the left of the text; 0 sets no
			// drawable.
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);

			// Converts 5 dp to pixels with rounding: density 2.0 gives (int)10.5 = 10 and density
			// 1.5 gives (int)8.0 = 8.
			int dp5 = (int) (5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
			textView.setCompoundDrawablePadding(dp5);

			return view;
		}
	}

	public static class ListItem {
		public final String text;
		public final int icon;

		/**
		 * The icon is unboxed on assignment, so passing null throws NullPointerException.
		 */
		public ListItem(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		
		@Override
		public String toString() {
			return text;
		}
	}

	

	
}
