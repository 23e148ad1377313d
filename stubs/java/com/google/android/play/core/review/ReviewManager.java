// Stand-in for Play in-app review's ReviewManager (runs on a phone, not under Robolectric): no review
// card is shown; requestReviewFlow's Task has succeeded with a ReviewInfo and launchReviewFlow's Task
// has completed successfully, both already when returned.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
