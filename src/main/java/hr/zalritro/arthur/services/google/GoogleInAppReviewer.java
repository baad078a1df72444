/*
 * Shows the Play in-app review prompt over the visible activity. launch checks synchronously for
 * an activity and for Play services, and throws RuntimeException if either is missing. The review
 * request and the launch then run asynchronously, and failures are only logged, so the caller
 * never learns the outcome.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import hr.zalritro.arthur.common.AppClass;

public class GoogleInAppReviewer {
    private static final String TAG = GoogleInAppReviewer.class.getSimpleName();

    public static final int UNSET = 0;

    // on TOP of the main activity
    public static void launch() {
        Activity a = AppClass.getInstance().getVisibleActivity();
        if (a == null) {
             throw new RuntimeException("no visible activity");
        }
        if (!Helpers.hasGoogleServices(a)) {
            throw new RuntimeException("no google services");
        }

        ReviewManager reviewManager = ReviewManagerFactory.create(a);

        Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
        // The flow launches on the activity captured when launch was called, even if another
        // activity is visible by then.
        reviewInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                Log.d(TAG, "review flow started");
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(a, reviewInfo);
                flow.addOnCompleteListener(task1 -> Log.d(TAG, "review flow finished"));
            } else {
                // There was some problem, log the error.
                Log.e(TAG, "could not start review flow");
            }
        });
    }
}
