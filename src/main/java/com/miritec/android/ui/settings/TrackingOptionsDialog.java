/*
 * A dialog preference with a four-position seek bar for choosing how often tracking runs. When the
 * dialog view is bound, the stored "frequency" interval (default fifteen minutes) is mapped to a
 * bar position and its label is filled in, and every later move updates the label. On a positive
 * close, the position is mapped back to an interval. Only if that interval differs from the stored
 * one is it saved and a FREQUENCY_CHANGED broadcast sent to LocationDispatch. Three helpers keep
 * positions 0–3 in step with the four interval constants and their label strings.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.location.LocationDispatch;
import com.miritec.android.messaging.PreferenceHelper;
import com.miritec.android.utils.Analytics;

/**
 * Dialog for changing tracking frequency.
 */
public class TrackingOptionsDialog extends BaseDialogPreference {

    private final static String LOG_TAG = "TrackingOptionsDialog";

    /**
     * Intervals are in milliseconds, e.g. 3600000 = 60 × 60 × 1000. They serve as switch case
     * labels, so they must remain compile-time constants.
     */
    public static final int INTERVAL_HALF_HOUR = 1800000;
    public static final int INTERVAL_HOUR = 3600000;
    public static final int INTERVAL_HALF_DAY = 43200000;
    public static final int INTERVAL_FIFTEEN_MINUTES = 900000;

    private SeekBar seekBar;

    public TrackingOptionsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view)  {

        // Kept in a field so onDialogClosed can read the final position.
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Analytics change tracking frequency
                Analytics.trackEvent("settings-change-bg");
                
                TextView tv = (TextView) view.findViewById(R.id.text1);
                tv.setText(getFrequencyStringFromProgress(progress));
                tv.postInvalidate();
                tv.requestLayout();
            }
        });

        // text under seekbar
        TextView tv = (TextView) view.findViewById(R.id.text1);

        // set seekbar value
        int progress = PreferenceHelper.getInt(getContext(), "frequency", INTERVAL_FIFTEEN_MINUTES);
        // A stored value that matches no constant maps to position 0, which is fifteen minutes.
        seekBar.setProgress(getProgressValueFromFrequency(progress));

        // set text under seekbar
        tv.setText(getFrequencyStringFromProgress(seekBar.getProgress()));
        
        // Analytics open tracking frequency
        Analytics.trackEvent("settings-tracking");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            if (seekBar != null) {

                Context context = getContext();
                int oldFrequency = PreferenceHelper.getInt(context, "frequency", INTERVAL_FIFTEEN_MINUTES);
                // For example, position 2 maps to INTERVAL_HOUR, 3600000.
                int newFrequency = getFrequencyFromProgress(seekBar.getProgress());
                
                // Analytics change tracking frequency
                Analytics.trackEvent("settings-change-bg-"+newFrequency);
                
                // Only a changed interval is written and broadcast.
                if (newFrequency != oldFrequency) {
                    PreferenceHelper.putInt(context, "frequency", newFrequency);
                    // The intent names LocationDispatch by class, and its action is prefixed with
                    // the app's package name.
                    Intent intent = new Intent(context, LocationDispatch.class).setAction(context.getPackageName() + ".update.FREQUENCY_CHANGED");
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Any position outside 1–3, including 0, falls back to fifteen minutes.
     */
    private int getFrequencyFromProgress(int progress)  {
        switch (progress)  {
            case 1:
                return INTERVAL_HALF_HOUR;

            case 2:
                return INTERVAL_HOUR;

            case 3:
                return INTERVAL_HALF_DAY;

            default:
                return INTERVAL_FIFTEEN_MINUTES;
        }
    }

    /**
     * The inverse of getFrequencyFromProgress for the four constants, so a saved value reopens at
     * the same position.
     */
    private int getProgressValueFromFrequency(int frequency)  {
        switch (frequency)  {
            case INTERVAL_HALF_HOUR:
                return 1;

            case INTERVAL_HOUR:
                return 2;

            case INTERVAL_HALF_DAY:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Uses the same position keys as getFrequencyFromProgress, so the label always names the
     * interval that would be saved.
     */
    final String getFrequencyStringFromProgress(int progress)  {
        switch (progress)  {
            case 1:
                return getContext().getString(R.string.frequency_30_minutes);

            case 2:
                return getContext().getString(R.string.frequency_hour);

            case 3:
                return getContext().getString(R.string.frequency_12_hours);

            default:
                return getContext().getString(R.string.frequency_15_minutes);
        }
    }

}
