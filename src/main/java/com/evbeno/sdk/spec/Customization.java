/*
 * Text font, color and size shared by the button, label, text box and toolbar customizations. Any
 * setter may refuse a value with InvalidInputException.
 */
package com.evbeno.sdk.spec;

public interface Customization {

    void setTextFontName(String fontName) throws InvalidInputException;

    void setTextColor(String color) throws InvalidInputException;

    void setTextFontSize(int fontSize) throws InvalidInputException;

    String getTextFontName();

    String getTextColor();

    int getTextFontSize();
}
