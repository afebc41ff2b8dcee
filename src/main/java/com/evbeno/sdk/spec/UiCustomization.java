/*
 * Holds the customizations the challenge screens draw with: one button customization per
 * ButtonType, and one each for the toolbar, labels and text boxes. Button setters and getters come
 * in two forms, taking either the enum or a string for the button type. The setters and button
 * getters declare InvalidInputException, so a refused value or type surfaces as that unchecked
 * exception.
 */
package com.evbeno.sdk.spec;

public interface UiCustomization {

    enum ButtonType {
        SUBMIT, CONTINUE, NEXT, CANCEL, RESEND
    }

    void setButtonCustomization(ButtonCustomization customization, ButtonType buttonType) throws InvalidInputException;

    void setButtonCustomization(ButtonCustomization customization, String buttonType) throws InvalidInputException;

    void setToolbarCustomization(ToolbarCustomization customization) throws InvalidInputException;

    void setLabelCustomization(LabelCustomization customization) throws InvalidInputException;

    void setTextBoxCustomization(TextBoxCustomization customization) throws InvalidInputException;

    ButtonCustomization getButtonCustomization(ButtonType buttonType) throws InvalidInputException;

    ButtonCustomization getButtonCustomization(String buttonType) throws InvalidInputException;

    ToolbarCustomization getToolbarCustomization();

    LabelCustomization getLabelCustomization();

    TextBoxCustomization getTextBoxCustomization();
}
