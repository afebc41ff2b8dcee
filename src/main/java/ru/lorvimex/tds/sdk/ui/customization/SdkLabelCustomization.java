package ru.lorvimex.tds.sdk.ui.customization;

import androidx.annotation.NonNull;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.LabelCustomization;

import java.io.Serializable;

/**
 * Настройки интерфейса ярлыков.
 */
public class SdkLabelCustomization extends SdkTextCustomization
        implements LabelCustomization, Serializable {
    public String headingTextColor;
    public String headingTextFontName;
    public int headingTextFontSize;

    /**
     * Установить цвет заголовка HTML UI.
     * @param headingTextColor цвет заголовка
     */
    @Override
    public void setHeadingTextColor(@NonNull final String headingTextColor) throws InvalidInputException {
        // The color is validated before it is assigned. On InvalidInputException the old heading
        // color stays.
        validateColor(headingTextColor);
        this.headingTextColor = headingTextColor;
    }

    /**
     * Установить тип шрифта в заголовке HTML UI.
     * @param headingTextFontName тип шрифта в заголовке
     */
    @Override
    public void setHeadingTextFontName(@NonNull final String headingTextFontName) throws InvalidInputException {
        // The font name is not validated. Any string is stored, including an empty one.
        this.headingTextFontName = headingTextFontName;
    }

    /**
     * Установить размер шрифта в заголовке HTML UI.
     * @param headingTextFontSize размер шрифта в заголовке
     */
    @Override
    public void setHeadingTextFontSize(final int headingTextFontSize) throws InvalidInputException {
        this.headingTextFontSize = headingTextFontSize;
    }

    /**
     * Получить цвет заголовка HTML UI.
     * @return цвет заголовка HTML UI
     */
    @NonNull
    @Override
    public String getHeadingTextColor() {
        // Null until a color is set. Callers in SdkUiCustomization check it with
        // TextUtils.isEmpty.
        return headingTextColor;
    }

    /**
     * Получить тип шрифта в заголовке HTML UI.
     * @return тип шрифта в заголовке HTML UI
     */
    @NonNull
    @Override
    public String getHeadingTextFontName() {
        // Null until a name is set.
        return headingTextFontName;
    }

    /**
     * Получить размер шрифта в заголовке HTML UI.
     * @return размер шрифта в заголовке HTML UI
     */
    @Override
    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    /**
     * Проверка настроечных возможностей.
     * @return логическое значение: true - нет настроечных возможностей, false - есть
     */
    public boolean isHeadingTextCustomizationEmpty() {
        // Counts as empty when the font name is null or blank, the color is unset, and the size is
        // 1 or less. A heading font style is not part of this check.
        return ((headingTextFontName == null) || headingTextFontName.trim().isEmpty()) && headingTextColor == null && headingTextFontSize <= 1;
    }
}
