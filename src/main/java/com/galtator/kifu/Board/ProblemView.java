/*
 * Draws a fixed 19x19 board thumbnail. onMeasure makes the view square at its given width. onDraw
 * fills it with the board colour shared from JosekiView, draws the grid, then draws an outlined
 * stone for each nonzero entry of trueBoard. Callers fill trueBoard or reset it with clearBoard,
 * and the view reads it only while drawing.
 */
package com.galtator.kifu.Board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Thumbnail of an opening: a 19x19 board drawn from trueBoard (0 empty, 1 black, 2 white).
 */
public class ProblemView extends View {
    public int[][] trueBoard = new int[19][19];
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProblemView(Context context) {
        super(context);
    }

    public void clearBoard() {
        trueBoard = new int[19][19];
    }

    // Square, as wide as the grid column
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Twenty cells give 19 lines with one cell of margin on each side. On a 400 px view a cell
        // is 20 px, and line i sits at 20 * i, from 20 to 380, so the stone at index x goes on
        // line x + 1.
        float cell = getWidth() / 20f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(JosekiView.WOOD);
        canvas.drawRect(0, 0, getWidth(), getWidth(), paint);
        paint.setColor(Color.BLACK);
        for (int i = 1; i <= 19; i++) {
            canvas.drawLine(cell, cell * i, cell * 19, cell * i, paint);
            canvas.drawLine(cell * i, cell, cell * i, cell * 19, paint);
        }
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                if (trueBoard[x][y] == 0) continue;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(trueBoard[x][y] == 1 ? Color.BLACK : Color.WHITE);
                // A radius of 0.48 of a cell leaves a thin gap between neighbouring stones.
                canvas.drawCircle(cell * (x + 1), cell * (y + 1), cell * 0.48f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(cell * (x + 1), cell * (y + 1), cell * 0.48f, paint);
            }
        }
    }
}
