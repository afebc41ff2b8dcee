/*
 * Collects all challenge-screen styling in one object: fixed toolbar, label, text box and progress
 * bar settings, plus a map of button settings keyed by button type name. The constructor fills in
 * defaults. Each component setter merges into the stored object instead of replacing it, copying
 * only values the caller set (non-empty strings, non-zero numbers and, for labels and buttons, a
 * non-NORMAL font style); the text box input type is the one value always copied. Getters hand
 * back the stored instances, which screens such as the text challenge activity read when styling
 * views. Colors are validated by the component setters, so a bad color throws
 * InvalidInputException partway through a merge.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evbeno.sdk.spec.ButtonCustomization;
import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.LabelCustomization;
import com.evbeno.sdk.spec.TextBoxCustomization;
import com.evbeno.sdk.spec.ToolbarCustomization;
import com.evbeno.sdk.spec.UiCustomization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Настройки интерфейса.
 */
public class SdkUiCustomization
        implements UiCustomization, Serializable {
    /**
     * Final and created here, so these four objects always exist; setters change their fields
     * rather than swapping the objects.
     */
    public final SdkToolbarCustomization toolbarCustomization = new SdkToolbarCustomization();
    public final SdkLabelCustomization labelCustomization = new SdkLabelCustomization();
    public final SdkTextBoxCustomization textBoxCustomization = new SdkTextBoxCustomization();
    public final SdkProgressBarCustomization progressBarCustomization = new SdkProgressBarCustomization();
    /**
     * Created lazily by the String-key setter. The constructor fills it with SUBMIT, CONTINUE,
     * NEXT, CANCEL and RESEND entries, keyed by ButtonType.name().
     */
    public Map<String, SdkButtonCustomization> buttonCustomizations; // кнопки
    public String backgroundColor; // цвет фона

    /**
     * Определить реализации по умолчанию
     */
    public SdkUiCustomization() {

        // Внешний вид по умолчанию.
        textBoxCustomization.setTextFontSize(22);
        textBoxCustomization.setTextFontName("");
        textBoxCustomization.setCornerRadius(8);
        textBoxCustomization.setBorderWidth(2);
        // The constructor neither catches nor declares InvalidInputException, so that exception
        // must be unchecked; a default color rejected by validateColor would throw out of the
        // constructor.
        textBoxCustomization.setBorderColor("#565A76");

        labelCustomization.setTextColor("#000000");
        labelCustomization.setTextFontSize(14);
        labelCustomization.setTextFontName("");

        labelCustomization.setHeadingTextColor("#000000");
        labelCustomization.setHeadingTextFontSize(22);
        labelCustomization.setHeadingTextFontName("");

        // Each type gets a fresh SdkButtonCustomization that is then merged into the map through
        // setButtonCustomization, so the defaults pass through the same filters as caller values.
        ButtonType buttonTypes[] = {
                ButtonType.SUBMIT,
                ButtonType.CONTINUE,
                ButtonType.NEXT,
                ButtonType.CANCEL,
                ButtonType.RESEND
        };

        for (ButtonType buttonType : buttonTypes) {
            SdkButtonCustomization buttonCustomization = new SdkButtonCustomization();
            // CANCEL gets white text on black, 14 size and radius 3. All other types share white
            // text, 16 size and radius 8.
            if (buttonType == ButtonType.CANCEL) {
                buttonCustomization.setBackgroundColor("#000000");
                buttonCustomization.setTextColor("#FFFFFF");
                buttonCustomization.setTextFontSize(14);
                buttonCustomization.setTextFontName("");
                buttonCustomization.setCornerRadius(3);

            } else {
                buttonCustomization.setTextColor("#FFFFFF");
                buttonCustomization.setTextFontSize(16);
                buttonCustomization.setTextFontName("");
                buttonCustomization.setCornerRadius(8);

                if (buttonType == ButtonType.RESEND || buttonType == ButtonType.NEXT) {
                    // Both colors pass validateColor, and the later call is the one kept, so
                    // RESEND and NEXT start with #007987.
                    buttonCustomization.setBackgroundColor("#7F7F7F");
                    buttonCustomization.setBackgroundColor("#007987");
                } else if (buttonType == ButtonType.CONTINUE || buttonType == ButtonType.SUBMIT) {
                    // Likewise, CONTINUE and SUBMIT keep #EF8200.
                    buttonCustomization.setBackgroundColor("#4684C2");
                    buttonCustomization.setBackgroundColor("#EF8200");
                }
            }

            // The key is absent on first use, so the merge creates the entry and copies every set
            // value into it.
            setButtonCustomization(buttonCustomization, buttonType);
        }
    }

    /**
     * Включить настройки кнопки.
     *
     * @param customization реализация настройки кнопки
     * @param buttonType    тип устанавливаемой кнопки
     */
    public void setButtonCustomization(@Nullable final SdkButtonCustomization customization, @NonNull final ButtonType buttonType)
            throws InvalidInputException {
        // Null arguments are ignored silently. The enum name becomes the map key, so
        // ButtonType.SUBMIT and the string SUBMIT address the same entry.
        if (buttonType != null && customization != null) {
            setButtonCustomization(customization, buttonType.name());
        }
    }

    /**
     * Задать пользовательские настройки кнопок.
     *
     * @param customization пользовательские настройки кнопки
     * @param buttonType    тип кнопки
     */
    @Override
    public void setButtonCustomization(@NonNull ButtonCustomization customization, @NonNull ButtonType buttonType) throws InvalidInputException {
        // The cast picks the more specific SdkButtonCustomization overload instead of calling this
        // method again; any other ButtonCustomization implementation makes it throw
        // ClassCastException.
        setButtonCustomization((SdkButtonCustomization) customization, buttonType);
    }

    /**
     * Передать настройки кнопки.
     *
     * @param buttonType    тип устанавливаемой кнопки
     */
    public void setButtonCustomization(final SdkButtonCustomization customization, final String buttonType)
            throws InvalidInputException {
        if (!(buttonType != null && customization != null)) {
            return;
        }
        // Created on first use, so lookups must handle a null map, as getButtonCustomization does.
        if (buttonCustomizations == null) {
            buttonCustomizations = new HashMap<>();
        }
        SdkButtonCustomization buttonCustomizationExist;
        // A new key, such as a custom name, starts from an empty SdkButtonCustomization; an
        // existing key is updated in place.
        if (buttonCustomizations.containsKey(buttonType)) {
            buttonCustomizationExist = buttonCustomizations.get(buttonType);
        } else {
            buttonCustomizationExist = new SdkButtonCustomization();
            buttonCustomizations.put(buttonType, buttonCustomizationExist);
        }
        // A null is only possible here if a null value was put into the public map directly; in
        // that case nothing is merged.
        if (buttonCustomizationExist != null) {
            // Only set values overwrite. With the SUBMIT defaults, a caller object holding just
            // text color #112233 changes the color and leaves size 16, radius 8 and #EF8200
            // untouched. Zero, empty and NORMAL can therefore never reset a field through this
            // method.
            if (!TextUtils.isEmpty(customization.getTextColor())) {
                buttonCustomizationExist.setTextColor(customization.getTextColor());
            }
            if (!TextUtils.isEmpty(customization.getTextFontName())) {
                buttonCustomizationExist.setTextFontName(customization.getTextFontName());
            }
            if (customization.getTextFontSize() != 0) {
                buttonCustomizationExist.setTextFontSize(customization.getTextFontSize());
            }
            if (customization.getTextFontStyle() != Typeface.NORMAL) {
                buttonCustomizationExist.setTextFontStyle(customization.getTextFontStyle());
            }
            if (customization.getHeight() != 0) {
                buttonCustomizationExist.setHeight(customization.getHeight());
            }
            // getBackgroundColor returns an empty string when unset, so an unset caller color is
            // skipped. A color that fails validateColor throws after the earlier fields have
            // already been copied.
            if (!TextUtils.isEmpty(customization.getBackgroundColor())) {
                buttonCustomizationExist.setBackgroundColor(customization.getBackgroundColor());
            }
            if (customization.getCornerRadius() != 0) {
                buttonCustomizationExist.setCornerRadius(customization.getCornerRadius());
            }
        }
    }

    /**
     * Задать пользовательские настройки кнопки.
     */
    @Override
    public void setButtonCustomization(@NonNull ButtonCustomization customization, @NonNull String buttonType) throws InvalidInputException {
        // Same cast-based dispatch, here to the String-key overload.
        setButtonCustomization((SdkButtonCustomization) customization, buttonType);
    }

    /**
     * Установить настройки инструментальной строки из переданных.
     *
     * @param customization пользовательские настройки инструментальной строки
     */
    @Override
    public void setToolbarCustomization(ToolbarCustomization customization) throws InvalidInputException {
        // Works through the ToolbarCustomization interface without a cast, so any implementation
        // is accepted; a null argument changes nothing.
        if (customization != null) {
            // Empty or null strings and a zero size leave the current toolbar values in place.
            if (!TextUtils.isEmpty(customization.getBackgroundColor())) {
                this.toolbarCustomization.setBackgroundColor(customization.getBackgroundColor());
            }
            if (!TextUtils.isEmpty(customization.getButtonText())) {
                this.toolbarCustomization.setButtonText(customization.getButtonText());
            }
            if (!TextUtils.isEmpty(customization.getHeaderText())) {
                this.toolbarCustomization.setHeaderText(customization.getHeaderText());
            }
            if (!TextUtils.isEmpty(customization.getTextColor())) {
                this.toolbarCustomization.setTextColor(customization.getTextColor());
            }
            if (!TextUtils.isEmpty(customization.getTextFontName())) {
                this.toolbarCustomization.setTextFontName(customization.getTextFontName());
            }
            if (customization.getTextFontSize() != 0) {
                this.toolbarCustomization.setTextFontSize(customization.getTextFontSize());
            }
        }
    }

    /**
     * Установить настройки меток из переданных.
     *
     * @param customization пользовательские настройки меток
     */
    @Override
    public void setLabelCustomization(LabelCustomization customization)
            throws InvalidInputException {
        // Requires an SdkLabelCustomization; the cast throws ClassCastException for any other
        // LabelCustomization implementation.
        setLabelCustomization((SdkLabelCustomization) customization);
    }

    /**
     * Установить настройки меток из переданных.
     *
     * @param customization пользовательские настройки меток
     */
    public void setLabelCustomization(final SdkLabelCustomization customization)
            throws InvalidInputException {
        if (customization != null) {
            // Heading and body text settings are merged independently, each only when the caller
            // set it; for example, a heading size of 0 keeps the default 22.
            if (!TextUtils.isEmpty(customization.getHeadingTextColor())) {
                this.labelCustomization.setHeadingTextColor(customization.getHeadingTextColor());
            }
            if (!TextUtils.isEmpty(customization.getHeadingTextFontName())) {
                this.labelCustomization.setHeadingTextFontName(customization.getHeadingTextFontName());
            }
            if (customization.getHeadingTextFontSize() != 0) {
                this.labelCustomization.setHeadingTextFontSize(customization.getHeadingTextFontSize());
            }
            if (customization.getTextFontStyle() != Typeface.NORMAL) {
                this.labelCustomization.setTextFontStyle(customization.getTextFontStyle());
            }
            if (!TextUtils.isEmpty(customization.getTextColor())) {
                this.labelCustomization.setTextColor(customization.getTextColor());
            }
            if (!TextUtils.isEmpty(customization.getTextFontName())) {
                this.labelCustomization.setTextFontName(customization.getTextFontName());
            }
            if (customization.getTextFontSize() != 0) {
                this.labelCustomization.setTextFontSize(customization.getTextFontSize());
            }
        }
    }

    /**
     * Установить настройки текстовых полей из переданных.
     *
     * @param customization пользовательские настройки текстовых полей
     */
    @Override
    public void setTextBoxCustomization(TextBoxCustomization customization)
            throws InvalidInputException {
        // Same cast requirement as for labels.
        setTextBoxCustomization((SdkTextBoxCustomization) customization);
    }

    /**
     * Установить настройки текстовых полей из переданных.
     *
     * @param customization пользовательские настройки текстовых полей
     */
    public void setTextBoxCustomization(final SdkTextBoxCustomization customization)
            throws InvalidInputException {
        if (customization != null) {
            if (!TextUtils.isEmpty(customization.getBorderColor())) {
                this.textBoxCustomization.setBorderColor(customization.getBorderColor());
            }
            if (customization.getBorderWidth() != 0) {
                this.textBoxCustomization.setBorderWidth(customization.getBorderWidth());
            }
            if (customization.getCornerRadius() != 0) {
                this.textBoxCustomization.setCornerRadius(customization.getCornerRadius());
            }
            if (customization.getHeight() != 0) {
                this.textBoxCustomization.setHeight(customization.getHeight());
            }
            // Copied unconditionally, so a caller object that never set an input type resets the
            // field to TYPE_CLASS_TEXT.
            this.textBoxCustomization.setInputType(customization.getInputType());
            if (!TextUtils.isEmpty(customization.getTextColor())) {
                this.textBoxCustomization.setTextColor(customization.getTextColor());
            }
            if (!TextUtils.isEmpty(customization.getBackgroundColor())) {
                this.textBoxCustomization.setBackgroundColor(customization.getBackgroundColor());
            }
            if (!TextUtils.isEmpty(customization.getTextFontName())) {
                this.textBoxCustomization.setTextFontName(customization.getTextFontName());
            }
            if (customization.getTextFontSize() != 0) {
                this.textBoxCustomization.setTextFontSize(customization.getTextFontSize());
            }
            // Only a true value is copied, so once lines are disabled this method cannot turn them
            // back on.
            if (customization.getDisableLine()) {
                this.textBoxCustomization.setDisableLine(customization.getDisableLine());
            }
        }
    }

    /**
     * The argument must not be null, because its color is read without a check; only a non-empty
     * color is copied.
     */
    public void setProgressBarCustomization(SdkProgressBarCustomization customization) {
        if (!TextUtils.isEmpty(customization.getColor())) {
            this.progressBarCustomization.setColor(customization.getColor());
        }
    }

    /**
     * Получить настройки кнопки.
     *
     * @param buttonType тип устанавливаемой кнопки
     * @return пользовательские настройки кнопки
     */
    @Override
    public SdkButtonCustomization getButtonCustomization(ButtonType buttonType) {
        // Returns null for a null type, a missing map or a name that was never set.
        return buttonType != null ? getButtonCustomization(buttonType.name()) : null;
    }

    @Override
    public SdkButtonCustomization getButtonCustomization(String buttonType) throws InvalidInputException {
        if (buttonCustomizations != null) {
            return buttonCustomizations.get(buttonType);
        }
        return null;
    }

    /**
     * Получить настройки инструментальной строки.
     *
     * @return настройки инструментальной строки
     */
    @Override
    public SdkToolbarCustomization getToolbarCustomization() {
        // Returns the stored instance itself, so changes made through it take effect directly,
        // without the merge filters above.
        return toolbarCustomization;
    }

    /**
     * Получить настройки меток.
     *
     * @return настройки меток
     */
    @Override
    public SdkLabelCustomization getLabelCustomization() {
        return labelCustomization;
    }

    /**
     * Получить настройки текстовых полей.
     *
     * @return настройки текстовых полей
     */
    @Override
    public SdkTextBoxCustomization getTextBoxCustomization() {
        return textBoxCustomization;
    }

    /**
     * Получить настройки строки прогресса.
     *
     * @return настройки строки прогресса
     */
    public SdkProgressBarCustomization getProgressBarCustomization() {
        return progressBarCustomization;
    }

    /**
     * Установить цвет фона HTML UI.
     *
     * @param color цвет фона HTML UI
     */
    public void setBackgroundColor(@Nullable final String color) throws InvalidInputException {
        // Stored as given, with no validateColor call and null allowed, unlike the component color
        // setters.
        this.backgroundColor = color;
    }

    /**
     * Получить цвет фона HTML UI.
     *
     * @return цвет фона HTML UI
     */
    @Nullable
    public String getBackgroundColor() {
        return backgroundColor;
    }
}
