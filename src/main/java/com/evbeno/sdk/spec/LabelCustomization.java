/*
 * Label styling: heading text color, font name and size, besides the body-text settings inherited
 * from Customization. Each setter may throw InvalidInputException.
 */
package com.evbeno.sdk.spec;

public interface LabelCustomization extends Customization {

    void setHeadingTextColor(String color) throws InvalidInputException;

    void setHeadingTextFontName(String fontName) throws InvalidInputException;

    void setHeadingTextFontSize(int fontSize) throws InvalidInputException;

    String getHeadingTextColor();

    String getHeadingTextFontName();

    int getHeadingTextFontSize();
}
