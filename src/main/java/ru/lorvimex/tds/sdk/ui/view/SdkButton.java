/*
 * Gives a button a pressed look by swapping its background between two drawables as touch events
 * arrive, and adds helpers for dp-to-pixel conversion and per-channel color changes.
 * normalBackground and pressedBackground are set from outside; if one is null when its event
 * arrives, setBackground clears the background. The touch listener returns false, so the button's
 * own click handling still runs.
 */
package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public final class SdkButton extends AppCompatButton {

    public PaintDrawable normalBackground;
    public PaintDrawable pressedBackground;

    public SdkButton(final Context context) {
        super(context);
        this.setupTouchListener();
    }

    public SdkButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setupTouchListener();
    }

    public SdkButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupTouchListener();
    }

    public void setupTouchListener() {
        setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                setBackground(pressedBackground);
                                break;
                            }
                            // Any move after the press restores the normal background, so the
                            // pressed look lasts only while the finger stays still.
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_HOVER_EXIT:
                            case MotionEvent.ACTION_UP: {
                                setBackground(normalBackground);
                                break;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * @param dp
     *         value in dp
     * @return converted to pixels
     */
    public final int dpToPx(final float dp) {
        // applyDimension multiplies by the screen density and the cast truncates: 10dp at density
        // 2.625 gives 26.25, so 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.getResources().getDisplayMetrics());
    }

    /**
     * channel is a bit shift such as 0, 8, 16 or 24; only that byte is returned, shifted back,
     * with the other bytes zero. Example: color 0xFF3080F0, increase 32, channel 0 gives 240 + 32
     * = 272, clamped to 255, so 0xFF.
     */
    public int adjustChannel(final int color, final int increase, final int channel) {
        int value = (color >>> channel & 0xff);
        value += increase;
        if (increase > 0) {
            value = Math.min(value, 255);
        }
        if (increase < 0) {
            value = Math.max(value, 0);
        }
        return value << channel;
    }

}
