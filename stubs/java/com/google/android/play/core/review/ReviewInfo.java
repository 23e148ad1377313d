// Stand-in for Play in-app review's ReviewInfo (runs on a phone, not under Robolectric): the token
// of a review flow, handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
