/*
 * Holds a board point paired with its win rate as plain mutable fields.
 */
package com.galtator.kifu.Util;

import android.graphics.Point;

public class CandidatePoint {
    public Point point;
    public double winRate;
    
    public CandidatePoint(Point point, double winRate) {
        this.point = point;
        this.winRate = winRate;
    }
}
