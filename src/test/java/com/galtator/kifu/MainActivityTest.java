/*
 * Tests the game viewer in two ways. One runs KifuStart steps from the launcher (click, type, tap,
 * menu, back, wait, view) as a user would. The other builds MainActivity straight from an SGF
 * string through load. Assertions read the current node's move, the comment text, the mark lists,
 * whether board points are empty, menu items, timed autoplay and the stone sound. The helpers move
 * and free turn viewer state into short strings and booleans, and prefs reaches the "settings"
 * values that autoplay and sound read.
 */
package com.galtator.kifu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtator.kifu.Board.JosekiView;
import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.Util.Sound;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game viewer (MainActivity) and its native SGF parser, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Clicking the player name and then the game row opens the sample game with variations, marks
     * and comments used by several tests.
     */
    static final String[] VARIATIONS = {"click Lee Sedol", "click Lee Sedol VS Lee Chang Ho"};
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh host and
     * an empty activity stack.
     */
    KifuStart host = new KifuStart();

    /**
     * Each host step settles, so the activity opened by the last click is current. A step list
     * that does not end in MainActivity fails the cast.
     */
    MainActivity open(String... steps) throws Exception {
        host.launch();
        for (String s : steps) host.step(s);
        return (MainActivity) host.current();
    }

    /** A game passed in the "game" extra, as GameListActivity passes a row. */
    static MainActivity load(String sgf) {
        // load does not go through launch, so it gives Robolectric the sound length itself, 150 ms
        // as the host does.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // One row with the columns GameData reads here; the SGF text goes in gameData.
        MatrixCursor c = new MatrixCursor(new String[]{"PB", "PW", "date", "gameData", "gameid"});
        c.addRow(new Object[]{"B", "W", "", sgf, "1"});
        c.moveToFirst();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("game", new GameData(c));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Runs the work the activity posted during setup before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The move of the current node, e.g. "W[cd]"; "" for a root. */
    static String move(MainActivity a) {
        // Property values are lists, so "B" + [pd] gives "B[pd]" by the list's toString.
        Object b = a.currentNode.properties.get("B"), w = a.currentNode.properties.get("W");
        return b != null ? "B" + b : w != null ? "W" + w : "";
    }

    /**
     * Tests use it as "point p is empty on the shown board", asking whether a black stone could be
     * put there.
     */
    static boolean free(MainActivity a, String p) {
        return a.josekiView.canPutStone(a.josekiView.sgfToStone("B", p));
    }

    /**
     * Mode 0 is MODE_PRIVATE; autoplay speed and playSound are written here.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    @Test
    public void viewerFollowsLinesVariationsCommentsAndMarks() throws Exception {
        MainActivity a = open(VARIATIONS);
        JosekiView v = a.josekiView;
        assertEquals("Lee Sedol vs Lee Chang Ho", a.getTitle().toString());
        // Four Next clicks from the root reach the fourth move, whose node carries triangle marks.
        for (int i = 0; i < 4; i++) host.step("click Next");
        assertEquals("W[dd]", move(a));
        assertEquals("step:4\nTriangles on the black stones.", a.comment.getText().toString());
        assertEquals("[pd, qp]", v.TRs.toString());
        host.step("click Next");
        host.step("click Next");
        // Marks of an earlier node do not carry over.
        assertEquals("[[dp, dd], [qp], [fq], null]", Arrays.asList(v.CRs, v.SQs, v.MAs, v.TRs).toString());
        // Fork> jumps forward to the next node that has alternatives, here the ninth move.
        host.step("click Fork>");
        assertEquals("B[nc]", move(a));
        assertEquals("step:9\nChoice\nThree ways for White: A, B or C.", a.comment.getText().toString());
        assertEquals("[ie:A, mg:B, cd:C]", v.LBs.toString());
        // The label text "B" on screen picks variation B, the child at mg.
        host.step("click B");
        assertEquals("W[mg]", move(a));
        assertEquals("step:10\nVariation B.", a.comment.getText().toString());
        host.step("click Prev");
        // After Prev returns to the fork, a tap on cd chooses the child played there, variation C.
        host.step("tap cd");
        assertEquals("W[cd]", move(a));
        // Fork< from a child goes back to the node it branches from.
        host.step("click Fork<");
        assertEquals("B[nc]", move(a));
        host.step("click Next");
        host.step("click Fork>");
        assertEquals("B[ke]", move(a));
        host.step("click Next");
        host.step("click Fork<");
        assertEquals("B[ke]", move(a));
        // Start returns to the root, where no stones are on the board, so pd is empty again.
        host.step("click Start");
        assertEquals("", move(a));
        assertTrue(free(a, "pd"));
    }

    @Test
    public void captureTakesStonesOff() throws Exception {
        // The type step sets the search text and fires the search action, and the click then opens
        // the found game.
        MainActivity a = open("type searchPlayer=Yamada Taro", "click Yamada Taro VS Kim Jiseok");
        // After 18 moves, stones stand on sa and sb; the 19th move, B[sc], takes them off, and
        // Prev puts them back.
        for (int i = 0; i < 18; i++) host.step("click Next");
        assertFalse(free(a, "sa") || free(a, "sb"));
        host.step("click Next");
        assertEquals("B[sc]", move(a));
        assertTrue(free(a, "sa") && free(a, "sb"));
        host.step("click Prev");
        assertFalse(free(a, "sa") || free(a, "sb"));
    }

    @Test
    public void parserBuildsTheTreeTheViewerWalks() {
        // Ids come out as 0 root, 1 B[aa], 2 W[bb], 3 B[cc], 4 W[dd].
        MainActivity a = load("(;SZ[9];B[aa](;W[bb];B[cc])(;W[dd]))");
        // Ids in file order; an alternative takes the parent of the main child and is listed in its otherVaris.
        SGFNode b = a.nodesMap.get("1"), w = a.nodesMap.get("2"), alt = a.nodesMap.get("4");
        assertEquals(5, a.nodesMap.size());
        assertEquals(1, a.nodesMap.get("0").nextStepID);
        assertEquals(2, b.nextStepID);
        assertEquals("[4]", w.otherVaris.toString());
        assertEquals(1, alt.parentID);
        assertTrue(alt.isLeaf && a.nodesMap.get("3").isLeaf && !b.isLeaf);
        // SZ[9] makes lines a..i: i is the ninth line and can take a stone, j lies outside the
        // board.
        assertTrue(free(a, "ia") && !free(a, "ja"));
        // From B[aa], tapping dd picks the alternative W[dd] over the main child W[bb].
        a.toNext(null);
        a.tapScreen("dd");
        assertSame(alt, a.currentNode);
        // Prev and two Next steps follow the main line again: W[bb], then B[cc].
        a.toPre(null);
        a.toNext(null);
        a.toNext(null);
        assertEquals("B[cc]", move(a));
        // A setup child leads to its move, whatever the order of its properties.
        a = load("(;SZ[9];B[aa](;W[bb])(;C[x]AW[cc];B[dd]))");
        a.toNext(null);
        a.tapScreen("dd");
        assertEquals("B[dd]", move(a));
    }

    @Test
    public void collectionGivesTheGameList() {
        // The root of the first game lists the roots of the other four games, ids 2..5, since the
        // first game uses ids 0 and 1.
        MainActivity a = load("(;EV[E];B[aa])(;GN[G])(;N[n]C[c])(;C[c])(;W[bb])");
        assertEquals("[2, 3, 4, 5]", a.nodesMap.get("0").otherVaris.toString());
        assertEquals(5, a.moreGames.size());
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) names.add(a.moreGamesListView.getItemAtPosition(i));
        // A game's name is taken from EV, GN or N, with C added in brackets, or from C alone; a
        // game with none of these is shown by its number.
        assertEquals("[E, G, n[c], c, Number:5]", names.toString());
    }

    @Test
    public void valuesAreUnescapedAndPointListsExpanded() {
        // The SGF text here holds \] as a literal ], \\ as one backslash, and a backslash before a
        // line break drops that break. AB[aa:bc] is a rectangle from column a to b and row a to c,
        // six points, with dd added after them. AddWhite is stored as AW.
        MainActivity a = load("(;N[aa:bb]C[a\\]b\\\\c\\\r\nd \"q\"]AB[aa:bc][dd]AddWhite[cc])");
        SGFNode root = a.nodesMap.get("0");
        assertEquals("[aa, ab, ac, ba, bb, bc, dd]", root.properties.get("AB").toString());
        assertEquals("[cc]", root.properties.get("AW").toString());
        assertEquals("step:8\naa:bb\na]b\\cd \"q\"", a.comment.getText().toString());
        // bc from the expanded AB list and cc from AW both hold stones.
        assertFalse(free(a, "bc") || free(a, "cc"));
    }

    @Test
    public void malformedTextShowsFileErrorAndBuildsNothing() {
        // An unclosed game, an unterminated value and an empty game each give a "File Error" toast
        // and leave no nodes, no game list and no current node.
        for (String bad : new String[]{"(;B[aa]", "(;C[x)", "()"}) {
            ShadowToast.reset();
            MainActivity a = load(bad);
            assertEquals(bad, "File Error", ShadowToast.getTextOfLatestToast());
            assertTrue(bad, a.nodesMap.isEmpty() && a.moreGames.isEmpty() && a.currentNode == null);
        }
    }

    @Test
    public void tryModePlaysOwnStonesAndRestores() throws Exception {
        MainActivity a = open(VARIATIONS);
        SGFNode root = a.currentNode;
        // The first action_try enters try mode, where taps play alternating stones of the user's
        // own.
        host.step("menu action_try");
        host.step("tap dd");
        host.step("tap pp");
        assertEquals("W[pp]", move(a));
        // A tap on the occupied dd adds nothing: the current move stays W[pp].
        host.step("tap dd");
        assertEquals("W[pp]", move(a));
        assertEquals(3, a.sgfNodes.size());
        host.step("click Prev");
        assertEquals("B[dd]", move(a));
        assertTrue(free(a, "pp"));
        host.step("click Prev");
        assertSame(root, a.currentNode);
        assertTrue(free(a, "dd"));
        host.step("tap dd");
        host.step("tap pp");
        // Fork< in try mode goes straight back to the root and lifts the try stones.
        host.step("click Fork<");
        assertSame(root, a.currentNode);
        assertTrue(free(a, "dd"));
        host.step("tap dd");
        host.step("tap qq");
        // The second action_try leaves try mode, returns to the root and clears the stones played.
        host.step("menu action_try");
        assertSame(root, a.currentNode);
        assertTrue(free(a, "dd") && free(a, "qq"));
        // The try stones leave no fork behind.
        host.step("click Fork>");
        assertEquals("B[nc]", move(a));
    }

    /** Lets the looper clock run to time t; the host's steps may move it on by a frame or two. */
    void at(long t) throws Exception {
        // The wait is relative, so it is the time left from the looper clock to t.
        host.step("wait " + (t - SystemClock.uptimeMillis()));
    }

    @Test
    public void autoplayStepsAtTheSpeedSetAndStops() throws Exception {
        MainActivity a = open(VARIATIONS);
        // At speed 4, the timings below put a step between 450 and 550 ms: no move at 450, B[pd]
        // at 550, W[dp] at 1050.
        prefs().edit().putInt("speed", 4).commit();
        long t = SystemClock.uptimeMillis();
        host.step("menu action_autoPlay");
        at(t + 450);
        assertEquals("", move(a));
        at(t + 550);
        assertEquals("B[pd]", move(a));
        at(t + 1050);
        assertEquals("W[dp]", move(a));
        // The same menu item stops play: five seconds later the move is unchanged.
        host.step("menu action_autoPlay");
        host.step("wait 5000");
        assertEquals("W[dp]", move(a));
        // At speed 10 the step comes between 150 and 250 ms. Within 20 s the game reaches its last
        // move, W[rk], where play stops and the icon goes back to autoplay.
        prefs().edit().putInt("speed", 10).commit();
        t = SystemClock.uptimeMillis();
        host.step("menu action_autoPlay");
        at(t + 150);
        assertEquals("W[dp]", move(a));
        at(t + 250);
        assertEquals("B[qp]", move(a));
        host.step("wait 20000");
        assertEquals("W[rk]", move(a));
        assertFalse(a.isPlaying);
        assertEquals(R.drawable.autoplay, shadowOf(a.menu.findItem(R.id.action_autoPlay).getIcon()).getCreatedFromResId());
    }

    @Test
    public void numbersMenuTogglesMoveNumbers() throws Exception {
        MainActivity a = open(VARIATIONS);
        // Each action_number toggles drawStep on the board view.
        host.step("menu action_number");
        assertTrue(a.josekiView.drawStep);
        host.step("menu action_number");
        assertFalse(a.josekiView.drawStep);
    }

    @Test
    public void infoButtonShowsTheNineRootFields() throws Exception {
        open(VARIATIONS);
        // Rows are built through the adapter rather than read from the list's children, so rows
        // off the screen are included.
        host.step("click Info");
        ListView list = (ListView) host.find("gameInfoListView");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.gameInfoItemName)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.gameInfoItemValue)).getText()).append(';');
        }
        assertEquals("Black=Lee Sedol;White=Lee Chang Ho;Handicap=0;Komi=6.5;Result=B+R;Event=Sample Title Match;"
                + "Place=Seoul;Rules=Korean;Date=2008-07-15;", s.toString());
    }

    @Test
    public void moreGamesListOpensTheChosenGame() throws Exception {
        // The chosen game comes from a file with two games, so the more-games item is shown.
        MainActivity a = open("type searchPlayer=Cho Chikun", "click Cho Chikun VS Kobayashi Koichi");
        assertTrue(a.menu.findItem(R.id.action_moreGame).isVisible());
        host.step("click Next");
        host.step("menu action_moreGame");
        assertEquals(2, ((ListView) host.find("moreGamesListView")).getCount());
        // "#1" is the second row, clicked through the list's item click; the viewer opens that
        // game at its root.
        host.step("click moreGamesListView#1");
        assertEquals("", move(a));
        assertEquals("Kobayashi Koichi", a.currentNode.gameInfo.blackPlayer);
        host.step("click Next");
        assertEquals("B[pd]", move(a));
        // A file with a single game hides the item.
        assertFalse(load("(;B[aa])").menu.findItem(R.id.action_moreGame).isVisible());
    }

    @Test
    public void commentTapHidesAndShowsAdAndPanel() throws Exception {
        MainActivity a = open(VARIATIONS);
        // The tap lands in the middle of the comment view; each tap toggles the ad and the buttons
        // panel together.
        host.step("tap sgfComment");
        assertEquals(View.GONE, a.adView.getVisibility());
        assertEquals(View.GONE, a.buttonsPanel.getVisibility());
        host.step("tap sgfComment");
        assertEquals(View.VISIBLE, a.adView.getVisibility());
        assertEquals(View.VISIBLE, a.buttonsPanel.getVisibility());
    }

    @Test
    public void webLinkShowsTheDownloadedGames() throws Exception {
        // Port 0 lets the system pick a free port; the handler serves a collection of two games.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] sgf = "(;GN[One];B[aa])(;GN[Two];W[bb])".getBytes();
        server.createContext("/x.sgf", e -> {
            e.sendResponseHeaders(200, sgf.length);
            e.getResponseBody().write(sgf);
            e.close();
        });
        server.start();
        try {
            host.launch();
            // The host resolves the http view intent to this app's activity and waits for new
            // non-daemon threads. The download therefore finishes before the finally block stops
            // the server.
            host.step("view http://127.0.0.1:" + server.getAddress().getPort() + "/x.sgf");
        } finally {
            server.stop(0);
        }
        MainActivity a = (MainActivity) host.current();
        assertEquals(2, a.moreGames.size());
        assertTrue(a.menu.findItem(R.id.action_moreGame).isVisible());
        host.step("click Next");
        assertEquals("B[aa]", move(a));
    }

    @Test
    public void stoneSoundFollowsTheSoundSetting() throws Exception {
        MainActivity a = open(VARIATIONS);
        List<DataSource> played = new ArrayList<>();
        // Asset file descriptors are turned into their offset, so a played sound can be matched
        // against the offset of putStone.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            played.add(s);
            // A length of 10 s keeps the player running when isPlaying is checked.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        host.step("click Next");
        long offset = a.getAssets().openFd("putStone.mp3").getStartOffset();
        assertEquals(Arrays.asList(DataSource.toDataSource("" + offset)), played);
        // Sound keeps its player in a static field named mp, read here by reflection.
        Field mp = Sound.class.getDeclaredField("mp");
        mp.setAccessible(true);
        assertTrue(((MediaPlayer) mp.get(null)).isPlaying());
        // After back and with playSound off, opening the game again and clicking Next adds no
        // sound, so played stays at one.
        host.step("back");
        prefs().edit().putBoolean("playSound", false).commit();
        host.step(VARIATIONS[1]);
        host.step("click Next");
        assertEquals(1, played.size());
    }
}
