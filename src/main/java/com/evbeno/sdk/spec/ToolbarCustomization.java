/*
 * Toolbar styling: background color, header text and button text, besides the inherited text
 * settings. Setters may throw InvalidInputException.
 */
package com.evbeno.sdk.spec;

public interface ToolbarCustomization extends Customization {

    void setBackgroundColor(String color) throws InvalidInputException;

    String getBackgroundColor();

    void setHeaderText(String text) throws InvalidInputException;

    String getHeaderText();

    void setButtonText(String text) throws InvalidInputException;

    String getButtonText();
}
