/*
 * Stand-in for the terminal vendor's TextEntity (com.evretec.smartposapi.printer; no registry serves
 * it): a piece of text to print and its look; what the constructor does not set keeps
 * the printer's plain look (sizes x1, default fonts, a line of its own), with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

import android.graphics.Typeface;

public class TextEntity implements Cloneable {
    private final String text;
    private final FontLattice fontsize;
    private final boolean boldFont;
    private final Align align;
    private boolean newline = true;

    public TextEntity(String text, FontLattice fontsize, boolean boldFont, Align align) {
        this.text = text;
        this.fontsize = fontsize;
        this.boldFont = boldFont;
        this.align = align;
    }

    public String getText() { return text; }
    public FontLattice getFontsize() { return fontsize; }
    public FontLattice getEngfontsize() { return fontsize; }
    public boolean isBoldFont() { return boldFont; }
    public Align getAlign() { return align; }
    public boolean isNewline() { return newline; }
    public void setNewline(boolean newline) { this.newline = newline; }
    public boolean isLineBreak() { return true; }
    public int getOffset() { return 0; }
    public float getMultipleHeight() { return 1f; }
    public float getMultipleWidth() { return 1f; }
    public float getEngMultipeHeight() { return 1f; }
    public float getEngMultipeWidth() { return 1f; }
    public FontType getChnFontType() { return FontType.DEFAULT; }
    public FontType getEngFontType() { return FontType.DEFAULT; }
    public Typeface getChnFontTypeface() { return null; }
    public Typeface getEngFontTypeface() { return null; }
    public Integer getLineThrough() { return 0; }
    public boolean isAutoTrunc() { return false; }
    public boolean isUnderLined() { return false; }
    public boolean isItalic() { return false; }
    public boolean isColorInvert() { return false; }
    public boolean isShapeInvert() { return false; }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
