/*
 * ProgressDialog that shows its own layout with an optional title, icon and progress tint, and
 * that ignores repeat dismiss calls. setTitle and setIcon only store values that show applies, so
 * they must be called before show.
 */
package ru.lorvimex.tds.sdk.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.lorvimex.tds.sdk.R;

public final class TitledProgressDialog extends ProgressDialog {

    public volatile boolean dismissed;

    public CharSequence title;
    public Drawable icon;
    public String color;
    
    public long shownAtMillis;
    
    public TitledProgressDialog(Context context, int theme, String color) {
        super(context, theme);
        this.color = color;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Stores the title without passing it to ProgressDialog, so the standard dialog title stays
     * unset.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void show() {
        // Each show arms dismiss again.
        dismissed = false;
        // super.show runs the dialog's onCreate on the first show; setting the layout afterwards
        // replaces the content ProgressDialog built there.
        super.show();
        this.setContentView(R.layout.progress_dialog_layout);

        if (title != null) {
            TextView titleView = findViewById(R.id.sdk_progress_text);
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }

        if (icon != null) {
            ImageView iconView = findViewById(R.id.sdk_progress_image);
            if (iconView != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon);
            }
        }

        // The color string goes to Color.parseColor, e.g. "#FF0000", and is multiplied into the
        // bar's indeterminate drawable.
        if (color != null) {
            ProgressBar progressBar = findViewById(R.id.sdk_progress_bar);
            if (progressBar != null) {
                Drawable drawable = progressBar.getIndeterminateDrawable();
                drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Wall-clock time in milliseconds at the end of show, reset on each show.
        shownAtMillis = System.currentTimeMillis();
    }

    @Override
    public void dismiss() {
            // Only the first call after each show acts. The volatile flag lets a call from another
            // thread see that dismissal already happened.
            if (dismissed) {
                return;
            }
            dismissed = true;
            // The isShowing check skips the dismiss when the dialog is not on screen.
            if (isShowing()) {
                super.dismiss();
            }
    }
}
