/*
 * Exercises JosekiView's rules through its public calls. putSgfStone changes the board and keeps
 * ko, while canPutStone only tries a move on a copy, so free probes a point without changing the
 * position. Setup goes through placeSgfStone and removeSgfStone, and touches reach a view laid out
 * at 400 px.
 */
package com.galtator.kifu.Board;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of Go the board keeps, and its touches, through its public methods. */
@RunWith(RobolectricTestRunner.class)
public class JosekiViewTest {
    JosekiView v = new JosekiView(RuntimeEnvironment.getApplication());

    /**
     * &= still makes every call after a refusal, so all points are tried and the result says
     * whether each was accepted.
     */
    boolean play(String color, String... points) {
        boolean all = true;
        for (String p : points) all &= v.putSgfStone(color, p);
        return all;
    }

    boolean can(String color, String p) {
        return v.canPutStone(v.sgfToStone(color, p));
    }

    // An empty point takes a stone of one colour at least.
    boolean free(String p) {
        return can("B", p) || can("W", p);
    }

    @Test
    public void capturesOneAndSeveralStones() {
        // Black ab, ba, cb and bc take white bb; cd, ce, ed, ee, dc and df take the pair dd-de. bc
        // and df come last, so each capture is checked on its own.
        assertTrue(play("W", "bb", "dd", "de"));
        assertTrue(play("B", "ab", "ba", "cb", "cd", "ce", "ed", "ee", "dc"));
        assertFalse(free("bb") || free("dd") || free("de"));
        assertTrue(play("B", "bc"));
        assertTrue(free("bb"));
        assertTrue(play("B", "df"));
        assertTrue(free("dd") && free("de"));
        assertFalse(free("df") || free("bc"));
    }

    @Test
    public void suicideAndOccupiedPointsAreRefused() {
        assertTrue(play("B", "ac", "bb", "ba") && play("W", "ab"));
        // W aa would leave the pair aa-ab without a liberty.
        assertFalse(can("W", "aa"));
        assertFalse(v.putSgfStone("W", "aa"));
        assertTrue(free("aa"));
        assertFalse(free("ab"));
        assertFalse(v.putSgfStone("W", "bb"));
    }

    @Test
    public void koRetakeWaitsOneMove() {
        // White ee sits among black de, ed and ef, and black fe among white fd, ge and ff. Black
        // fe takes the single stone ee, so ee becomes the ko point until white has played pp
        // elsewhere and black has answered.
        assertTrue(play("B", "ed", "de", "ef") && play("W", "fd", "ee", "ge", "ff"));
        assertTrue(play("B", "fe"));
        assertTrue(free("ee"));
        assertFalse(can("W", "ee"));
        assertTrue(play("W", "pp") && play("B", "dp"));
        assertTrue(play("W", "ee"));
        assertTrue(free("fe"));
        assertFalse(can("B", "fe"));
    }

    @Test
    public void setupStonesChangeTheBoardWithoutCaptures() {
        assertTrue(v.placeSgfStone("W", "bb"));
        for (String p : new String[]{"ab", "ba", "cb", "bc"}) assertTrue(v.placeSgfStone("B", p));
        assertFalse(free("bb"));
        assertFalse(v.placeSgfStone("B", "ab"));
        assertTrue(v.removeSgfStone("bb"));
        assertTrue(free("bb"));
        assertFalse(v.removeSgfStone("bb"));
    }

    @Test
    public void touchReachesTheListenerAsAnSgfPoint() {
        List<String> taps = new ArrayList<>();
        v.joseKiTouchListener = taps::add;
        int side = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        v.measure(side, side);
        v.layout(0, 0, 400, 400);
        // 19 lines and a margin: cells of 20, line n at 20 * (n + 1).
        touch(320, 80);
        // 329,71 rounds to the same lines as 320,80. 410,10 lies past the 400 px side and is
        // dropped.
        touch(329, 71);
        touch(410, 10);
        v.setBoardSize(19, 10, 19);
        touch(400f / 11 * 7, 400f / 11);
        assertEquals("[pd, pd, pj]", taps.toString());
    }

    void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
