/*
 * Returns the field's real text only when getText runs on the main thread; any other thread,
 * including one with no Looper where myLooper is null, gets a new empty SpannableStringBuilder.
 * That thread reads empty text, and changes to that object never reach the field.
 */
package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public final class SdkEditText extends AppCompatEditText {

    public SdkEditText(final Context context) {
        super(context);
    }

    public SdkEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    @Override
    public Editable getText() {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            return super.getText();
        } else {
            return new SpannableStringBuilder();
        }

    }
}
