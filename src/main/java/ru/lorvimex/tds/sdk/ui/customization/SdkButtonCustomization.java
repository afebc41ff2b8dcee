package ru.lorvimex.tds.sdk.ui.customization;

import androidx.annotation.NonNull;

import com.evbeno.sdk.spec.ButtonCustomization;
import com.evbeno.sdk.spec.InvalidInputException;

import java.io.Serializable;

/**
 * Настройки интерфейса кнопок.
 */
public class SdkButtonCustomization extends SdkTextCustomization
        implements ButtonCustomization, Serializable {
    public String backgroundColor;
    public int cornerRadius;
    /**
     * 0 means no height override. SdkUiCustomization copies only non-zero heights.
     */
    public int height = 0;

    /**
     * Установить цвет фона HTML UI.
     * @param color цвет фона
     */
    @Override
    public void setBackgroundColor(@NonNull final String color) throws InvalidInputException {
        // The color is validated before it is assigned, so a rejected color leaves the previous
        // value in place.
        validateColor(color);
        this.backgroundColor = color;
    }

    /**
     * Установить радиус скругления угла.
     * @param radius радиус скругления угла
     */
    @Override
    public void setCornerRadius(final int radius) throws InvalidInputException {
        cornerRadius = radius;
    }

    /**
     * Получить цвет фона HTML UI.
     * @return цвет фона HTML UI (по умолчанию пустое String)
     */
    @NonNull
    @Override
    public String getBackgroundColor() {
        // Returns "" rather than null when unset. The merge in SdkUiCustomization relies on
        // TextUtils.isEmpty treating that as unset.
        return backgroundColor != null ? backgroundColor : "";
    }

    /**
     * Получить радиус скругления угла.
     * @return Пустое значение целочисленного поля при значении 0
     */
    @Override
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Нет ли настроечных параметров.
     * @return логическое значение: true - нет ни одного
     * настроечного параметра, false - есть хотя бы один
     */
    public boolean isEmpty() {
        // Only the background color and corner radius are checked. A radius of zero or below
        // counts as unset.
        return backgroundColor == null && cornerRadius <= 0;
    }

    /**
     * Получить высоту
     * @return высота
     */
    public int getHeight() {
        return height;
    }

    /**
     * Установить высоту
     * @param height высота
     */
    public void setHeight(int height) throws InvalidInputException {
        this.height = height;
    }
}
