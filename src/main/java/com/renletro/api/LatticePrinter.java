/*
 * printText takes one line with its alignment, font and size from the nested enums, and
 * submitPrint follows the lines queued before it.
 */
package com.renletro.api;

/** The terminal's line printer: lines of text are queued, then printed together. */
public interface LatticePrinter {
    enum PrintAlignment {
        LEFT, CENTER, RIGHT
    }

    enum PrintFont {
        DEFAULT, BOLD
    }

    enum PrintSize {
        SMALL, MEDIUM, LARGE
    }

    void printText(String text, PrintAlignment alignment, PrintFont font, PrintSize size);

    void submitPrint();
}
