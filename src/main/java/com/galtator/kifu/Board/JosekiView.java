package com.galtator.kifu.Board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtator.kifu.Util.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * The Go board. Keeps the position by the rules of Go (captures, suicide, ko) and draws it with
 * the moves, marks, labels and next-move hints the activities set.
 */
public class JosekiView extends View {
    public interface JoseKiTouchListener {
        void tapScreen(String sgfPoint);
    }

    static final int WOOD = 0xFFDCB35C;
    static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};

    public JoseKiTouchListener joseKiTouchListener;
    public ArrayList<Stone> stones;
    public ArrayList<String> MAs, TRs, CRs, SQs, LBs;
    public ArrayList<Map<String, String>> others;
    public boolean drawStep, isGuessMove;

    int size = 19, from = 0, to = 18; // shown lines, from 0
    int[][] board = new int[19][19];
    int nextColor = 1;
    Point ko, newKo; // ko: the point that may not be retaken at once
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JosekiView(Context context) {
        super(context);
    }

    public JosekiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // from and to are the first and last line shown, counted from 1
    public void setBoardSize(int size, int from, int to) {
        this.size = size;
        this.from = from - 1;
        this.to = to - 1;
        clearBoard();
    }

    public void clearBoard() {
        board = new int[size][size];
        ko = null;
    }

    public void freshBoard() {
        invalidate();
    }

    public void setNextColor(int color) {
        nextColor = color;
    }

    public int getNextColor() {
        return nextColor;
    }

    // A pass gives a stone with a null point
    public Stone sgfToStone(String color, String point) {
        return new Stone(Util.sgfToStone(point), "B".equals(color) ? 1 : 2);
    }

    public boolean putSgfStone(String color, String point) {
        Stone stone = sgfToStone(color, point);
        nextColor = 3 - stone.color;
        int[][] b = play(stone);
        ko = b == null ? null : newKo;
        if (b == null) return false;
        board = b;
        return true;
    }

    public boolean placeSgfStone(String color, String point) {
        return setPoint(point, "B".equals(color) ? 1 : 2);
    }

    public boolean removeSgfStone(String point) {
        return setPoint(point, 0);
    }

    public boolean canPutStone(Stone stone) {
        return play(stone) != null;
    }

    // Setup (AB, AW, AE): no captures; says whether the point changed
    boolean setPoint(String point, int color) {
        Point p = Util.sgfToStone(point);
        if (p == null || !onBoard(p.x, p.y) || board[p.x][p.y] == color) return false;
        board[p.x][p.y] = color;
        ko = null;
        return true;
    }

    boolean onBoard(int x, int y) {
        return x >= 0 && y >= 0 && x < size && y < size;
    }

    /**
     * Plays the stone on a copy of the board and returns it with the captures taken, or null when
     * the move is illegal. newKo is the point of a single captured stone.
     */
    int[][] play(Stone stone) {
        Point p = stone == null ? null : stone.point;
        if (p == null || !onBoard(p.x, p.y) || board[p.x][p.y] != 0) return null;
        int[][] b = new int[size][];
        for (int i = 0; i < size; i++) b[i] = board[i].clone();
        b[p.x][p.y] = stone.color;
        int captured = 0;
        newKo = null;
        for (int d = 0; d < 4; d++) {
            int x = p.x + DX[d], y = p.y + DY[d];
            if (!onBoard(x, y) || b[x][y] != 3 - stone.color) continue;
            boolean[][] group = new boolean[size][size];
            if (free(b, x, y, group)) continue;
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    if (group[i][j]) {
                        b[i][j] = 0;
                        captured++;
                        newKo = new Point(i, j);
                    }
                }
            }
        }
        if (!free(b, p.x, p.y, new boolean[size][size])) return null; // suicide
        // Taking back a single stone at once on the ko point repeats the position. Only the
        // opponent can capture there, as the capturer's own stones surround it.
        if (captured == 1 && p.equals(ko)) return null;
        if (captured != 1) newKo = null;
        return b;
    }

    // Whether the group at x,y has a liberty; marks the stones visited in group
    boolean free(int[][] b, int x, int y, boolean[][] group) {
        group[x][y] = true;
        for (int d = 0; d < 4; d++) {
            int i = x + DX[d], j = y + DY[d];
            if (!onBoard(i, j) || group[i][j]) continue;
            if (b[i][j] == 0) return true;
            if (b[i][j] == b[x][y] && free(b, i, j, group)) return true;
        }
        return false;
    }

    float cell() {
        return Math.min(getWidth(), getHeight()) / (float) (to - from + 2);
    }

    boolean shown(Point p) {
        return p != null && p.x >= from && p.x <= to && p.y >= from && p.y <= to;
    }

    float px(int line) {
        return cell() * (line - from + 1);
    }

    // Ink readable on the point: white on a black stone, else black
    int ink(Point p) {
        return board[p.x][p.y] == 1 ? Color.WHITE : Color.BLACK;
    }

    // Square: the smaller given side, or the bounded one
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        w = Math.min(w, h);
        setMeasuredDimension(w, w);
    }

    // The point goes to the listener when the finger is lifted on the board
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY(), side = px(to + 1);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && joseKiTouchListener != null
                && x >= 0 && y >= 0 && x < side && y < side)
            joseKiTouchListener.tapScreen("" + (char) ('a' + line(x)) + (char) ('a' + line(y)));
        return true;
    }

    // The shown line nearest to a touch coordinate
    int line(float v) {
        return Math.min(Math.max(Math.round(v / cell()) - 1, 0), to - from) + from;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell(), r = cell * 0.47f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(WOOD);
        canvas.drawRect(0, 0, px(to + 1), px(to + 1), paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        for (int i = from; i <= to; i++) {
            canvas.drawLine(px(from), px(i), px(to), px(i), paint);
            canvas.drawLine(px(i), px(from), px(i), px(to), paint);
        }
        // Star points: corners and centre, and the sides too on large boards
        int e = size > 12 ? 3 : 2;
        int[] star = {e, size / 2, size - 1 - e};
        for (int a : star)
            for (int b : star)
                if (size % 2 == 1 && size >= 9 && (size > 13 || a == b || a + b == size - 1)
                        && shown(new Point(a, b)))
                    canvas.drawCircle(px(a), px(b), cell / 10, paint);
        for (int x = from; x <= to; x++) {
            for (int y = from; y <= to; y++) {
                if (board[x][y] != 0) circle(canvas, px(x), px(y), r, board[x][y]);
            }
        }
        if (others != null && !isGuessMove) {
            for (Map<String, String> other : others) {
                for (Map.Entry<String, String> move : other.entrySet()) {
                    Point p = Util.sgfToStone(move.getValue());
                    if (shown(p) && board[p.x][p.y] == 0)
                        circle(canvas, px(p.x), px(p.y), cell / 5,
                                "B".equals(move.getKey()) ? 1 : 2);
                }
            }
        }
        if (stones != null) {
            boolean[][] done = new boolean[size][size];
            for (int i = stones.size() - 1; i >= 0; i--) {
                Stone s = stones.get(i);
                // A point played twice shows its latest move only
                if (s == null || !shown(s.point) || board[s.point.x][s.point.y] != s.color
                        || done[s.point.x][s.point.y]) continue;
                done[s.point.x][s.point.y] = true;
                boolean last = i == stones.size() - 1;
                paint.setColor(last ? Color.RED : ink(s.point));
                if (drawStep) text(canvas, "" + (i + 1), px(s.point.x), px(s.point.y));
                else if (last) canvas.drawCircle(px(s.point.x), px(s.point.y), cell / 6, paint);
            }
        }
        mark(canvas, MAs, 0);
        mark(canvas, TRs, 1);
        mark(canvas, CRs, 2);
        mark(canvas, SQs, 3);
        if (LBs != null) {
            for (String lb : LBs) {
                String[] parts = lb.split(":", 2);
                Point p = Util.sgfToStone(parts[0]);
                if (parts.length < 2 || !shown(p)) continue;
                // A disc of board colour keeps the grid lines off the text
                if (board[p.x][p.y] == 0) {
                    paint.setColor(WOOD);
                    canvas.drawCircle(px(p.x), px(p.y), r, paint);
                }
                paint.setColor(ink(p));
                text(canvas, parts[1], px(p.x), px(p.y));
            }
        }
    }

    // A stone, or a hint, of color 1 or 2: filled with an outline
    void circle(Canvas canvas, float x, float y, float r, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color == 1 ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    void text(Canvas canvas, String s, float x, float y) {
        paint.setTextSize(cell() * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    // kind 0: X, 1: triangle, 2: circle, 3: square
    void mark(Canvas canvas, ArrayList<String> points, int kind) {
        if (points == null) return;
        float r = cell() / 4;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cell() / 12);
        for (String s : points) {
            Point p = Util.sgfToStone(s);
            if (!shown(p)) continue;
            float x = px(p.x), y = px(p.y);
            paint.setColor(ink(p));
            if (kind == 0) {
                canvas.drawLine(x - r, y - r, x + r, y + r, paint);
                canvas.drawLine(x - r, y + r, x + r, y - r, paint);
            } else if (kind == 1) {
                Path t = new Path();
                t.moveTo(x, y - r);
                t.lineTo(x + r, y + r * 0.7f);
                t.lineTo(x - r, y + r * 0.7f);
                t.close();
                canvas.drawPath(t, paint);
            } else if (kind == 2) {
                canvas.drawCircle(x, y, r, paint);
            } else {
                canvas.drawRect(x - r, y - r, x + r, y + r, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }
}
