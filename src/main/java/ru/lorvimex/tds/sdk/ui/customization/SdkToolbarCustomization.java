/*
 * Holds the toolbar's look: header text, button text and background color, on top of the inherited
 * text settings, each read back through a plain getter.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import androidx.annotation.NonNull;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.ToolbarCustomization;

import java.io.Serializable;

/**
 * Настройки интерфейса инструментальной панели
 */
public class SdkToolbarCustomization extends SdkTextCustomization
        implements ToolbarCustomization, Serializable {

    public String headerText;
    public String buttonText;
    public String backgroundColor;

    /**
     * Only the color is checked: validateColor turns any value Color.parseColor rejects into
     * InvalidInputException. Both texts are stored as given.
     */
    @Override
    public void setBackgroundColor(@NonNull final String color) throws InvalidInputException {
        validateColor(color);
        this.backgroundColor = color;
    }

    /**
     * Returns null until set, unlike the button and text box getters, which return an empty
     * string.
     */
    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setHeaderText(String text)
            throws InvalidInputException {
        this.headerText = text;
    }

    @Override
    public String getHeaderText() {
        return headerText;
    }

    @Override
    public void setButtonText(@NonNull String text) throws InvalidInputException {
        this.buttonText = text;
    }

    @Override
    public String getButtonText() {
        return buttonText;
    }
}
