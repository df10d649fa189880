/*
 * Plays short vibrations on request, with no view. onCreate fetches the system vibrator. Each of
 * the three feedback receptors calls vibrate with its own length, and performFeedbacks picks one
 * of them from the text it is given.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

@Receptors({
        @Receptor({"perform_feedbacks", "performFeedbacks"}),
        @Receptor({"perform_success_feedback", "performSuccessFeedback"}),
        @Receptor({"perform_warning_feedback", "performWarningFeedback"}),
        @Receptor({"perform_error_feedback", "performErrorFeedback"})
        })
public class MIAHapticFeedbackComponent extends MIABaseComponent {

    private Vibrator vibrator;
    private VibrationEffect effect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setRetainInstance(true);
        componentIsReady();
    }

    private void vibrate(int duration) {
        // When the device has no vibrator, or the service lookup gave null, the feedback is
        // skipped without any error.
        if (vibrator == null || !vibrator.hasVibrator()) return;

        // VibrationEffect exists only from API 26 (O); older devices use the plain duration
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            effect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(duration);
        }
    }

    public void performFeedbacks(Object obj) {
        // obj must be non-null. Matching ignores case, so "Success" plays the 1000 ms vibration,
        // and any other text plays nothing.
        String which = obj.toString().toLowerCase();
        if ("success".equals(which)) {
            performSuccessFeedback(obj);
        } else if ("warning".equals(which)) {
            performWarningFeedback(obj);
        } else if ("error".equals(which)) {
            performErrorFeedback(obj);
        }
    }

    public void performSuccessFeedback(Object obj) {
        // Durations are in milliseconds: success 1000, warning 750, error 500.
        vibrate(1000);
    }

    public void performWarningFeedback(Object obj) {
        vibrate(750);
    }

    public void performErrorFeedback(Object obj) {
        vibrate(500);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        return null;
    }
}
