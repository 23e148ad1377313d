/*
 * Decides when to ask the user for a store review and runs the dialogs that follow.
 * checkReviewRequest counts launches in shared preferences and arms an instance flag.
 * showRequestReviewIfNeeded, called on the same instance, consumes that flag to ask whether the
 * user likes the app, then branches into the Play in-app review flow or an external feedback form.
 */
package com.velranor.android.SakuraKaika.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity;

import java.time.LocalDate;

public class ReviewRequestManager {
    private boolean shouldShowRequestReview = false;

    public void checkReviewRequest(Context context) {
        // 2026-01-09より後に有効化
        if (!LocalDate.now().isAfter(LocalDate.of(2026, 1, 9))) return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // The counter grows by one per call only after the date check passes, so earlier launches
        // are not counted.
        int launchCount = sharedPreferences.getInt("review_request_launch_counter", 0) + 1;
        sharedPreferences.edit().putInt("review_request_launch_counter", launchCount).apply();

        // The flag is armed only when the count is exactly 5; later launches keep counting past
        // it, so the prompt comes at most once per stored counter.
        if (launchCount != 5) return;
        shouldShowRequestReview = true;
    }

    public void showRequestReviewIfNeeded(AppBaseActivity activity) {
        if (!shouldShowRequestReview) return;
        // The flag is cleared before showing, so a repeated call cannot stack a second dialog.
        shouldShowRequestReview = false;

        // The "yes" label sits on the negative button and leads to the review request, while "no"
        // sits on the positive button and leads to the feedback question.
        new AlertDialog.Builder(activity)
            .setMessage(R.string.feedback_do_you_like_app)
            .setNegativeButton(R.string.alert_button_title_yes, (di, i) -> requestReview(activity))
            .setPositiveButton(R.string.alert_button_title_no, (di, i) -> requestFeedback(activity))
            .show();
    }

    private void requestReview(AppBaseActivity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.review_request_dialog_title)
            .setMessage(R.string.review_request_dialog_message)
            .setNegativeButton(R.string.alert_button_title_post, (di, i) -> {
                di.cancel();
                showReviewDialog(activity);
            })
            .setPositiveButton(R.string.alert_button_title_do_not_post, null)
            .show();
    }

    private void showReviewDialog(AppBaseActivity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // requestReviewFlow runs asynchronously, and the review sheet is launched only after it
        // succeeds; a failure is logged with its exception when one exists.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(done -> {
                    if (flow.isSuccessful()) Log.d("レビュー投稿", "投稿成功"); else
                        Log.e("レビュー投稿", flow.isCanceled() ? "キャンセル" : "失敗");
                });
            } else {
                Exception ex = task.getException();
                if (ex != null) Log.e("レビュー投稿", "投稿失敗", ex);
            }
        });
    }

    private void requestFeedback(AppBaseActivity activity) {
        new AlertDialog.Builder(activity)
            .setMessage(R.string.feedback_can_you_give_us_feedback)
            .setNegativeButton(R.string.alert_button_title_yes, (di, i) -> {
                // Opens the feedback form URL from string resources through the activity before
                // closing the dialog.
                activity.goExternalWebNotDialog(activity.getString(R.string.feedback_form_url));
                di.cancel();
            })
            .setPositiveButton(R.string.alert_button_title_later, null)
            .show();
    }
}
