/*
 * Builds one byte stream of print data. Each public add or addLn call turns its options into a
 * PrinterDataParams and passes them to the private add, which writes a run of formatting command
 * bytes and then the GBK-encoded text. The private add then records how many bytes that piece
 * appended. build returns the whole stream, and getPackLens returns the piece lengths in the order
 * they were written. A consumer can therefore cut the stream only at piece boundaries, so each
 * chunk keeps every formatting prefix together with its text.
 */
package com.dralero.dev.printer;

import com.dralero.dev.printer.PrinterDataParams.Align;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrinterDataBuilder {
	/**
	 * mBout accumulates every written byte. mLastPackPos is the stream size at the end of the
	 * previous piece. Because every write goes through the private add, the entries of mPackLens
	 * add up to mBout.size().
	 */
	private ByteArrayOutputStream mBout;
	private int mLastPackPos = 0;
	private List<Integer> mPackLens;

	public PrinterDataBuilder() {
		mBout = new ByteArrayOutputStream();
		mPackLens = new ArrayList<Integer>();
	}

	/**
	 * Each piece written here gets its own full formatting prefix and its own pack-length entry.
	 */
	private void add(String str, boolean isSmall, boolean isBold,
			boolean isUnderline, Align align, int lineSpace, int letterSpace,
			int leftMargin, boolean doubleWidth, boolean doubleHeight,
			int gray, boolean isNewLine) {

		// 限制每条数据长度最长为850.
		if (str.length() > 850) {
			// The limit counts chars, not bytes. A 2000-char string becomes pieces of 850, 850 and
			// 300 chars, and only the last one keeps isNewLine, so at most one newline is added,
			// after the final piece.
			add(str.substring(0, 850), isSmall, isBold, isUnderline, align,
					lineSpace, letterSpace, leftMargin, doubleWidth,
					doubleHeight, gray, false);
			add(str.substring(850), isSmall, isBold, isUnderline, align,
					lineSpace, letterSpace, leftMargin, doubleWidth,
					doubleHeight, gray, isNewLine);
		} else {
			try {
				// The int arguments are narrowed to byte, so out-of-range values wrap: a
				// letterSpace of 300 is sent as 44.
				addAlign(align);
				addLetterSpace((byte) letterSpace);
				setLeftMargin((byte) leftMargin);
				addFontSize(isSmall);
				setGray(gray);
				addLineSpace((byte) lineSpace);
				setDoubleMode(doubleWidth, doubleHeight);
				addBold(isBold);
				addUnderLine(isUnderline);
				// If encoding throws, the exception is swallowed, and the bytes already written
				// for this piece are still counted below.
				add(str.getBytes("GBK"));

				if (isNewLine) {
					add("\n".getBytes("GBK"));
				}
			} catch (IOException e) {
			}

			// The length is measured from the stream itself, so it includes the formatting prefix,
			// the text and any newline.
			int len = mBout.size() - mLastPackPos;
			mPackLens.add(len);
			mLastPackPos = mBout.size();
		}

	}

	/**
	 * A null array writes nothing.
	 */
	private void add(byte[] bytes) throws IOException {
		if (bytes != null)
			mBout.write(bytes);
	}

	private void addAlign(Align align) throws IOException {
		switch (align) {
		case left:
			mBout.write(new byte[] { 0x1b, 0x61, 0 });
			break;
		case right:
			mBout.write(new byte[] {});
			break;
		case center:
			mBout.write(new byte[] {});
			break;
		}
	}

	private void addBold(boolean isBold) throws IOException {
		if (isBold) {
			mBout.write(new byte[] {});
		}
	}

	private void addFontSize(boolean isSmall) throws IOException {
		if (isSmall) {
			mBout.write(new byte[] {});
		} else {
			mBout.write(new byte[] { 0x1b, 0x4D, 0x00 });
		}
	}

	private void addLetterSpace(byte spaceCount) throws IOException {
		mBout.write(new byte[] { 0x1b, 0x20, spaceCount });
	}

	private void addLineSpace(byte spaceCount) throws IOException {
		mBout.write(new byte[] { 0x1b, 0x33, spaceCount });
	}

	private void addLn(String str, boolean isSmall, boolean isBold,
			boolean isUnderline, Align align, int lineSpace, int letterSpace,
			int leftMargin, boolean doubleWidth, boolean doubleHeight, int gray) {
		add(str, isSmall, isBold, isUnderline, align, lineSpace, letterSpace,
				leftMargin, doubleWidth, doubleHeight, gray, true);
	}

	private void addUnderLine(boolean isUnder) throws IOException {
		if (isUnder) {
			mBout.write(new byte[] {});
		}
	}

	private void setDoubleMode(boolean doubleWidth, boolean doubleHeight)
			throws IOException {
		if (doubleWidth && doubleHeight) {
			mBout.write(new byte[] {});
		} else if (!doubleWidth && !doubleHeight) {
			mBout.write(new byte[] { 0x1b, 0x21, 0 });
		} else if (doubleWidth && !doubleHeight) {
			mBout.write(new byte[] {});
		} else if (!doubleWidth && doubleHeight) {
			mBout.write(new byte[] {});
		}

	}

	/**
	 * Only gray values 1 to 4 emit a command; any other value leaves the stream unchanged.
	 */
	private void setGray(int gray) throws IOException {
		if (gray >= 1 && gray <= 4) {
			mBout.write(new byte[] { 31, 41, (byte) gray });
		}
	}

	/**
	 * Because left is already a byte, left / 256 is 0 and left % 256 equals left, so the last byte
	 * written is always 0.
	 */
	private void setLeftMargin(byte left) throws IOException {
		mBout.write(new byte[] { 0x1d, 0x4c, (byte) (left % 256),
				(byte) (left / 256) });

	}

	/**
	 * 添加待打印的字符串（不换行）
	 * 
	 * @param str
	 *            待打印的内容
	 */
	public void add(String str) {
		// Passing null makes the params overload fall back to default PrinterDataParams.
		add(str, null);
	}

	public void add(String str, PrinterDataParams params) {
		// A null params object is replaced once by defaults, and the call then recurses into the
		// non-null branch.
		if (params == null)
			add(str, new PrinterDataParams());
		else
			add(str, params.isSmallSize(), params.isBold(), params
					.isUnderLine(), params.getAlign(), params.getLineHeight(),
					params.getLetterSpace(), params.getMarginLeft(), params
							.isDoubleWidth(), params.isDoubleHeight(), params
							.getGray(), false);
	}

	/**
	 * 添加待打印的字符串（不换行）
	 * 
	 * @param str
	 *            待打印的内容
	 * @param isBold
	 *            是否加粗（粗体）
	 */
	public void add(String str, boolean isBold) {
		// Alignment defaults to left.
		add(str, isBold, Align.left);
	}

	/**
	 * 添加待打印的字符串（不换行）
	 * 
	 * @param str
	 *            待打印的内容
	 * @param isBold
	 *            是否加粗（粗体）
	 */
	public void add(String str, boolean isBold, Align align) {
		// Only bold and alignment differ from a default PrinterDataParams.
		PrinterDataParams params = new PrinterDataParams();
		params.setBold(isBold);
		params.setAlign(align);
		add(str, params);
	}

	/**
	 * This works like add(String) except that a newline is appended after the text.
	 */
	public void addLn(String str) {
		addLn(str, null);
	}

	public void addLn(String str, PrinterDataParams params) {
		if (params == null) {
			addLn(str, new PrinterDataParams());
		} else {
			addLn(str, params.isSmallSize(), params.isBold(),
					params.isUnderLine(), params.getAlign(),
					params.getLineHeight(), params.getLetterSpace(),
					params.getMarginLeft(), params.isDoubleWidth(),
					params.isDoubleHeight(), params.getGray());
		}
	}

	public void addLn(String str, boolean isBold) {
		addLn(str, isBold, Align.left);
	}

	public void addLn(String str, boolean isBold, Align align) {
		PrinterDataParams params = new PrinterDataParams();
		params.setBold(isBold);
		params.setAlign(align);
		addLn(str, params);
	}

	/**
	 * build does not reset the builder, so repeated calls return everything added so far.
	 */
	public byte[] build() {
		return mBout.toByteArray();
	}

	/**
	 * Returns the builder's own list rather than a copy, so later adds change what a caller holds.
	 */
	public List<Integer> getPackLens() {
		return mPackLens;
	}
}
