package com.galtator.kifu;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtator.kifu.Board.JosekiView;
import com.galtator.kifu.Board.Stone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KifuSearchActivityTest {

    /** The moves on the explorer's board, as SGF points in order. */
    static String board(KifuStart host) {
        String s = "";
        for (Stone st : ((JosekiView) host.find("searchSgfView")).stones)
            s += (char) ('a' + st.point.x) + "" + (char) ('a' + st.point.y);
        return s;
    }

    /** Each row of the next moves: its label and count. */
    static String rows(KifuStart host) {
        AdapterView<?> list = (AdapterView<?>) host.find("gameGroupList");
        Adapter a = list.getAdapter();
        String s = "";
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            s += ((TextView) v.findViewById(R.id.groupId)).getText() + ""
                    + ((TextView) v.findViewById(R.id.groupCount)).getText() + " ";
        }
        return s.trim();
    }

    /** Job 4, from the drawer's first row: counts and labels, rows open games, board taps, the four buttons. */
    @Test
    public void explorer() throws Exception {
        KifuStart host = new KifuStart().launch();
        host.step("click Search Kifu");
        JosekiView view = (JosekiView) host.find("searchSgfView");
        assertEquals("a6 b2 c1", rows(host));
        assertEquals(Arrays.asList("pd:a", "qd:b", "qn:c"), view.LBs);

        // Counted once: the game itself.
        host.step("click gameGroupList#2");
        assertEquals("Yamada Taro vs Cho U", host.current().getTitle());
        host.step("back");
        // Counted twice: a popup of both games, newest first.
        host.step("click gameGroupList#1");
        assertEquals(2, ((AdapterView<?>) host.find("moreGamesListView")).getCount());
        host.step("click moreGamesListView#0");
        assertEquals("Yamada Taro vs Kim Jiseok", host.current().getTitle());
        host.step("back");

        host.step("tap pd");
        assertEquals("a5 b1", rows(host));
        assertEquals(Arrays.asList("dd:a", "dp:b"), view.LBs);
        host.step("tap pd");
        assertEquals("pd", board(host));
        host.step("tap dd");
        assertEquals("pddd", board(host));
        host.step("click Start");
        assertEquals("", board(host));
        host.step("click Next");
        assertEquals("pd", board(host));
        host.step("click End");
        assertEquals("pddd", board(host));
        host.step("click Prev");
        assertEquals("pd", board(host));
    }
}
