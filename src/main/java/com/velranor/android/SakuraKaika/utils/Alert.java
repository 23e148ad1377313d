/*
 * Shows a non-cancelable AlertDialog over an activity with a positive button and an optional
 * negative one; the short overload passes nulls for the negative button. The activity's system UI
 * visibility flags are read before the dialog is created, applied to the dialog's window, and
 * applied to the activity again when the dialog is dismissed.
 */
package com.velranor.android.SakuraKaika.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class Alert {

	public static void show(String title , String message , String positiveText,DialogInterface.OnClickListener listener,Activity activity){
		show(title,message,positiveText,listener,null,null,activity);
	}	
	public static void show(String title , String message , String positiveText, DialogInterface.OnClickListener positiveOnClick,String negativeText, DialogInterface.OnClickListener negativeOnClick,Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
		dialog.setCancelable(false).setPositiveButton(positiveText,  positiveOnClick);
		// The negative button is added only when its listener is non-null, so a label passed with
		// a null listener is dropped.
		if(negativeOnClick != null) dialog.setNegativeButton(negativeText,  negativeOnClick);
		// ダイアログ表示中もアクティビティのシステムUI表示状態を引き継ぐ
		int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		AlertDialog dialogShow = dialog.create();
		dialogShow.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		// Runs after any dismissal and puts back the flags captured before create().
		dialogShow.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
			}
		});
		dialogShow.show();
	}
}
