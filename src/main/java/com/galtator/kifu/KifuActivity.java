/*
 * Builds the main screen: a drawer of actions, a search box, and one list that a radio group
 * switches between player sections and opening names. onCreate opens the read-only game database
 * into the static db field, which both the player-tap handler and searchGoPlayer query. Each
 * matching row becomes a GameData. The list is stored in the static GameData.games, and
 * GameListActivity is started with the player's name as an extra. Opening taps start
 * FusekiesActivity with the chosen name under the fusekiName key. getOpenings must run before
 * openingAdapter is built, and db must be open before any list tap or search.
 */
package com.galtator.kifu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.FirebaseApp;
import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.Util.Feedback;
import com.galtator.kifu.Util.MinterstitialAd;
import com.galtator.kifu.Util.PlayerName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class KifuActivity extends BaseActivity {

    /**
     * Shared handle to the game database, set in onCreate and read by both query paths. Because it
     * is static it outlives a single activity instance, which is why onCreate closes an earlier
     * handle before opening a new one.
     */
    public static SQLiteDatabase db;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private ListView playerListView;
    private ArrayAdapter openingAdapter;
    private EditText searchPlayer;

    /**
     * Arrays of player keys per country. Each key looks up one entry in players.
     */
    private String[] KorenPlayers = PlayerName.KorenPlayers;
    private String[] JapanPlayers = PlayerName.JapanPlayers;
    private String[] ChinaPlayers = PlayerName.ChinaPlayers;
    /**
     * Maps a player key to a String[]: the entry at index weiqi is the shown display name, and the
     * last entry lists the names used in the game records.
     */
    private HashMap<String, String[]> players = PlayerName.players();

    private Context context;
    private String[] mDrawerTitles;
    private String[] openings;
    private RadioGroup group;
    private SeparatedListAdapter adapter;
    /**
     * Intent extra key used when starting FusekiesActivity. The key string is the same as the
     * field name.
     */
    public static String fusekiName = "fusekiName";

    /**
     * Runs once per instance. It wires the search box, drawer, action bar and radio group, opens
     * db, and fills both list adapters before the list's tap handler can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kifu);
        FirebaseApp.initializeApp(this);
        context = this;
        initAds(R.id.adView_Kifu);
        // Called for its side effect on the shared interstitial instance; the returned value is
        // not kept.
        MinterstitialAd.getInstance(context);
        // Fills openings before openingAdapter is built from it below and before any opening tap
        // reads openings[position].
        getOpenings();
        searchPlayer = findViewById(R.id.searchPlayer);
        searchPlayer.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the keyboard's search action starts a search. Returning false for other
                // actions leaves them to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchGoPlayer(searchPlayer.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        mDrawerTitles = new String[]{getString(R.string.search_kifu), getString(R.string.feedback), getString(R.string.rateApp)};
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new SettingListAdapter(this));

        // The toggle links the drawer to the action bar's home button. It is also fed from
        // onPostCreate, onConfigurationChanged and onOptionsItemSelected.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Run the selected action, close the drawer, then open the store page if one was chosen
                String appName = null;
                // Position 0 opens search and 1 sends feedback. Positions 2, 6, 7 and 8 set a
                // package name whose store page is opened after the switch. Any other position
                // only closes the drawer.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(context, KifuSearchActivity.class);
                        context.startActivity(intent);
                        break;
                    case 1:
                        Feedback.feedback(context);
                        break;
                    case 2:
                        appName = getPackageName();
                        break;
                    case 6:
                        appName = "com.example.gogame";
                        break;
                    case 7:
                        appName = "com.example.weiqideathlife";
                        break;
                    case 8:
                        appName = "example.com.joseki";
                        break;
                }

                mDrawerLayout.closeDrawer(mDrawerList);
                if (appName != null) {

                    // First tries the market scheme pinned to the store package. If no activity
                    // handles it, the web details URL is tried without a package. If that also
                    // fails, a toast is shown.
                    Uri uri = Uri.parse("market://details?id=" + appName);

                    Log.d("market:", uri.toString());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.setPackage("com.android.vending");

                    try{
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException ex) {
                        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appName);
                        goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException ex2) {
                            Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Uses the framework action bar when one exists, otherwise the support action bar, so the
        // home button can open the drawer.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        group = findViewById(R.id.buttongroup);
        // option1 is checked before the listener is attached, so segmentControlTap is not called
        // for the initial state. The list starts on the player adapter set further down.
        group.check(R.id.option1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                segmentControlTap(checkedId);
            }
        });
        try {
            String nativeLibDir = getNativeLibraryDirectory(this);
            // Runs ls on the library root and prints its listing to standard output. An
            // IOException is only printed. A null root makes the command "ls null".
            Process process = Runtime.getRuntime().exec("ls " + nativeLibDir);
            BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String output = "";
            while ((line = buf.readLine()) != null) output += (line + "\n");
            System.out.println(output);
            buf.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The game database is shipped as a native library file; try the known locations in turn
        String fiku_path;
        // A handle left by an earlier launch is closed before the new one replaces it.
        if (db != null) db.close();
        try {
            fiku_path = getNativeLibraryDirectory(this) + "/arm/";
            // The database ships as libfiku.so and is tried in the arm, arm64, fixed package path
            // and dataDir/lib locations, in that order. A null library root gives a path like
            // "null/arm/libfiku.so", so that open fails and the next location is tried. If every
            // attempt fails, db keeps its earlier, closed handle, or null on a first launch, and
            // the later queries then throw.
            db = SQLiteDatabase.openDatabase(fiku_path + "libfiku.so", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        } catch (Exception e) {
            try {
                fiku_path = getNativeLibraryDirectory(this) + "/arm64/";
                db = SQLiteDatabase.openDatabase(fiku_path + "libfiku.so", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            } catch (Exception e2) {
                try {
                    fiku_path = "/data/data/com.galtator.kifu/lib/";
                    db = SQLiteDatabase.openDatabase(fiku_path + "libfiku.so", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (Exception e3) {
                    try {
                        fiku_path = getApplicationInfo().dataDir + "/lib/";
                        db = SQLiteDatabase.openDatabase(fiku_path + "libfiku.so", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            }
        }

        // Positions in this adapter match openings[position], which the tap handler reads for an
        // opening.
        openingAdapter = new ArrayAdapter<String>(this, R.layout.list_item, openings);
        adapter = new SeparatedListAdapter(this);

        // weiqi comes from a string resource and picks both the section order and which entry of
        // each players array is shown. A non-numeric value makes parseInt throw
        // NumberFormatException here.
        int weiqi = Integer.parseInt(getString(R.string.weiqi));

        List<String[]> playerLists = new ArrayList<>();
        String[] sections;
        // Each branch puts AlphaGo first and changes only the order of the three country sections.
        // sections and playerLists are filled in step, so index i pairs a section title with its
        // key list.
        if (weiqi==2) {
            sections = new String[]{"AlphaGo", getString(R.string.Japan), getString(R.string.China), getString(R.string.Korea)};
            playerLists.add(PlayerName.AlphaGo);
            playerLists.add(JapanPlayers);
            playerLists.add(ChinaPlayers);
            playerLists.add(KorenPlayers);
        } else if (weiqi==3) {
            sections = new String[]{"AlphaGo", getString(R.string.Korea), getString(R.string.China), getString(R.string.Japan)};
            playerLists.add(PlayerName.AlphaGo);
            playerLists.add(KorenPlayers);
            playerLists.add(ChinaPlayers);
            playerLists.add(JapanPlayers);
        } else {
            sections = new String[]{"AlphaGo", getString(R.string.China), getString(R.string.Korea), getString(R.string.Japan)};
            playerLists.add(PlayerName.AlphaGo);
            playerLists.add(ChinaPlayers);
            playerLists.add(KorenPlayers);
            playerLists.add(JapanPlayers);
        }
        for (int i=0; i<sections.length; i++) {

            ArrayList<String> names = new ArrayList<String>();
            for (String s : playerLists.get(i)) {
                // A key missing from players gives null and a NullPointerException. An array with
                // no index weiqi throws an index error. In either case the key is printed and its
                // name skipped, so a section can hold fewer names than its key array.
                try {
                    names.add(players.get(s)[weiqi]);
                } catch (Exception e) {
                    System.out.println(s);
                }
            }
            ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.list_item, names);
            adapter.addSection(sections[i], sectionAdapter);
        }

        playerListView = findViewById(R.id.playerList);
        playerListView.setAdapter(adapter);
        playerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One listener serves both adapters. Comparing the current adapter tells a player
                // tap from an opening tap.
                if (playerListView.getAdapter() == adapter) {
                    String name_full = (String) adapter.getItem(position);
                    String query = null;
                    ArrayList<GameData> data = new ArrayList<>();
                    // AlphaGo entries are resolved by display name: the first map key whose array
                    // holds the name picks one of three fixed queries. Any other key, or no match
                    // (findKey stays empty), falls through to the self-play query.
                    if (name_full.contains("AlphaGo")) {
                        String findKey = "";
                        for (String key : PlayerName.players().keySet()) {
                            List<String> playerInfo = Arrays.asList(PlayerName.players().get(key));
                            if (playerInfo.contains(name_full)) {
                                findKey = key;
                                break;
                            }
                        }
                        if (findKey.equals("AlphaGo1")) {
                            query = "SELECT * FROM goLibrary where (PB ='AlphaGo' AND PW = 'Lee Sedol') OR (PW ='AlphaGo' AND PB = 'Lee Sedol') ORDER BY gameid";
                        }
                        else if (findKey.equals("AlphaGo2")) {
                            query = "SELECT * FROM  goLibrary  WHERE PB = 'Magist' OR PW = 'Magist' OR PW = 'Master' OR PB = 'Master' ORDER BY gameid";
                        }
                        else if (findKey.equals("AlphaGo3")) {
                            query = "SELECT * FROM goLibrary where (PB ='AlphaGo' AND PW = 'Ke Jie') OR (PW ='AlphaGo' AND PB = 'Ke Jie') ORDER BY gameid";
                        } else {
                            query = "SELECT * FROM goLibrary where PB ='AlphaGo' AND PW = 'AlphaGo' ORDER BY gameid";
                        }
                    } else {
                        // Uses the first array that holds the tapped name. HashMap iteration order
                        // is unspecified, so if two arrays share a display name, either one may
                        // win.
                        for (String[] playerArr : PlayerName.players().values()) {
                            List<String> playerInfo = Arrays.asList(playerArr);
                            if (playerInfo.contains(name_full)) {
                                // The last entry holds the comma-separated names used in the game records
                                String keyword = playerArr[playerArr.length - 1].replace("'", "''");
                                String whereString = " WHERE";
                                // Example: a last entry "A,B" builds WHERE PB = 'A' OR PW = 'A' OR
                                // PB = 'B' OR PW = 'B'. orString is empty for the first name, so
                                // there is no leading OR. Names are not trimmed, so a space after
                                // a comma stays in the compared value.
                                String[] names = keyword.split(",");
                                String orString = "";
                                for (String name : names) {
                                    whereString += orString + " PB = '" + name + "' OR PW = '" + name + "'";
                                    orString = " OR";
                                }

                                query = "SELECT * FROM goLibrary" + whereString + " ORDER by date DESC";
                                break;
                            }
                        }
                    }
                    // query stays null when no array holds the name. In that case nothing runs
                    // and the toast shows the name.
                    if (query != null) {
                        // Each row becomes one GameData built from the cursor's current position,
                        // and the cursor is closed after the loop.
                        Cursor cursor = db.rawQuery(query, null);
                        while (cursor.moveToNext()) {
                            GameData game = new GameData(cursor);
                            data.add(game);
                        }
                        cursor.close();
                    }
                    if (data.size() == 0) {
                        Toast.makeText(getApplicationContext(),
                                name_full, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // The game list travels through the static GameData.games, not the
                            // intent; the intent carries only the tapped name as the player extra.
                            GameData.games = data;
                            Intent intent = new Intent(context, GameListActivity.class);
                            intent.putExtra("player", name_full);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // For an opening tap, position indexes openings directly, matching
                    // openingAdapter's order.
                    String item = openings[position];
                    Intent intent = new Intent(context, FusekiesActivity.class);
                    intent.putExtra(fusekiName, item);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On API 9 and above, reads ApplicationInfo.nativeLibraryRootDir by reflection. If the field
     * can't be read, it prints the error and returns null, which callers then concatenate into
     * paths. Older API levels fall back to dataDir/lib or /data/data/<package>/lib.
     */
    public static String getNativeLibraryDirectory(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 9) {
            try {
                return (String) ApplicationInfo.class.getField("nativeLibraryRootDir").get(context.getApplicationInfo());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else if (sdkInt >= 4) {
            return context.getApplicationInfo().dataDir + "/lib";

        } else {
            return "/data/data/" + context.getPackageName() + "/lib";
        }
    }

    /**
     * Switches the shared list between the player sections, with the search box shown, and the
     * openings, with the search box hidden and cleared. Other ids leave the adapter unchanged. The
     * current adapter is then told to refresh.
     */
    private void segmentControlTap(int value) {
        switch (value) {
            case R.id.option1:
                searchPlayer.setVisibility(View.VISIBLE);
                playerListView.setAdapter(adapter);
                break;
            case R.id.option2:
                searchPlayer.setVisibility(View.GONE);
                searchPlayer.setText("");
                playerListView.setAdapter(openingAdapter);
                break;
        }
        ((BaseAdapter) playerListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Two-step lookup. First the player table is searched for a names value containing " keyword
     * |" with the keyword trimmed. For example, "Ko" becomes " Ko |", which matches text ending in
     * " Ko |" but not " Ko Ra |".
     */
    void searchGoPlayer(String keyword) {
        ArrayList<GameData> data = new ArrayList<>();
        String playerName = " " + keyword.trim() + " |";
        String query = "SELECT id,names FROM player where names like '%" + playerName.replace("'", "''") + "%'";
        String name;
        Cursor cursor = db.rawQuery(query, null);
        // Only the first matching row is used, and its column 0 (id) is what name holds. A hit
        // queries Bnames/Wnames by that id. A miss falls back to an exact PB/PW match on the
        // trimmed keyword, with quotes doubled.
        if (cursor.moveToNext()) {
            name = cursor.getString(0);
        } else {
            name = null;
        }
        cursor.close();
        if (name != null) {
            query = "SELECT * FROM goLibrary where Bnames ='" + name + "' or Wnames ='" + name + "' ORDER by date DESC";
        } else {
            String escapedKeyword = keyword.trim().replace("'", "''");
            query = "SELECT * FROM goLibrary where PB ='" + escapedKeyword + "' or PW ='" + escapedKeyword + "' ORDER by date DESC";
        }
        cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            GameData game = new GameData(cursor);
            data.add(game);
        }
        cursor.close();
        // An empty result shows a not-found toast. Otherwise the games pass through GameData.games
        // as in the tap handler, labelled with the untrimmed keyword.
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(),
                    keyword + " Games Not Found!", Toast.LENGTH_SHORT).show();
        } else {
            try {
                GameData.games = data;
                Intent intent = new Intent(context, GameListActivity.class);
                intent.putExtra("player", keyword);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Seventeen fixed slots filled from string resources. Their index order is the order shown in
     * the openings list.
     */
    private void getOpenings() {
        openings = new String[17];
        openings[0] = getString(R.string.Standard_Chinese);
        openings[1] = getString(R.string.High_Chinese);
        openings[2] = getString(R.string.Mini_Chinese_A);
        openings[3] = getString(R.string.Kobayashi_A);
        openings[4] = getString(R.string.F1_3_5);
        openings[5] = getString(R.string.Two_Star);
        openings[6] = getString(R.string.Three_Star);
        openings[7] = getString(R.string.Four_Star);
        openings[8] = getString(R.string.Diagonal_Star);
        openings[9] = getString(R.string.Star_Iron_A);
        openings[10] = getString(R.string.star_Ikken_A);
        openings[11] = getString(R.string.star_Ogeima_A);
        openings[12] = getString(R.string.Iron_Komoku_A);
        openings[13] = getString(R.string.Ikken_Komoku_A);
        openings[14] = getString(R.string.Ogeima_Komoko_A);
        openings[15] = getString(R.string.Iron_Diagonal_Star);
        openings[16] = getString(R.string.Iron_Diagonal_Komoku_A);
    }
}
