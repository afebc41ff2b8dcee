/*
 * Holds the progress indicator's colour as a serializable string, stored and returned as given
 * with no format check.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import java.io.Serializable;

/**
 * Настройки индикатора прогресса.
 */
public class SdkProgressBarCustomization implements Serializable {
    public String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
