/*
 * Drives the start screen and the activities it opens through KifuStart step commands such as
 * click, type, tap, wait and back. Each screen is checked by its activity class and title, by list
 * counts and by texts found by name. The cases cover the player sections, name search, opening
 * thumbnails and their explorer, drawer settings, store links and feedback. Some cases write to
 * the game database or read the feedback store directly.
 */
package com.galtator.kifu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtator.kifu.Util.Sound;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KifuActivityTest {
    KifuStart host;

    @Before
    public void launch() throws Exception {
        host = new KifuStart().launch();
    }

    String text(String name) {
        return ((TextView) host.find(name)).getText().toString();
    }

    int count(String list) {
        return ((AdapterView<?>) host.find(list)).getCount();
    }

    /**
     * Joining class name and title lets one assertion check both which screen is on top and what
     * it shows.
     */
    String title() {
        return host.current().getClass().getSimpleName() + " " + host.current().getTitle();
    }

    /** Job 17: a loaded ad stand-in draws its grey band. */
    static void assertAdShown(View ad) {
        // The ad view draws into an offscreen bitmap, so it must already be laid out: createBitmap
        // refuses a zero width or height.
        Bitmap b = Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888);
        ad.draw(new Canvas(b));
        assertEquals(0xffcccccc, b.getPixel(1, 1));
    }

    /** Jobs 1 and 5: sections, a player's games, a row opens the viewer; an AlphaGo row; a name without games. */
    @Test
    public void playersOpenTheirGames() throws Exception {
        ListAdapter players = ((ListView) host.find("playerList")).getAdapter();
        List<Object> headers = new ArrayList<>();
        // Headers are taken to be the disabled rows, as SeparatedListAdapter reports them, so this
        // collects the section titles in order.
        for (int i = 0; i < players.getCount(); i++) if (!players.isEnabled(i)) headers.add(players.getItem(i));
        assertEquals(Arrays.asList("AlphaGo", "China", "Korea", "Japan"), headers);
        assertAdShown(host.find("adView_Kifu"));

        host.step("click Gu Li");
        assertEquals("GameListActivity Gu Li", title());
        assertEquals(1, count("gameList"));
        assertEquals("Gu Li VS Lee Sedol 2014-01-25 Sample Cup B+R",
                text("gamePlayer") + " " + text("gameDate") + " " + text("gameName") + " " + text("gameResult"));
        assertAdShown(host.find("adViewListView"));
        host.step("click gameList#0");
        assertEquals("MainActivity Gu Li vs Lee Sedol", title());
        // The first back leaves the viewer and the second the game list, so the next click starts
        // from the start screen.
        host.step("back");
        host.step("back");

        host.step("click AlphaGo vs. Ke Jie");
        assertEquals("GameListActivity AlphaGo vs. Ke Jie", title());
        assertEquals("Ke Jie VS AlphaGo", text("gamePlayer"));
        host.step("back");

        // A listed name with no games keeps the start screen up and shows the name in a toast.
        host.step("click Huang Longshi");
        assertEquals("KifuActivity Kifu", title());
        assertEquals("Huang Longshi", ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: player table, then PB/PW, then the toast. */
    @Test
    public void searchByName() throws Exception {
        // Only the player row holds this spelling; the games name him in English.
        host.step("type searchPlayer=李世石");
        assertEquals("GameListActivity 李世石", title());
        assertEquals(3, count("gameList"));
        host.step("back");
        // No player row: found through PW.
        host.step("type searchPlayer=Kim Jiseok");
        assertEquals("GameListActivity Kim Jiseok", title());
        assertEquals("Yamada Taro VS Kim Jiseok", text("gamePlayer"));
        host.step("back");
        host.step("type searchPlayer=Nobody");
        assertEquals("KifuActivity Kifu", title());
        assertEquals("Nobody Games Not Found!", ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: the 17 openings, groups under 5 left out, a thumbnail opens the explorer on its moves as its line. */
    @Test
    public void openingsOpenTheExplorer() throws Exception {
        host.step("click option2");
        Adapter openings = ((AdapterView<?>) host.find("playerList")).getAdapter();
        assertEquals(17, openings.getCount());
        assertEquals("Standard Chinese", openings.getItem(0));
        assertEquals("Iron Diagonal Komoku", openings.getItem(16));
        // Its one group is counted once: below 5, not shown.
        host.step("click Iron Komoku");
        assertEquals("FusekiesActivity Iron Komoku", title());
        assertEquals(0, count("fusekiList"));
        host.step("back");
        // Five games of another opening with dd as black's second stone are no Two Star.
        SQLiteDatabase games = SQLiteDatabase.openDatabase(KifuActivity.db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < 5; i++) games.execSQL("INSERT INTO goLibrary (step1, step2, step3) VALUES ('qq', 'dc', 'dd')");
        games.close();
        host.step("click Two Star");
        assertEquals("FusekiesActivity Two Star", title());
        assertEquals(1, count("fusekiList"));
        assertAdShown(host.find("adView_Fuseki"));
        host.step("click fusekiList#0");
        // board lists the explorer's moves as SGF points in play order, so this is the thumbnail's
        // three stones pd, dd, pp.
        assertEquals("pdddpp", KifuSearchActivityTest.board(host));
        // The thumbnail's line is the stored one: Next brings its last stone back, a tap extends it.
        host.step("click Prev");
        host.step("click Next");
        assertEquals("pdddpp", KifuSearchActivityTest.board(host));
        // The tap adds dp after the stored line, and Start then End replays the whole extended
        // line.
        host.step("tap dp");
        host.step("click Start");
        host.step("click End");
        assertEquals("pdddppdp", KifuSearchActivityTest.board(host));
    }

    /** Job 14: the switches and speed (1..20) are stored and read by the next viewer; hint off plays the reply. */
    @Test
    public void drawerSettingsReachTheViewer() throws Exception {
        host.step("click Gu Li");
        host.step("click gameList#0");
        assertTrue(Sound.playSound);
        host.step("tap pd");
        // The wait is long enough for a scheduled reply to appear, so the assertion below shows
        // that none was scheduled.
        host.step("wait 600");
        // Hint on: no reply is played.
        assertEquals("{B=[pd]}", String.valueOf(((MainActivity) host.current()).currentNode.properties));
        host.step("back");
        host.step("back");

        // Both switch rows answer to on_offSound: the plain click turns sound off and the #1 click
        // turns the hint off, as the stored values below show.
        host.step("click on_offSound");
        host.step("click on_offSound#1");
        // Rows built again, as on scrolling, keep the switches as set.
        ListView drawer = (ListView) host.find("left_drawer");
        drawer.getAdapter().getView(3, null, drawer);
        drawer.getAdapter().getView(4, null, drawer);
        // Speed_down at 1 stays at the lower bound, and 21 speed_up clicks stop at 20. These ends
        // keep Player's interval of 2000 / speed between 2000 and 100 ms.
        host.step("click speed_down");
        SharedPreferences settings = host.current().getSharedPreferences("settings", 0);
        assertEquals(1, settings.getInt("speed", 0));
        for (int i = 0; i < 21; i++) host.click("speed_up");
        assertEquals(20, settings.getInt("speed", 0));
        assertEquals("20", text("speed_text"));
        assertFalse(settings.getBoolean("playSound", true));
        assertFalse(settings.getBoolean("hint", true));

        host.step("click Gu Li");
        host.step("click gameList#0");
        MainActivity main = (MainActivity) host.current();
        // The new viewer reads the stored settings when it opens, so sound is off and the board is
        // in guess mode.
        assertFalse(Sound.playSound);
        assertTrue(main.josekiView.isGuessMove);
        host.step("tap pd");
        assertEquals("{B=[pd]}", String.valueOf(main.currentNode.properties));
        // With the hint off, white's reply dd follows the wait and becomes the current node.
        host.step("wait 600");
        assertEquals("{W=[dd]}", String.valueOf(main.currentNode.properties));
    }

    /** Job 14: Rate App and the three app rows hand their store page to another app. */
    @Test
    public void storePages() throws Exception {
        String[] rows = {"Rate App", "com.galtator.kifu", "Go Game", "com.example.gogame",
                "Tsumego", "com.example.weiqideathlife", "Joseki", "example.com.joseki"};
        for (int i = 0; i < rows.length; i += 2) {
            host.click(rows[i]);
            // getNextStartedActivity takes the intent off the queue, so each row's store intent is
            // checked on its own.
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + rows[i + 1], store.getDataString());
            host.settle();
        }
    }

    /** Job 15. */
    @Test
    public void feedbackIsSentUnlessBlank() throws Exception {
        // The feedback node is counted before and after each send, and a node not there yet counts
        // as zero entries.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT_ID.firebaseio.com/").child("KifuAndroidFeedback");
        int before = ref.getValue() == null ? 0 : ((Map<?, ?>) ref.getValue()).size();
        sendFeedback("  ");
        assertEquals(before, ref.getValue() == null ? 0 : ((Map<?, ?>) ref.getValue()).size());
        sendFeedback("Nice app");
        Map<?, ?> all = (Map<?, ?>) ref.getValue();
        assertEquals(before + 1, all.size());
        Map<?, ?> sent = (Map<?, ?>) all.values().toArray()[before];
        assertEquals("Nice app", sent.get("comment"));
        // The sent uniqueID must begin with the id kept in default preferences, so that id is
        // already set once feedback has gone out.
        String id = PreferenceManager.getDefaultSharedPreferences(host.current()).getString("uniqueID", "");
        assertFalse(id.isEmpty());
        assertTrue(sent.get("uniqueID").toString().startsWith(id));
    }

    void sendFeedback(String message) throws Exception {
        host.step("click Feedback");
        ((TextView) host.find("Your message")).setText(message);
        host.step("click Submit");
    }
}
