package com.galtator.kifu.Board;

import android.graphics.Point;

/**
 * A stone: point x is the column and y the row, both from 0; color 1 is black, 2 white.
 */
public class Stone {
    public Point point;
    public int color;

    public Stone(Point point, int color) {
        this.point = point;
        this.color = color;
    }
}
