// Stand-in for the closed native ID-card photo codec (WLT to bitmap); no registry serves it.
// Its "WLT" data is this stand-in's own reversible encoding, written by standin.IdCardFile for the
// reader stand-ins: "WLT1" then 34x42 cells of 4-bit grey (3x3 pixels each), two cells a byte.
package com.lzw.qlhs;

public class Wlt2bmp {

    public static final int WIDTH = 102, HEIGHT = 126, COLS = 34, ROWS = 42;

    /** Fills out with 102x126 RGB pixels, rows bottom-up (38556 bytes); 1 when read, -1 when not. */
    public static int a(byte[] wlt, byte[] out) {
        if (wlt == null || out == null || wlt.length < 4 + COLS * ROWS / 2 || out.length < WIDTH * HEIGHT * 3
                || wlt[0] != 'W' || wlt[1] != 'L' || wlt[2] != 'T' || wlt[3] != '1') {
            return -1;
        }
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int cell = (y / 3) * COLS + x / 3;
                int nibble = (wlt[4 + cell / 2] >> (cell % 2 == 0 ? 4 : 0)) & 0x0F;
                int at = ((HEIGHT - 1 - y) * WIDTH + x) * 3;
                out[at] = out[at + 1] = out[at + 2] = (byte) (nibble * 17);
            }
        }
        return 1;
    }

    /** The encoding side: greys (0-255) of the 34x42 cells, row by row from the top, to 1024 bytes. */
    public static byte[] encode(int[] greys) {
        byte[] wlt = new byte[1024];
        wlt[0] = 'W';
        wlt[1] = 'L';
        wlt[2] = 'T';
        wlt[3] = '1';
        for (int cell = 0; cell < COLS * ROWS; cell++) {
            int nibble = Math.min(15, Math.max(0, greys[cell]) / 17);
            wlt[4 + cell / 2] |= (byte) (cell % 2 == 0 ? nibble << 4 : nibble);
        }
        return wlt;
    }
}
