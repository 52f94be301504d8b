/*
 * Holds the look in three parts set separately: a DimensionStyle for the text sizes, the font
 * family, and a ColorStyle for the colours. Callers fill the two nested objects, set them on a
 * ThemeStyle and pass it to HubTokenRequest.setThemeStyle. Every field is private with a setter
 * only, so nothing set can be read back through these classes; a field never set stays null, or 0
 * for a size.
 */
package org.belrito.iris.datamodel;

/**
 * The app's look sent with a hub token request, so the hub's pages match it: text sizes in sp,
 * the font family and the colours as hex texts.
 */
public class ThemeStyle {

    private DimensionStyle dimensionStyle;
    private String fontFamily;
    private ColorStyle colorStyle;

    /**
     * Keeps the object given, not a copy, so later changes to it still show in this theme; a
     * second call replaces the first.
     */
    public void setDimensionStyle(DimensionStyle dimensionStyle) {
        this.dimensionStyle = dimensionStyle;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setColorStyle(ColorStyle colorStyle) {
        this.colorStyle = colorStyle;
    }

    /**
     * Sizes of the three text styles; one left unset stays 0.
     */
    public static class DimensionStyle {
        private float buttonTextSize;
        private float labelTextSize;
        private float smallLabelTextSize;

        public void setButtonTextSize(float buttonTextSize) {
            this.buttonTextSize = buttonTextSize;
        }

        public void setLabelTextSize(float labelTextSize) {
            this.labelTextSize = labelTextSize;
        }

        public void setSmallLabelTextSize(float smallLabelTextSize) {
            this.smallLabelTextSize = smallLabelTextSize;
        }
    }

    /**
     * Twelve named colours, one per colour role of the app; each stays null until its setter is
     * called.
     */
    public static class ColorStyle {
        private String primaryButton;
        private String contentBackground;
        private String controlBackground;
        private String primaryBackground;
        private String primaryText;
        private String primaryContentText;
        private String secondaryContentText;
        private String tertiaryContentText;
        private String dimmedText;
        private String separators;
        private String symbolicGreen;
        private String symbolicRed;

        public void setPrimaryButton(String primaryButton) {
            this.primaryButton = primaryButton;
        }

        public void setContentBackground(String contentBackground) {
            this.contentBackground = contentBackground;
        }

        public void setControlBackground(String controlBackground) {
            this.controlBackground = controlBackground;
        }

        public void setPrimaryBackground(String primaryBackground) {
            this.primaryBackground = primaryBackground;
        }

        public void setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
        }

        public void setPrimaryContentText(String primaryContentText) {
            this.primaryContentText = primaryContentText;
        }

        public void setSecondaryContentText(String secondaryContentText) {
            this.secondaryContentText = secondaryContentText;
        }

        public void setTertiaryContentText(String tertiaryContentText) {
            this.tertiaryContentText = tertiaryContentText;
        }

        public void setDimmedText(String dimmedText) {
            this.dimmedText = dimmedText;
        }

        public void setSeparators(String separators) {
            this.separators = separators;
        }

        public void setSymbolicGreen(String symbolicGreen) {
            this.symbolicGreen = symbolicGreen;
        }

        public void setSymbolicRed(String symbolicRed) {
            this.symbolicRed = symbolicRed;
        }
    }
}
