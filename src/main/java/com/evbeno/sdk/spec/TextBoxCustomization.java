/*
 * Text box styling: border width, border color and corner radius, besides the inherited text
 * settings. Setters may throw InvalidInputException.
 */
package com.evbeno.sdk.spec;

public interface TextBoxCustomization extends Customization {

    void setBorderWidth(int borderWidth) throws InvalidInputException;

    int getBorderWidth();

    void setBorderColor(String color) throws InvalidInputException;

    String getBorderColor();

    void setCornerRadius(int radius) throws InvalidInputException;

    int getCornerRadius();
}
