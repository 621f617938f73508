/*
 * Holds the formatting flags and sizes for one piece of printed text.
 */
package com.dralero.dev.printer;

/**
 * The format of one piece of text in a PrinterDataBuilder. Defaults: normal size, plain, left,
 * no extra spacing or margin, printer's gray level.
 */
public class PrinterDataParams {
	/**
	 * The enum constants are lower-case, so Align.valueOf needs lower-case names.
	 */
	public enum Align {
		left, right, center
	}

	private boolean smallSize;
	private boolean bold;
	private boolean underLine;
	/**
	 * This is the only field with an explicit default; the others start at false or 0.
	 */
	private Align align = Align.left;
	private int lineHeight;
	private int letterSpace;
	private int marginLeft;
	private boolean doubleWidth;
	private boolean doubleHeight;
	private int gray;

	public boolean isSmallSize() {
		return smallSize;
	}

	public boolean isBold() {
		return bold;
	}

	/**
	 * Only bold and align have setters, so the other fields keep their starting values for the
	 * life of the object.
	 */
	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getLetterSpace() {
		return letterSpace;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public boolean isDoubleWidth() {
		return doubleWidth;
	}

	public boolean isDoubleHeight() {
		return doubleHeight;
	}

	public int getGray() {
		return gray;
	}
}
