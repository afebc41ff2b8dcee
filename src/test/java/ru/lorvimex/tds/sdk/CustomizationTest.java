package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.InputType;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.UiCustomization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    @Test
    public void configParametersKeepGroupsOnlyWhileTheyHoldValues() {
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-1");
        assertEquals("app-1", config.getParamValue("common", "sdkAppId"));
        assertNull(config.getParamValue("other", "sdkAppId"));
        assertThrows(InvalidInputException.class, () -> config.addParam("common", "x", null));
        assertThrows(InvalidInputException.class, () -> config.getParamValue(null, "x"));

        assertEquals("app-1", config.removeParam("common", "sdkAppId"));
        assertTrue(config.groups.isEmpty());
    }

    @Test
    public void mergesKeepDefaultsForEmptyFields() {
        SdkUiCustomization ui = new SdkUiCustomization();
        assertEquals("#EF8200", ui.getButtonCustomization(UiCustomization.ButtonType.SUBMIT).getBackgroundColor());

        SdkButtonCustomization submit = new SdkButtonCustomization();
        submit.setCornerRadius(20);
        submit.setTextFontStyle(Typeface.BOLD);
        ui.setButtonCustomization(submit, UiCustomization.ButtonType.SUBMIT);
        SdkButtonCustomization merged = ui.getButtonCustomization(UiCustomization.ButtonType.SUBMIT);
        assertEquals(20, merged.getCornerRadius());
        assertEquals("#EF8200", merged.getBackgroundColor());
        assertEquals(Typeface.BOLD, merged.getTextFontStyle());
        assertEquals("#FFFFFF", merged.getTextColor());

        ui.setButtonCustomization(submit, "PAY");
        assertEquals("", ui.getButtonCustomization("PAY").getBackgroundColor());

        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setHeadingTextFontSize(30);
        ui.setLabelCustomization(label);
        assertEquals(30, ui.getLabelCustomization().getHeadingTextFontSize());
        assertEquals("#000000", ui.getLabelCustomization().getHeadingTextColor());

        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        toolbar.setHeaderText("Pay");
        ui.setToolbarCustomization(toolbar);
        toolbar.setHeaderText("");
        toolbar.setButtonText("Close");
        ui.setToolbarCustomization(toolbar);
        assertEquals("Pay", ui.getToolbarCustomization().getHeaderText());
        assertEquals("Close", ui.getToolbarCustomization().getButtonText());

        SdkTextBoxCustomization textBox = new SdkTextBoxCustomization();
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        ui.setTextBoxCustomization(textBox);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ui.getTextBoxCustomization().getInputType());
        assertEquals("#565A76", ui.getTextBoxCustomization().getBorderColor());
    }

    @Test
    public void aColourThatDoesNotParseIsRejectedAndTheOldOneStays() {
        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setTextColor("#123456");
        assertThrows(InvalidInputException.class, () -> label.setTextColor("blue-ish"));
        assertThrows(InvalidInputException.class, () -> new SdkButtonCustomization().setBackgroundColor("#12"));
        assertEquals("#123456", label.getTextColor());
    }
}
