/*
 * Draws a two-state switch whose button slides between the left and right ends of a track, on top
 * of a checkable CheckBox. Each frame is built in an offscreen bitmap: the background shifted with
 * the button, then a mask that erases pixels, then a fixed foreground, then the button, and the
 * bitmap is then copied to the screen. A tap toggles the state, while a grabbed button follows the
 * finger until release. setChecked then moves the button to its end, either at once or by a timed
 * animation, using the width, bitmap and bounds set up in onMeasure, onSizeChanged and onLayout.
 */
package com.evlaria.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;

import com.evlaria.android.R;

/**
 * A CheckBox that can be customized with different backgrounds, masks, and
 * toggle buttons.
 * 
 */
public class ToggleView extends CheckBox {
    /**
     * DST_OUT keeps the destination only where the source is transparent, so the mask drawn with
     * it cuts its opaque areas out of what is already in the offscreen bitmap.
     */
    private static final Xfermode XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private static final int TOUCH_MOVE_THRESHOLD = 5; // Amount finger is allowed to move before it's considered a drag, in pixels.

    private static final long ANIMATION_TIME = 150; // How long animations take before completing, in milliseconds.

    /**
     * Offscreen target for onDraw, recreated in onSizeChanged whenever the view gets a non-zero
     * size.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;

    private Paint mPaint;

    private Drawable mBackgroundDrawable;
    private Drawable mForegroundDrawable;
    private Drawable mButtonDrawable;
    private Drawable mMaskDrawable;

    /**
     * Decoded from the mask resource at construction, and replaced in onLayout by the mask
     * drawable rendered at the view's size.
     */
    private Bitmap mMaskBitmap;

    private Rect mBackgroundBounds;
    private Rect mButtonBounds;

    private int mHeight;
    private int mWidth;

    private float mBackgroundTop;
    private float mButtonTop;

    /**
     * Center of the button along x, which setPositionX keeps between half the button width and the
     * width minus that half.
     */
    private float mPositionX;

    private float mBackgroundHalfWidth;
    private float mButtonHalfWidth;

    private float mTouchX;
    private float mTouchDownX;

    private float mAnimationStartX;
    private float mAnimationDistance;
    private long mAnimationStartTime;

    private boolean mTouchEnabled = true;
    private boolean mIsAnimating;
    /**
     * Set on ACTION_DOWN when the press lands on the button; only then does the button follow
     * moves.
     */
    private boolean mIsButtonGrabbed;
    /**
     * Set once the finger has moved more than TOUCH_MOVE_THRESHOLD from the down point, which
     * turns the release into a drop instead of a tap.
     */
    private boolean mIsThresholdBroken;
    private boolean mIsTouchDown;

    private DecelerateInterpolator mAnimationInterpolator;

    /**
     * Construct the view.
     * 
     * @param context The context this view is associate with.
     * @param attrs The attribute set containing the drawing data.
     * @param defStyle The default style.
     */
    public ToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Removes the CheckBox's own background and check mark so that only the drawables below
        // are shown.
        setBackgroundDrawable(null);
        setButtonDrawable(null);

        setFocusable(true);
        setClickable(true);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setXfermode(XFERMODE);

        mTouchEnabled = isEnabled();
        // Factor 1 gives the curve 1 - (1 - t)^2, which moves fast at first and slows toward the
        // end.
        mAnimationInterpolator = new DecelerateInterpolator(1);

        loadAttributes(context, attrs);
    }

    /**
     * @see ToggleView#ToggleView(Context, AttributeSet, int)
     */
    public ToggleView(Context context) {
        this(context, null, 0);
    }

    /**
     * @see ToggleView#ToggleView(Context, AttributeSet, int)
     */
    public ToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Advancing the animation first places this frame's background and button at the position
        // for the current time.
        if (mIsAnimating)
            updateAnimation();

        final int[] state = getDrawableState();

        if (mBackgroundDrawable != null) {
            // Keeps the background centered on the button: a 120-wide background with the button
            // at x 60 starts at 0.
            int bgPositionOffset = (int) (mPositionX - mBackgroundHalfWidth);

            mBackgroundDrawable.setBounds(offset(mBackgroundBounds, bgPositionOffset, (int) mBackgroundTop));
            mBackgroundDrawable.setState(state);
            mBackgroundDrawable.draw(mCanvas);
        }

        if (mMaskDrawable != null) {
            // The mask goes at the origin and erases its opaque areas before the foreground and
            // button are drawn, so those two stay whole.
            mCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
        }

        if (mForegroundDrawable != null) {
            mForegroundDrawable.setState(state);
            mForegroundDrawable.draw(mCanvas);
        }

        if (mButtonDrawable != null) {
            int btPositionOffset = (int) (mPositionX - mButtonHalfWidth);

            mButtonDrawable.setBounds(offset(mButtonBounds, btPositionOffset, (int) mButtonTop));
            mButtonDrawable.setState(state);
            mButtonDrawable.draw(mCanvas);
        }

        // A view without drawables measures to zero width and has no bitmap to show.
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);

        // Asking for another frame keeps the animation running until setPositionX clamps the
        // button at an end and clears mIsAnimating.
        if (mIsAnimating)
            invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A drawable left out, as in a view made in code, is skipped here as in onDraw.
        if (mBackgroundDrawable != null)
            mBackgroundDrawable.setBounds(0, 0, right - left, bottom - top);
        if (mMaskDrawable != null)
            mMaskDrawable.setBounds(0, 0, right - left, bottom - top);
        if (mForegroundDrawable != null)
            mForegroundDrawable.setBounds(0, 0, right - left, bottom - top);
        if (mButtonDrawable != null)
            mButtonDrawable.setBounds(getIntrinsicBounds(mButtonDrawable));

        mBackgroundBounds = getIntrinsicBounds(mBackgroundDrawable);
        mButtonBounds = getIntrinsicBounds(mButtonDrawable);

        // Integer division truncates before the float is stored, so a 41-pixel button gives 20.
        mBackgroundHalfWidth = mBackgroundBounds.width() / 2;
        mButtonHalfWidth = mButtonBounds.width() / 2;

        // Now for the mask bitmap...
        Rect maskBounds = mMaskDrawable != null ? mMaskDrawable.getBounds() : new Rect();

        // The mask bitmap is rebuilt only when the mask drawable has area; otherwise the bitmap
        // from loadAttributes is kept.
        if (maskBounds.width() > 0 && maskBounds.height() > 0) {
            mMaskBitmap = Bitmap.createBitmap(maskBounds.width(), maskBounds.height(), Bitmap.Config.ARGB_8888);

            final Canvas maskCanvas = new Canvas(mMaskBitmap);
            mMaskDrawable.draw(maskCanvas);
        }

        // Bounds and half widths are now known, so the button snaps to the end for the current
        // state without animation.
        setToCheckedState();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is forced to half the background plus half the button. For example, 120 and 40
        // give 80. The halves are taken from the drawables, so the first measure already has them;
        // a missing drawable counts as 0.
        super.onMeasure(MeasureSpec.makeMeasureSpec(getIntrinsicBounds(mBackgroundDrawable).width() / 2 + getIntrinsicBounds(mButtonDrawable).width() / 2, MeasureSpec.EXACTLY),
                heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.mWidth = w;
        this.mHeight = h;

        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        // mWidth may have changed, so the button is put back at its end for the new width.
        setToCheckedState();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && mTouchEnabled) {
            mTouchX = event.getX();

            // Initial action down.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownX = mTouchX;
                mIsTouchDown = true;

                // A press during an animation records the down point but does not grab, so the
                // slide goes on.
                if (!mIsAnimating) {
                    // Check if the user grabbed the button.
                    Rect tRect = offset(mButtonBounds, (int) (mPositionX - mButtonHalfWidth), (int) mButtonTop);
                    tRect.left -= TOUCH_MOVE_THRESHOLD;
                    tRect.right += TOUCH_MOVE_THRESHOLD;
                    tRect.top -= TOUCH_MOVE_THRESHOLD;
                    tRect.bottom += TOUCH_MOVE_THRESHOLD;
                    // The vertical test uses mButtonTop plus half the button width instead of the
                    // touch y, so the height of the press is not checked.
                    mIsButtonGrabbed = tRect.contains((int) mTouchX, (int) (mButtonTop + mButtonHalfWidth));
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && mIsTouchDown) {
                // A release without a drag flips the state, wherever in the view the tap was.
                if (!mIsThresholdBroken) {
                    setChecked(!isChecked(), true);
                } else {
                    // After a drag, the side of the middle decides: with width 80, a release at x
                    // 50 checks and one at 30 unchecks.
                    setChecked(mTouchX > (mWidth / 2), true);
                }

                mIsButtonGrabbed = false;
                mIsThresholdBroken = false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A parent, such as a scroll container, took the gesture over: the state stays and
                // the button slides back to its end.
                mIsButtonGrabbed = false;
                mIsThresholdBroken = false;
                animateToCheckedState();
            }

            if (mIsButtonGrabbed) {
                if (!mIsThresholdBroken) {
                    // Once set, the flag stays set until release or cancel, so moving back near
                    // the start still counts as a drag.
                    mIsThresholdBroken = Math.abs(mTouchX - mTouchDownX) > TOUCH_MOVE_THRESHOLD;
                }

                setPositionX(mTouchX);
                invalidate();
            }

        } else {
            // A disabled view drops the press, so a later ACTION_UP without its own down does
            // nothing.
            mIsTouchDown = false;
        }

        // Returning true for every event, enabled or not, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Outside calls move the button to its end at once, without animation.
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    private void animateToCheckedState() {
        mIsAnimating = true;

        mAnimationStartX = mPositionX;
        // The targets 0 and mWidth lie past the clamp limits, so setPositionX ends the animation
        // early: width 80 and a 40-pixel button go from 20 toward 80, stopping at 60 when the
        // curve reaches two thirds, about 63 ms in.
        mAnimationDistance = (isChecked() ? mWidth : 0) - mPositionX;
        mAnimationStartTime = System.currentTimeMillis();

        invalidate();
    }

    private void updateAnimation() {
        long timePassed = System.currentTimeMillis() - mAnimationStartTime;
        float percentComplete = (float) timePassed / ANIMATION_TIME;
        mPositionX = mAnimationStartX + mAnimationDistance * mAnimationInterpolator.getInterpolation(percentComplete);
        setPositionX(mPositionX);
    }

    private void setToCheckedState() {
        setPositionX(isChecked() ? mWidth : 0);
        invalidate();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        Resources res = context.getResources();

        // Indices into R.styleable.ToggleView: background, button, foreground, mask.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleView);
        // Index 3 is read twice, once as a bitmap and once as a drawable.
        mMaskBitmap = BitmapFactory.decodeResource(res, a.getResourceId(3, 0));
        mBackgroundDrawable = a.getDrawable(0);
        mButtonDrawable = a.getDrawable(1);
        mForegroundDrawable = a.getDrawable(2);
        mMaskDrawable = a.getDrawable(3);
        a.recycle();
    }

    /**
     * Clamping at either end also ends any animation and re-enables dragging; between the ends, x
     * is stored unchanged.
     */
    private void setPositionX(float x) {
        if (x <= mButtonHalfWidth) {
            mPositionX = mButtonHalfWidth;
            mTouchEnabled = true;
            mIsAnimating = false;
        } else if (x >= mWidth - mButtonHalfWidth) {
            mPositionX = mWidth - mButtonHalfWidth;
            mTouchEnabled = true;
            mIsAnimating = false;
        } else {
            mPositionX = x;
        }
    }

    /**
     * The state is stored through CheckBox first, so that the position methods read the new
     * isChecked.
     */
    private void setChecked(boolean checked, boolean animated) {
        super.setChecked(checked);

        if (animated) {
            animateToCheckedState();
        } else {
            setToCheckedState();
        }
    }

    /**
     * Works on a copy so the cached bounds stay at the origin for the next frame.
     */
    private Rect offset(Rect rect, int offsetX, int offsetY) {
        Rect tRect = new Rect(rect);

        tRect.left += offsetX;
        tRect.right += offsetX;
        tRect.top += offsetY;
        tRect.bottom += offsetY;

        return tRect;
    }

    private Rect getIntrinsicBounds(Drawable d) {
        // A missing drawable has empty bounds.
        return d == null ? new Rect() : new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }
}
