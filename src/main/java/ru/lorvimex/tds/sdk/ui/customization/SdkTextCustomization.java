package ru.lorvimex.tds.sdk.ui.customization;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.evbeno.sdk.spec.Customization;
import com.evbeno.sdk.spec.InvalidInputException;

import java.io.Serializable;

/**
 * Настройки интерфейса текста.
 */
public class SdkTextCustomization
        implements Customization, Serializable {
    /**
     * Fields are public and are also written directly, bypassing validateColor.
     */
    public String textColor;
    public String fontName;
    public int fontSize;
    /**
     * NORMAL is the default. Merges in SdkUiCustomization treat it as unset, so an override with
     * NORMAL does not replace a bold or italic base style.
     */
    public int fontStyle = Typeface.NORMAL;

    /**
     * Установить название типа текста HTML UI.
     * @param fontName название типа шрифта
     */
    @Override
    public void setTextFontName(@NonNull final String fontName) throws InvalidInputException {
        this.fontName = fontName;
    }

    /**
     * Установить стиль шрифта текста HTML UI.
     */
    public void setTextFontStyle(final int fontStyle) throws InvalidInputException {
        this.fontStyle = fontStyle;
    }

    /**
     * Установить цвет текста HTML UI.
     * @param color цвет текста
     */
    @Override
    public void setTextColor(@NonNull final String color) throws InvalidInputException {
        // The color is validated before it is assigned, so a rejected color keeps the previous
        // text color.
        validateColor(color);
        this.textColor = color;
    }

    /**
     * Установить размер текста HTML UI.
     * @param fontSize размер шрифта текста
     */
    @Override
    public void setTextFontSize(final int fontSize) throws InvalidInputException {
        // Any int is stored. Merges treat 0 as unset, and isTextCustomizationEmpty treats values
        // up to 1 as unset.
        this.fontSize = fontSize;
    }

    /**
     * Получить название типа текста HTML UI.
     * @return тип шрифта
     */
    @NonNull
    @Override
    public String getTextFontName() {
        return fontName;
    }

    /**
     * Получить стиль шрифта текста.
     */
    public int getTextFontStyle() {
        return fontStyle;
    }

    /**
     * Получить цвет текста HTML UI.
     * @return Пустое значение строчного поля до установки значения
     */
    @NonNull
    @Override
    public String getTextColor() {
        // Null until a color is set.
        return textColor;
    }

    /**
     * Получить размер текста HTML UI.
     * @return Пустое значение целочисленного поля при значении 0
     */
    @Override
    public int getTextFontSize() {
        return fontSize;
    }

    /**
     * Проверка настроечных возможностей.
     * @return логическое значение: true - нет настроечных возможностей, false - есть
     */
    public boolean isTextCustomizationEmpty() {
        // Counts as empty when the font name is null or blank, the color is null, and the size is
        // 1 or less. The font style is ignored.
        return ((fontName == null) || fontName.trim().isEmpty()) && textColor == null && fontSize <= 1;
    }

    /**
     * Any exception from Color.parseColor, for an unknown name, a malformed hex string or null, is
     * rethrown as InvalidInputException.
     */
    public void validateColor(String color) throws InvalidInputException {
        try {
            Color.parseColor(color);
        } catch (Exception e) {
            throw new InvalidInputException("Invalid color format: " + color);
        }
    }
}
