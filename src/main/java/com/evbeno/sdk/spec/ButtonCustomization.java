/*
 * Button styling, background color and corner radius, on top of Customization's text settings.
 * Setters may throw InvalidInputException.
 */
package com.evbeno.sdk.spec;

public interface ButtonCustomization extends Customization {

    void setBackgroundColor(String color) throws InvalidInputException;

    void setCornerRadius(int radius) throws InvalidInputException;

    String getBackgroundColor();

    int getCornerRadius();
}
