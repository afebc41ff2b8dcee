/*
 * Builds a collapsible text block that inflates a layout into itself, keeps a header label, an
 * arrow image and a body label, and shows or hides the body on each tap. Every constructor ends in
 * initViews, so the three view fields are filled and the tap listener is installed before any
 * setter or applyCustomization call reaches them. A tap turns the arrow to 180° when opening and
 * back to 0° when closing. applyCustomization gives the header and body the same color, size and
 * typeface.
 */
package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;

public final class ExpandableSection extends FrameLayout {

    /**
     * Assigned in initViews from the inflated layout's ids; setButtonText, setExpandableText and
     * applyCustomization write through them.
     */
    public TextView buttonText;
    public ImageView arrowImage;
    public TextView sectionText;

    public ExpandableSection(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ExpandableSection(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ExpandableSection(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ExpandableSection(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public void setButtonText(final String buttonTextString) {
        buttonText.setText(buttonTextString);
    }

    public void setExpandableText(final String sectionTextString) {
        sectionText.setText(sectionTextString);
    }

    /**
     * Each setting is applied only when given: a null color or font name, or a size of zero or
     * below, keeps the layout's value. Color.parseColor throws IllegalArgumentException for a
     * string it cannot read. The size is in sp, so 14 becomes 14sp scaled by the user's font
     * setting.
     */
    public void applyCustomization(SdkLabelCustomization labelCustomization) {
        if (labelCustomization.getTextColor() != null) {
            buttonText.setTextColor(Color.parseColor(labelCustomization.getTextColor()));
            sectionText.setTextColor(Color.parseColor(labelCustomization.getTextColor()));
        }
        if (labelCustomization.getTextFontSize() > 0) {
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelCustomization.getTextFontSize());
            sectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelCustomization.getTextFontSize());
        }
        if (labelCustomization.getTextFontName() != null) {
            buttonText.setTypeface(Typeface.create(labelCustomization.getTextFontName(), labelCustomization.getTextFontStyle()));
            sectionText.setTypeface(Typeface.create(labelCustomization.getTextFontName(), labelCustomization.getTextFontStyle()));
        }
    }

    public final void initViews(Context context) {
        // With this view as root the layout is attached and inflate returns this view, so the
        // lookups below search its new children.
        View contentView = LayoutInflater.from(context).inflate(R.layout.expandable_section, this);
        buttonText = contentView.findViewById(R.id.expandButtonText);
        arrowImage = contentView.findViewById(R.id.expandButtonArrowImage);
        sectionText = contentView.findViewById(R.id.expandSectionText);
        // Collapsed start: the body is hidden while the arrow is at 0°.
        sectionText.setVisibility(GONE);
        setupClickListener();
    }

    public final void setupClickListener() {
        setClickable(true);
        setOnClickListener(v -> {
            // The arrow follows the body, so a tap while the arrow still turns keeps them in step.
            if (sectionText.getVisibility() == GONE) {
                arrowImage.animate().rotation(180F).start();
            } else {
                arrowImage.animate().rotation(0F).start();
            }
            // Visibility has not changed yet at this point, so the arrow's target above and this
            // toggle both come from the same old state.
            if (sectionText.getVisibility() == GONE) {
                sectionText.setVisibility(VISIBLE);
            } else {
                sectionText.setVisibility(GONE);
            }
        });
    }

}
