package com.galtator.kifu.Util;

import android.graphics.Point;

public class Util {
    /**
     * SGF point to board point: "pd" gives column 15, row 3. Null for a pass ("") or anything but
     * two lowercase letters. "tt" gives 19,19, off a 19x19 board; callers check the size.
     */
    public static Point sgfToStone(String sgf) {
        if (sgf == null || !sgf.matches("[a-z]{2}")) return null;
        return new Point(sgf.charAt(0) - 'a', sgf.charAt(1) - 'a');
    }
}
