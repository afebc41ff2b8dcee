/*
 * Builds and shows the full-screen progress dialog used by ChallengeBaseActivity. Each call
 * inflates a fresh layout, sets the optional blurred background and tints the progress bar when a
 * color is given. It keeps the new dialog in progressDialog so the activity can dismiss it in
 * onDestroy.
 */
package ru.lorvimex.tds.sdk.progress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ru.lorvimex.tds.sdk.R;

public final class ProgressViewHelper {

    public ProgressViewDialog progressDialog;

    public Dialog showProgressDialog(Context context, Bitmap backgroundImage,
                                     String progressBarColor) {
        // The context must be an Activity, since it is cast to get the layout inflater.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.progress_view_layout, null);

        if (backgroundImage != null) {
            ImageView imageView = view.findViewById(R.id.backgroundImage);
            if (imageView != null) {
                imageView.setImageBitmap(backgroundImage);
            }
        }

        progressDialog = new ProgressViewDialog(context);
        // Back presses and outside touches cannot close it; it goes away only when dismissed in
        // code.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (!TextUtils.isEmpty(progressBarColor)) {
            ProgressBar progressBar = view.findViewById(R.id.sdk_progress_bar);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            // MULTIPLY mixes the color with the drawable's own pixels; a string Color.parseColor
            // cannot read throws IllegalArgumentException.
            drawable.setColorFilter(Color.parseColor(progressBarColor), PorterDuff.Mode.MULTIPLY);
        }

        progressDialog.setContentView(view);
        progressDialog.show();
        return progressDialog;
    }

    public static class ProgressViewDialog extends Dialog {
        public ProgressViewDialog(Context context) {
            super(context, R.style.SdkProgressViewTheme);
        }
    }
}
