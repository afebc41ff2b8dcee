package ru.lorvimex.tds.sdk.ui.customization;

import android.text.InputType;

import androidx.annotation.NonNull;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.TextBoxCustomization;

import java.io.Serializable;

/**
 * Настройки интерфейса текстовых полей.
 */
public class SdkTextBoxCustomization extends SdkTextCustomization
        implements TextBoxCustomization, Serializable {
    public int borderWidth;
    public String borderColor;
    public String backgroundColor;
    public int cornerRadius;
    /**
     * 0 means the field keeps its layout height. A positive value is in dp and is converted to
     * pixels when applied.
     */
    public int height = 0;
    /**
     * When true, the field's background drawable is removed, which also drops the default
     * underline.
     */
    public boolean disableLine = false;
    /**
     * Defaults to plain text. SdkUiCustomization copies this value unconditionally, so the default
     * overwrites an earlier type on every merge.
     */
    public int inputType = InputType.TYPE_CLASS_TEXT;

    public void setInputType(int inputType) throws InvalidInputException {
        this.inputType = inputType;
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * Установить ширину границы HTML UI.
     * @param borderWidth ширина границы HTML UI
     */
    @Override
    public void setBorderWidth(int borderWidth) throws InvalidInputException {
        this.borderWidth = borderWidth;
    }

    /**
     * Получить высоту поля ввода
     * @return высота поля ввода
     */

    public int getHeight() {
        return height;
    }

    /**
     * The value is not range-checked. Negative values are stored and only 0 is treated as unset.
     */
    public void setHeight(int height) throws InvalidInputException {
        this.height = height;
    }

    /**
     * Получить ширину границы HTML UI.
     * @return ширина границы HTML UI
     */
    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Установить цвет границы HTML UI.
     * @param color цвет границы HTML UI
     */
    @Override
    public void setBorderColor(@NonNull final String color) throws InvalidInputException {
        // The color is validated before it is assigned, so an invalid color leaves the old border
        // color in place.
        validateColor(color);
        this.borderColor = color;
    }

    /**
     * Получить цвет границы HTML UI.
     * @return цвет границы HTML UI
     */
    @NonNull
    @Override
    public String getBorderColor() {
        // Returns "" when unset, never null.
        return borderColor != null ? borderColor : "";
    }

    public void setBackgroundColor(@NonNull final String color) throws InvalidInputException {
        validateColor(color);
        this.backgroundColor = color;
    }

    /**
     * Unlike the border color, this returns null when unset. The text challenge screen checks for
     * null before parsing it.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Установить радиус угла закругления границы HTML UI.
     * @param radius радиус угла закругления границы HTML UI
     */
    @Override
    public void setCornerRadius(int radius) throws InvalidInputException {
        this.cornerRadius = radius;
    }

    /**
     * Получить радиус угла закругления границы HTML UI.
     * @return Пустое значение целочисленного поля при значении 0
     */
    @Override
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Получить признак наличия border или underline
     */
    public boolean getDisableLine() {
        return disableLine;
    }

    /**
     * Установить признак наличия border или underline
     */
    public void setDisableLine(boolean disableLine) {
        // Merging copies only true, so a merge cannot turn a disabled line back on.
        this.disableLine = disableLine;
    }
}
