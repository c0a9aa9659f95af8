package com.bellafen.app.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "send SMS code" button: after a code is sent it counts 60 seconds down ("59s", ...),
 * ignores clicks meanwhile and then shows its own text again. A running countdown is kept in
 * the view's saved state and resumed when the screen is recreated.
 */
public class TimeTextView extends TextView {
    private static final long COUNTDOWN_MS = 60 * 1000;
    private static final String KEY_SUPER = "TimeTextView.super";
    private static final String KEY_REMAINING = "TimeTextView.remaining";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence idleText;
    private long endTime; // SystemClock.elapsedRealtime() at the end; 0 while idle

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                stopCountdown();
                return;
            }
            setText((left + 999) / 1000 + "s");
            handler.postDelayed(this, (left - 1) % 1000 + 1);
        }
    };

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountdown() {
        start(COUNTDOWN_MS);
    }

    public void stopCountdown() {
        handler.removeCallbacks(tick);
        if (endTime != 0) {
            endTime = 0;
            setText(idleText);
        }
    }

    public boolean isCounting() {
        return endTime != 0;
    }

    /** Resumes a countdown saved in the bundle; a null bundle or one without it does nothing. */
    public void restoreState(Bundle state) {
        if (state != null && state.getLong(KEY_REMAINING) > 0) {
            start(state.getLong(KEY_REMAINING));
        }
    }

    private void start(long millis) {
        if (endTime == 0) {
            idleText = getText();
        }
        handler.removeCallbacks(tick);
        endTime = SystemClock.elapsedRealtime() + millis;
        tick.run();
    }

    @Override
    public boolean performClick() {
        // No new code can be asked for while counting.
        return !isCounting() && super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isCounting()) {
            tick.run();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER, super.onSaveInstanceState());
        if (isCounting()) {
            state.putLong(KEY_REMAINING, endTime - SystemClock.elapsedRealtime());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER));
        restoreState(bundle);
    }
}
