package com.evlaria.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.evlaria.android.R;

/**
 * A custom preference to select an integer value within a specific range. The
 * currently selected value as well as optional text on the left, center and
 * right (e.g. "quiet", "moderate", "loud") can be displayed the dialog.
 * 
 */
public class SeekBarPreference extends DialogPreference {
    /**
     * Namespace for reading the standard "max" attribute in the constructor.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private SeekBar mSeekBar;
    private TextView mTextView;

    private String mLeftText;
    private String mMiddleText;
    private String mRightText;

    private int mMax;
    private int mProgress = 0;

    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    /**
     * Listener receiving notifications when the progress level has changed. We
     * delegate the methods of SeekBar.OnSeekBarChangeListener to
     * {@link SeekBarPreference#mOnSeekBarChangeListener} if it is set.
     */
    final OnSeekBarChangeListener mInternalOnSeekBarChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null)
                mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null)
                mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOnSeekBarChangeListener != null)
                mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    };

    /**
     * Creates a new SeekBarPreference.
     * 
     * @param context The Context this is associated with.
     * @param attrs
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.dialog_preference_seekbar);

        // Read from the android namespace, falling back to 100 when absent. attrs must be non-null
        // here.
        mMax = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "max", 100);

        // Indices into R.styleable.SeekBarPreference: left, middle and right text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        mLeftText = a.getString(0);
        mMiddleText = a.getString(1);
        mRightText = a.getString(2);
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, or 0 when absent. onSetInitialValue casts it back to
        // Integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        mTextView = (TextView) v.findViewById(R.id.textview);

        // The message row is shown only when a dialog message is set. Otherwise it is GONE and
        // takes no space.
        if (getDialogMessage() != null) {
            mTextView.setText(getDialogMessage());
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        TextView leftTextView = (TextView) v.findViewById(R.id.left_textview);
        TextView middleTextView = (TextView) v.findViewById(R.id.middle_textview);
        TextView rightTextView = (TextView) v.findViewById(R.id.right_textview);

        leftTextView.setText(mLeftText);
        middleTextView.setText(mMiddleText);
        rightTextView.setText(mRightText);

        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        // Set max before progress, because SeekBar clamps progress to its current max. With the
        // default max of 100, a stored 150 would show as 100.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(mInternalOnSeekBarChangeListener);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a positive close commits. On cancel, the seekbar movement is dropped and mProgress
        // and the stored value stay unchanged.
        if (positiveResult) {
            mProgress = mSeekBar.getProgress();
            persistInt(mProgress);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the current mProgress (0 initially) is the fallback if nothing is
        // persisted.
        setProgress(restore ? getPersistedInt(mProgress) : (Integer) defaultValue);
    }

    /**
     * Sets the maximum value.
     * 
     * @param max The maximum value.
     */
    public void setMax(int max) {
        // Affects only dialogs bound afterwards. It neither clamps mProgress nor updates an open
        // seekbar.
        mMax = max;
    }

    /**
     * Returns the maximum value.
     * 
     * @return The maximum value.
     */
    public int getMax() {
        return mMax;
    }

    /**
     * Sets the current value.
     * 
     * @param progress The current value.
     */
    public void setProgress(int progress) {
        // An unchanged value is neither persisted nor pushed to the seekbar. Because mProgress
        // starts at 0, an initial 0 is never written.
        if (mProgress != progress) {
            mProgress = progress;
            persistInt(progress);

            // mSeekBar is null until the dialog is first bound. The value is then applied at bind
            // time.
            if (mSeekBar != null) {
                mSeekBar.setProgress(progress);
            }
        }
    }

    /**
     * Returns the current value.
     * 
     * @return The current value.
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Registers a callback to be invoked when the progress level is changed by
     * the user.
     * 
     * @param onSeekBarChangeListener The callback that gets notified when the
     *                                progress level has changed.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // May be null to stop forwarding. The internal listener reads this field on every
        // callback, so changes apply at once.
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }
}
