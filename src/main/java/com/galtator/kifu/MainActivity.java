/*
 * Shows a Go game record in SGF form and lets the user step through it, explore its variations and
 * try moves of their own. SGF bytes come from a serialized GameData extra, or from a network URL
 * fetched in a background task, and are handed to the native loadSGF. buildNode collects nodes
 * into tempNodesMap, which must be created just before loadSGF is called. messageMe then swaps
 * that map into nodesMap and lists the game roots in moreGames. The navigation methods edit the
 * shared path sgfNodes and currentNode, then call putSgfStones, which replays the whole path onto
 * the board and refreshes the comment, the candidate moves and the label buttons.
 */
package com.galtator.kifu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.galtator.kifu.Board.JosekiView;
import com.galtator.kifu.Board.Stone;
import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.SGF.SGFInfo;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.SGF.SGFRootInfo;
import com.galtator.kifu.Util.MinterstitialAd;
import com.galtator.kifu.Util.Sound;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class MainActivity extends BaseActivity implements JosekiView.JoseKiTouchListener, View.OnClickListener{
    /**
     * Implemented in native-lib, which the static block loads; onCreate treats a returned "error"
     * string from loadSGF as a failed load.
     */
    public native String stringFromJNI();
    public native String loadSGF(byte[] bytes, int len);
    /**
     * Called by messageMe before the freshly built map replaces nodesMap.
     */
    public native void freeSgf();
    /**
     * Every node of the loaded record, keyed by the decimal string of its nodeID; buildNode hands
     * out IDs equal to the map size, so keys run 0 to size-1 and any node whose ID is at or above
     * the size is a try node that was never stored here.
     */
    HashMap<String, SGFNode> nodesMap = new HashMap<>();
    /**
     * Filled during a load; it replaces nodesMap only when non-empty, so an empty load keeps the
     * record already shown.
     */
    HashMap<String, SGFNode> tempNodesMap;

    AdView adView;

    JosekiView josekiView;
    ViewGroup buttonsPanel;

    /**
     * Node whose position is on screen; null before anything is loaded, or after try stones placed
     * on an empty board are stepped back past.
     */
    SGFNode currentNode;
    TextView comment;
    /**
     * Path from a game root down to currentNode, in order; putSgfStones replays it from its first
     * element, so its last element must stay currentNode.
     */
    ArrayList<SGFNode> sgfNodes = new ArrayList<>();

    Menu menu;

    /**
     * Request code for a file-picking activity result.
     */
    public static int ACTIVITY_CHOOSE_FILE = 1001;
    /**
     * True while the Player steps through the record; the menu icon and the label buttons depend
     * on it.
     */
    boolean isPlaying;
    /**
     * True in try mode, where board taps add new nodes instead of following the record.
     */
    boolean isTrying;
    /**
     * Game-information popup; rebuilt each time setupPopView runs.
     */
    PopupWindow popup = null;
    View popView;

    /**
     * Root node of each game in the loaded collection: index 0 is node "0", followed by the roots
     * listed in its otherVaris.
     */
    ArrayList<SGFNode> moreGames = new ArrayList<>();
    /**
     * Index into moreGames of the game that toStart restarts.
     */
    int gameNumber;

    View moreGameView;
    ListView moreGamesListView;
    PopupWindow moreGamePopup;
    Player player = null;
    String WebFileUrl = "";
    /**
     * Charset used by buildNode to decode node text; when null the platform default is used.
     */
    Charset charset = null;

    static {
        // Runs once when the class loads, so the native methods above are bound before onCreate
        // can call loadSGF.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so changes made in a settings screen apply on return; with hint
        // on, guess mode is off, and the reverse.
        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Sound.playSound = sharedPref.getBoolean("playSound", true);
        josekiView.isGuessMove = !sharedPref.getBoolean("hint", true);
    }

    @Override
    public void onBackPressed() {
        // The info popup is closed first, and the normal back handling still runs afterwards.
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player may still be scheduling moves, so it is stopped when the activity goes away.
        if(isPlaying){
            isPlaying = false;
            player.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MinterstitialAd.getInstance(this).showInterstitialAd();

        comment = findViewById(R.id.sgfComment);
        comment.setMovementMethod(new ScrollingMovementMethod());
        // A single tap on the comment text toggles the ad and button panel through showComment.
        comment.setOnTouchListener(new InputListener(this));
        josekiView = findViewById(R.id.sgfView);
        buttonsPanel = findViewById(R.id.controlPanel);

        // Taps on the board come back to this activity through tapScreen.
        josekiView.joseKiTouchListener = this;

        adView = findViewById(R.id.adViewMain);

        // Created before any load, because messageMe may need to stop it.
        player = new Player(this);
        Intent data = getIntent();
        String action = data.getAction();
        // A network URL from a view, edit or pick intent is stored and fetched in the background.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_PICK.equals(action)) {
            Uri fileUri = data.getData();
            // URLUtil.isNetworkUrl accepts only http and https URLs; any other URI leaves the
            // board empty.
            if (fileUri != null && URLUtil.isNetworkUrl(fileUri.toString())) {
                WebFileUrl = fileUri.toString();
                download(WebFileUrl);
            }
        }else {
            // A game passed in by another screen is loaded synchronously here, with the title
            // built from its player names.
            final GameData game = (GameData) getIntent().getSerializableExtra("game");
            if(game != null){
                if(game.gameData != null) {
                    setTitle(game.PB + " vs " + game.PW);
                    // The map must exist before loadSGF runs, since node collection writes into
                    // it.
                    tempNodesMap = new HashMap<>();
                    byte[] bytes = game.gameData.getBytes();
                    String error = loadSGF(bytes, bytes.length);
                    if (error.equals("error")) {
                        showToast("File Error");
                    }
                }
            }
        }
        initAds(R.id.adViewMain);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save the menu for late use
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Icons mirror the current state; invalidateOptionsMenu makes the system call this again
        // after each toggle.
        MenuItem item = menu.findItem(R.id.action_try);
        if(item != null) {
            if(!isTrying) item.setIcon(R.drawable.finger);
            else item.setIcon(R.drawable.five);
        }
        item = menu.findItem(R.id.action_autoPlay);
        if(item != null) {
            if (!isPlaying) item.setIcon(R.drawable.autoplay);
            else item.setIcon(R.drawable.pause);
        }
        item = menu.findItem(R.id.action_number);
        if(item != null) {
            if (josekiView.drawStep) item.setIcon(R.drawable.white_menu);
            else item.setIcon(R.drawable.number8);
        }
        item = menu.findItem(R.id.action_moreGame);
        if(item != null){
            // The game list is offered only when the collection holds more than one game.
            if(moreGames.size() > 1){
                item.setVisible(true);
            }else{
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Set up your other menu click actions here
            case R.id.action_autoPlay:
                // Starting auto-play leaves try mode first and discards the try stones; if try
                // mode is on with no current node, the request is refused and the flag is put back
                // to false.
                isPlaying = !isPlaying;
                if(isPlaying) {
                    if(isTrying) {
                        if(currentNode == null) {
                            isPlaying = false;
                            break;
                        }
                        isTrying = false;
                        removeAllTryStones();
                    }
                    player.start();
                }
                else player.stop();
                invalidateOptionsMenu();
                break;
            case R.id.action_try:
                // Toggling try mode always stops auto-play; leaving it unlinks the try nodes and
                // redraws the position from the record.
                isTrying= !isTrying;
                if(isPlaying) {
                    isPlaying = false;
                    player.stop();
                }
                invalidateOptionsMenu();
                if(!isTrying && currentNode != null){
                    removeAllTryStones();
                    putSgfStones();
                }
                break;
            case R.id.action_number:
                showNumber();
                break;
            case R.id.action_moreGame:
                showMoreGameView();
                break;
        }
        // Falls through to the default handling once the state change above is done.
        return super.onOptionsItemSelected(item);
    }

    private void showNumber(){
        // Toggles move numbers on the board, swaps the menu icon to match and redraws.
        josekiView.drawStep = !josekiView.drawStep;
        MenuItem item = menu.findItem(R.id.action_number);
        if(item != null) {
            if (josekiView.drawStep) item.setIcon(R.drawable.white_menu);
            else item.setIcon(R.drawable.number8);
        }
        josekiView.invalidate();
    }
    private void showToast(final String message) {
        // Posted to the UI thread so it can be called from the download's background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the whole text of a content URI; lines are joined without separators, so line breaks
     * are lost, and null is returned when the resolver gives no stream.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        InputStream inputStream =
                getContentResolver().openInputStream(uri);
        if(inputStream != null) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
            reader.close();
            return stringBuilder.toString();
        }
        return null;
    }


    private void setupMoreGameView(){
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenH = dm.heightPixels;
        int screenW = dm.widthPixels;
        // Used only if the theme does not resolve actionBarSize.
        int actionBarH = 50;
        TypedValue tv = new TypedValue();
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarH = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());

        moreGameView = LayoutInflater.from(this).inflate(R.layout.moregames, null);
        // The list fills 80% of the screen width and the height below the action bar; for example
        // 1080 by 1920 with a 168 px bar gives an 864 by 1752 popup.
        moreGamePopup = new PopupWindow(moreGameView, (int)(screenW * 0.8), screenH - actionBarH, true);
        moreGamePopup.setFocusable(true);
        Button moreGamesCancelBtn = moreGameView.findViewById(R.id.moreGamesCancelBtn);
        moreGamesCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreGamePopup.dismiss();
            }
        });
        moreGamesListView = moreGameView.findViewById(R.id.moreGamesListView);
        ArrayList<String> names = new ArrayList<String>();
        // One-based counter used for the fallback label, so the third untitled game reads
        // "Number:3".
        int i = 0;
        for (SGFNode item: moreGames) {
            i++;
            SGFInfo info = item.gameInfo;
            String name = "";
            // Label precedence: event name, then game name, then the N property with the C
            // property in brackets, then C alone, then the numbered fallback.
            if(info.eventName == null || info.eventName.equals("")) {
                if(info.gameName == null || info.gameName.equals("")) {
                    // Property values are lists of strings and only the first entry is used.
                    if (item.properties.get("N") != null && !((ArrayList<String>) item.properties.get("N")).get(0).equals("")) {
                        name = ((ArrayList<String>) item.properties.get("N")).get(0);
                        if(item.properties.get("C") != null && !((ArrayList<String>) item.properties.get("C")).get(0).equals("")) {
                            name += "[" + ((ArrayList<String>) item.properties.get("C")).get(0) + "]";
                        }
                    } else {
                        if (item.properties.get("C") != null && !((ArrayList<String>) item.properties.get("C")).get(0).equals("")) {
                            name = ((ArrayList<String>) item.properties.get("C")).get(0);
                        } else {
                            name = "Number:" + i;
                        }
                    }
                }else{
                    name = info.gameName;
                }
            }else{
                name = info.eventName;
            }
            names.add(name);
        }
        ArrayAdapter<String> namesAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        moreGamesListView.setAdapter(namesAdapter);
        moreGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows follow moreGames order, so the row index is the game index; toStart then
                // shows that game's root.
                gameNumber = i;
                toStart(null);
            }
        });

        Drawable background = ContextCompat.getDrawable(this, R.drawable.cover_border_background);
        moreGamePopup.setBackgroundDrawable(background);
    }
    private void showMoreGameView(){

        try {
            // Anchored to the first child of the content view; an exception, for example when the
            // popup has not been built yet, is only printed.
            ViewGroup root = findViewById(android.R.id.content);
            root = (ViewGroup) root.getChildAt(0);
            moreGamePopup.showAtLocation(root, Gravity.CENTER, 0,0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPopView(){
        // With no games loaded there is no info to show, so no popup is created.
        if(moreGames.size() <= 0) return;
        SGFNode node = moreGames.get(gameNumber);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Not focusable and closed by outside touches; a touch on its content also dismisses it,
        // and returning false lets that touch go on to the list.
        popup = new PopupWindow(this);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        popView = inflater.inflate(R.layout.gameinfo, null);

        ListView listView = popView.findViewById(R.id.gameInfoListView);
        GameInfoItemAdapter adapter = new GameInfoItemAdapter(this, R.layout.gameinfo_item, node.gameInfo);

        listView.setAdapter(adapter);
        popView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });

        popup.setContentView(popView);

        Drawable background = ContextCompat.getDrawable(this, R.drawable.cover_border_background);
        popup.setBackgroundDrawable(background);

        showPopView();
    }

    private void showPopView(){

        try {
            ViewGroup root = findViewById(android.R.id.content);
            root = (ViewGroup) root.getChildAt(0);
            popup.showAtLocation(root, Gravity.CENTER, 0,0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the ad and control panel to give the comment more room, or restores them; when
     * restoring, the comment is scrolled back to its top.
     */
    public void showComment(View v){
        if(adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.GONE);
            buttonsPanel.setVisibility(View.GONE);
        }
        else {
            adView.setVisibility(View.VISIBLE);
            buttonsPanel.setVisibility(View.VISIBLE);
            comment.scrollTo(0,0);
        }
    }

    /**
     * Installs a finished load: it frees the native parse, swaps tempNodesMap into nodesMap, sizes
     * the board from the root, lists the games and restarts at game 0. An empty tempNodesMap
     * leaves the previous record in place.
     */
    public void messageMe(String msg) {
        freeSgf();
        if(tempNodesMap.size() > 0){
            moreGames.clear();
            nodesMap = tempNodesMap;
            SGFNode node = nodesMap.get("0");
            node.parseNode();
            node.gameInfo = new SGFInfo(node.properties, "sgf");
            node.rootInfo = new SGFRootInfo(node.properties, "sgf");
            // Defaults to 19 unless the root's size is given; a non-numeric size makes parseInt
            // throw NumberFormatException.
            int boardSize = 19;
            if(node.rootInfo.sgfSize != null){
                boardSize = Integer.parseInt(node.rootInfo.sgfSize);
            }
            josekiView.setBoardSize(boardSize,1,boardSize);
            josekiView.clearBoard();
            moreGames.add(node);
            // A sibling of node "0" is another root, since buildNode gives it parent -1, so the
            // root's otherVaris name the other games of the collection.
            if(node.otherVaris != null){
                for(String idStr:node.otherVaris){
                    node = nodesMap.get(idStr);
                    if(node != null){
                        node.parseNode();
                        node.gameInfo = new SGFInfo(node.properties, "sgf");
                        moreGames.add(node);
                    }
                }
            }
            gameNumber = 0;

            // View changes run on the UI thread because this method may be reached from a
            // background thread; the last step, toStart, shows game 0.
            runOnUiThread(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                    comment.setText("");
                    isTrying = false;
                    if (isPlaying) {
                        isPlaying = false;
                        player.stop();
                    }
                    invalidateOptionsMenu();
                    toStart(null);
                }
            });
            setupMoreGameView();
        }
        System.out.println(msg);
    }
    /**
     * Decodes one node's text and links it into tempNodesMap, returning the new ID. For example, a
     * first call gets ID 0 with parent -1; buildNode(0, false, false, b) then makes node 1 with
     * parent 0 and sets node 0's nextStepID to 1; and buildNode(1, false, true, b) makes node 2
     * with parent 0, listed in node 1's otherVaris.
     */
    public int buildNode(int nodeID, boolean isLeaf, boolean isOtherVari, byte[] b){
        String str;
        try {
            if(charset != null) {
                str = new String(b, charset.name());
            }else {
                str = new String(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        SGFNode node = new SGFNode();
        // IDs come from the map size, so they are sequential and match the map keys.
        node.nodeID = tempNodesMap.size();
        node.isLeaf = isLeaf;
        node.str = str;
        SGFNode lastNode = tempNodesMap.get(""+nodeID);
        // An unknown nodeID gets a throwaway placeholder with ID -1 that is never stored, so the
        // new node becomes a root with parent -1.
        if(lastNode == null) {
            lastNode = new SGFNode();
            lastNode.nodeID = -1;
        }
        // A variation is recorded on the branch's first node, not on the parent, which is why
        // readers look for alternatives in the otherVaris of the node that nextStepID points to.
        if(isOtherVari){
            node.parentID = lastNode.parentID;
            if(lastNode.otherVaris == null){
                lastNode.otherVaris = new ArrayList<>();
            }
            lastNode.otherVaris.add(""+node.nodeID);
        }else{
            node.parentID = lastNode.nodeID;
            lastNode.nextStepID = node.nodeID;
        }
        tempNodesMap.put(""+node.nodeID, node);
        return node.nodeID;
    }

    /**
     * Restarts the selected game at its root with a one-node path; with no games it empties the
     * board.
     */
    public void toStart(View v){
        // Try stones are unlinked from the loaded tree before the game restarts.
        if(isTrying && currentNode != null) removeAllTryStones();
        // Try nodes are unlinked before the path is reset, so they do not stay hanging off the
        // record.
        if(moreGames.size() > 0) {
            currentNode = moreGames.get(gameNumber);
            if (currentNode != null) {
                sgfNodes.clear();
                sgfNodes.add(currentNode);
                putSgfStones();
            }
        }else{
            currentNode = null;
            sgfNodes.clear();
            josekiView.clearBoard();
            josekiView.freshBoard();
        }
    }
    /**
     * Steps currentNode back along sgfNodes past every node missing from nodesMap, then unlinks
     * the first try node from the loaded node it hung off; the caller must ensure currentNode is
     * not null and must reset isTrying and redraw itself.
     */
    void removeAllTryStones(){
        SGFNode poppedNode = null;
        SGFNode loadedNode;
        // Loops only while the current node is a try node; if the path runs out, currentNode
        // becomes null and nothing needs unlinking.
        while((((loadedNode = nodesMap.get(""+currentNode.nodeID)) == null)) && sgfNodes.size() > 0){
            poppedNode = sgfNodes.get(sgfNodes.size() - 1);
            sgfNodes.remove(sgfNodes.size() - 1);
            if(sgfNodes.size() > 0) currentNode = sgfNodes.get(sgfNodes.size() - 1);
            else {
                currentNode = null;
                break;
            }
        }
        // poppedNode is the try node nearest the record; if it was the only child of a leaf, the
        // leaf flag is restored, otherwise its ID is taken out of the main child's otherVaris.
        if(currentNode != null && poppedNode != null){
            if(currentNode.nextStepID == poppedNode.nodeID){
                currentNode.isLeaf = true;
            }else {
                loadedNode = nodesMap.get("" + currentNode.nextStepID);
                if(loadedNode != null)
                    loadedNode.otherVaris.remove("" + poppedNode.nodeID);
            }
        }
    }
    /**
     * Jumps back to the node just before the previous fork. In try mode it instead drops all try
     * stones and shows the record position.
     */
    public void preFork(View v){
        if(currentNode == null) return;
        if(isTrying){
            removeAllTryStones();
            putSgfStones();
            return;
        }
        if(currentNode.parentID == -1) return;

        // The current node is the first child at a fork, so one step back already reaches the
        // fork.
        if(currentNode.otherVaris.size() == 0){
            // Pops the path until the node whose main child has siblings; reaching the root
            // without one restarts the game.
            while(currentNode.parentID != -1){
                sgfNodes.remove(sgfNodes.size() - 1);
                currentNode = sgfNodes.get(sgfNodes.size() - 1);
                SGFNode childNode = nodesMap.get("" + currentNode.nextStepID);
                if(childNode != null) {
                    if(childNode.otherVaris.size() != 0) {
                        putSgfStones();
                        return;
                    }
                }
            }
            toStart(v);
        }else{
            toPre(v);
        }
    }

    /**
     * Moves forward along main children until the next node starts a fork or a leaf is reached;
     * the fork node itself is not entered, so its choices appear as candidate moves. Disabled in
     * try mode.
     */
    public void nextFork(View v){
        if(currentNode == null || currentNode.isLeaf || isTrying) return;
        SGFNode node;
        do {
            node = nodesMap.get("" + currentNode.nextStepID);
            if (node == null) break;
            if (node.otherVaris.size() != 0) break;
            sgfNodes.add(node);
            currentNode = node;
        }while (!node.isLeaf);
        putSgfStones();
    }

    /**
     * Steps back one node, unlinking a try node that is left behind.
     */
    public void toPre(View v){
        if((currentNode == null || currentNode.parentID == -1 || sgfNodes.size() == 0)){
            // In try mode at a root or an empty path, the board is cleared and currentNode set to
            // null.
            if(isTrying && currentNode != null) {
                currentNode = null;
                sgfNodes.clear();
                josekiView.clearBoard();
                josekiView.freshBoard();
            }
            return;
        }
        SGFNode poppedNode = sgfNodes.get(sgfNodes.size() - 1);
        sgfNodes.remove(sgfNodes.size() - 1);
        currentNode = sgfNodes.get(sgfNodes.size() - 1);
        SGFNode loadedNode;
        // The popped node is the first try node after a loaded one, identified by IDs at or above
        // nodesMap's size, and is unlinked as in removeAllTryStones.
        if(poppedNode.nodeID >= nodesMap.size() && currentNode.nodeID < nodesMap.size()){
            if(currentNode.nextStepID == poppedNode.nodeID){
                currentNode.isLeaf = true;
            }else {
                loadedNode = nodesMap.get("" + currentNode.nextStepID);
                if(loadedNode != null)
                    loadedNode.otherVaris.remove("" + poppedNode.nodeID);
            }
        }
        putSgfStones();
    }
    /**
     * Follows the main child one step; disabled in try mode.
     */
    public void toNext(View v){

        if(currentNode == null || isTrying) return;
        // Reaching a leaf while auto-play is on stops the player and refreshes the menu icon.
        if(currentNode.isLeaf) {
            if(isPlaying){
                player.stop();
                isPlaying = false;
                invalidateOptionsMenu();
            }
            return;
        }

        SGFNode node = nodesMap.get("" + currentNode.nextStepID);
        if(node != null) {
            currentNode = node;
            sgfNodes.add(node);
            putSgfStones();
        }
    }
    /**
     * Opens the game-information popup for the selected game.
     */
    public void pass(View v){
        setupPopView();
    }

    /**
     * Redraws from scratch: it lists the candidate next moves from the current node's children,
     * takes markers from the current node, then replays every node in sgfNodes. It also sets the
     * comment text, the step count and the label buttons.
     */
    void putSgfStones(){
        josekiView.clearBoard();
        // Marker lists are cleared first, so markers from the previous node never linger.
        josekiView.MAs = null;
        josekiView.TRs = null;
        josekiView.CRs = null;
        josekiView.SQs = null;
        josekiView.LBs = null;

        int nextColor = 0;
        if(currentNode == null) {
            josekiView.freshBoard();
            return;
        }
        if(!currentNode.isLeaf) {
            ArrayList<SGFNode> childNodes = new ArrayList<>();
            ArrayList<Map<String, String>> others = new ArrayList<>();
            SGFNode node = nodesMap.get("" + currentNode.nextStepID);
            if (node != null) {
                node.parseNode();
                childNodes.add(node);
                // The main child's otherVaris hold its sibling branches; together they are every
                // way the record continues from here.
                for (String i : node.otherVaris) {
                    SGFNode n = nodesMap.get(i);
                    if (n != null) {
                        n.parseNode();
                        childNodes.add(n);
                    }
                }
            }

            // Each child adds its first B or W move to others; nextColor ends up as the color of
            // the last child examined.
            for (SGFNode childNode : childNodes) {
                boolean isStone = false;
                for (Map.Entry<String, Object> entry : childNode.properties.entrySet()) {
                    if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                        if (entry.getKey().equals("B")) nextColor = 1;
                        else nextColor = 2;
                        isStone = true;
                        Map<String, String> nextMove = new HashMap<>();
                        nextMove.put(entry.getKey(), (String) ((ArrayList) entry.getValue()).get(0));
                        others.add(nextMove);
                        break;
                    }
                }
                if (!isStone) {
                    // A setup node (AB/AW/AE) leads to the move in its next node
                    for (Map.Entry<String, Object> entry : childNode.properties.entrySet()) {
                        if (entry.getKey().equals("AB") || entry.getKey().equals("AW") || entry.getKey().equals("AE")) {
                            // The setup child's next node is parsed here so its move can be listed
                            // as a candidate.
                            if (!childNode.isLeaf) {
                                node = nodesMap.get("" + childNode.nextStepID);
                                if (node != null) {
                                    node.parseNode();
                                    for (Map.Entry<String, Object> entry1 : node.properties.entrySet()) {
                                        if (entry1.getKey().equals("B") || entry1.getKey().equals("W")) {
                                            if (entry1.getKey().equals("B")) nextColor = 1;
                                            else nextColor = 2;
                                            Map<String, String> nextMove = new HashMap<>();
                                            nextMove.put(entry1.getKey(), (String) ((ArrayList) entry1.getValue()).get(0));
                                            others.add(nextMove);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            josekiView.others = others;
        }else josekiView.others = null;
        // When no candidate move was found, the color left by earlier moves is kept.
        if(nextColor != 0)  josekiView.setNextColor(nextColor);

        currentNode.parseNode();

        for(Map.Entry<String, Object> entry:currentNode.properties.entrySet()){
            // M and MA both fill the cross-mark list, and L and LB both fill the label list.
            if(entry.getKey().equals("MA") || entry.getKey().equals("M")){
                josekiView.MAs = (ArrayList<String>)entry.getValue();
            }else if(entry.getKey().equals("TR")){
                josekiView.TRs = (ArrayList<String>)entry.getValue();
            }else if(entry.getKey().equals("CR")){
                josekiView.CRs = (ArrayList<String>)entry.getValue();
            }else if(entry.getKey().equals("SQ")){
                josekiView.SQs = (ArrayList<String>)entry.getValue();
            }else if(entry.getKey().equals("LB") || entry.getKey().equals("L")){
                josekiView.LBs = (ArrayList<String>)entry.getValue();
            }
        }

        ArrayList<Stone> stones = new ArrayList<>();
        String comStr = "";
        int steps = 0;
        // Nodes are parsed on demand before their properties are read, so every node in the path
        // must allow parseNode.
        for(SGFNode node:sgfNodes){
            node.parseNode();
            String newComment = "";
            for(Map.Entry<String, Object> entry:node.properties.entrySet()){
                // N is put on its own line ahead of C.
                if(entry.getKey().equals("N"))
                    newComment = ((ArrayList<String>)entry.getValue()).get(0) + "\n";
            }
            for(Map.Entry<String, Object> entry:node.properties.entrySet()){
                if(entry.getKey().equals("C"))
                    newComment += ((ArrayList<String>)entry.getValue()).get(0);
            }
            // Only a node with an N or C replaces the text, so the deepest commented node on the
            // path wins.
            if(!newComment.isEmpty()) comStr = newComment;
            for(Map.Entry<String,Object> entry: node.properties.entrySet()){
                // A PL property on the path overrides the color taken from the candidates.
                if(entry.getKey().equals("PL")){
                    String color = ((ArrayList<String>)entry.getValue()).get(0);
                    if(color.equalsIgnoreCase("W")){
                        josekiView.setNextColor(2);
                    }else if(color.equalsIgnoreCase("B")){
                        josekiView.setNextColor(1);
                    }
                }
                if(entry.getKey().equals("B") || entry.getKey().equals("W")){
                    stones.add(josekiView.sgfToStone(entry.getKey(), ((ArrayList<String>)entry.getValue()).get(0)));
                    if(josekiView.putSgfStone(entry.getKey(), ((ArrayList<String>)entry.getValue()).get(0))){
                        steps++;
                    }
                }
                // substring(1) turns AB and AW into the B or W color of each added stone.
                if(entry.getKey().equals("AB") || entry.getKey().equals("AW")){
                    for(String v:(ArrayList<String>)entry.getValue()){
                        if(josekiView.placeSgfStone(entry.getKey().substring(1), v)) steps++;
                    }
                }
                // Each successful removal also counts toward steps.
                if(entry.getKey().equals("AE")){
                    for(String v:(ArrayList<String>)entry.getValue()){
                        if(josekiView.removeSgfStone(v)) steps++;
                    }
                }
            }
        }
        josekiView.stones = stones;
        // With nothing placed, the empty board is refreshed; otherwise the stone sound plays.
        if (steps == 0)
            josekiView.freshBoard();
        else
            Sound.playPutStoneSound(this);

        // For example, a root adding two stones, then one black and one white move, and a last
        // node with C "Good shape" shows "step:4\nGood shape" if every placement succeeds.
        if(comment != null && !comStr.equals(""))
            comment.setText((steps != 0? "step:" + steps + "\n":"") + comStr);

        addStepsButtons();

        // With no PL or move in the current node and no candidate color, black moves next.
        boolean findB = false;
        for(Map.Entry<String, Object> entry: currentNode.properties.entrySet()){
            if(entry.getKey().equals("PL") || entry.getKey().equals("B") || entry.getKey().equals("W")){
                findB = true;
                break;
            }
        }
        if(!findB && nextColor == 0){
            josekiView.setNextColor(1);
        }
    }

    @Override
    public void onClick(View v) {
        // Maps a label button back to its board point and plays it through tapScreen; if several
        // labels share the text, each of them is tapped.
        Button btn = ((Button)v);
        String text = btn.getText().toString();
        if(josekiView.LBs == null) return;
        for(String lb:josekiView.LBs){
            String[] strings = lb.split(":");
            if(strings.length == 2){
                if(text.equals(strings[1])){
                    tapScreen(strings[0]);
                }
            }
        }
    }

    /**
     * Puts one button per board label that sits on a candidate next move, with none while
     * auto-playing. Labels have the form point:text, for example "dd:A".
     */
    void addStepsButtons(){
        LinearLayout buttonsRow = findViewById(R.id.nextStepBtns);
        ArrayList<Button> btns = new ArrayList<>();
        buttonsRow.removeAllViews();
        if(josekiView.LBs != null && !isPlaying){
            for(String lb:josekiView.LBs){
                String[] strings = lb.split(":");
                if(strings.length == 2){
                    String text = strings[1];
                    String strPos = strings[0];
                    if(josekiView.others != null){
                        boolean found = false;
                        for(Map<String,String> other:josekiView.others) {
                            String sgfPos = null;
                            // If a move somehow has both keys, the B point wins.
                            if(other.containsKey("W")) sgfPos = other.get("W");
                            if(other.containsKey("B")) sgfPos = other.get("B");
                            if(sgfPos != null && sgfPos.equals(strPos)){
                                found = true;
                                break;
                            }
                        }
                        if(!found) continue;
                    }else continue;

                }else continue;
                Button btn = new Button(this);
                btn.setText(strings[1]);
                btn.setOnClickListener(this);
                btns.add(btn);
            }
            int count = btns.size();
            boolean needMargin = false;
            // Buttons are square with side h when they fit. For a 1000 by 120 row, 1000/120 = 8
            // fit; with 10 buttons each gets width 1000/10 = 100, with margins and padding
            // dropped.
            int w = buttonsRow.getWidth();
            int h = buttonsRow.getHeight();
            if(w != 0 && h != 0) {
                int size = w / h;
                if (size < count) {
                    h = w / count;
                    needMargin = true;
                }
            }else{
                // Before the first layout pass the row reports zero size, so the measured height
                // is used.
                h = buttonsRow.getMeasuredHeight();
            }
            // Sorted by label text, ignoring case, so "a" and "B" keep alphabetical order.
            Collections.sort(btns, new Comparator<Button>(){
                public int compare(Button b1, Button b2){
                    return b1.getText().toString().compareToIgnoreCase(b2.getText().toString());
                }});
            for(Button btn:btns) {
                btn.setLayoutParams(new LinearLayout.LayoutParams(
                        h, LinearLayout.LayoutParams.MATCH_PARENT));
                if(needMargin) {
                    ((LinearLayout.LayoutParams) btn.getLayoutParams()).setMargins(0,0,0,0);
                    btn.setPadding(0,0,0,0);
                }
                buttonsRow.addView(btn);
            }
        }
    }

    @Override
    public void tapScreen(String pos) {
        if(isTrying) {
            // A stone the board refuses leaves everything unchanged.
            Stone stone = josekiView.sgfToStone(josekiView.getNextColor() == 1?"B":"W", pos);
            if (!josekiView.canPutStone(stone)) return;

            SGFNode newNode = new SGFNode();
            newNode.isLeaf = true;
            if(currentNode != null) {
                newNode.parentID = currentNode.nodeID;
                // The first try node after a loaded node gets nodesMap.size(), and later ones get
                // parent ID + 1; with 120 loaded nodes, a try from node 37 gets 120 and the next
                // one 121.
                if(nodesMap.get("" + currentNode.nodeID) != null) {
                    newNode.nodeID = nodesMap.size();
                }else
                    newNode.nodeID = newNode.parentID + 1;
                // Attached as nextStepID when the current node was a leaf, else added to the main
                // child's otherVaris, matching how removeAllTryStones unlinks it.
                if (currentNode.isLeaf) {
                    currentNode.isLeaf = false;
                    currentNode.nextStepID = newNode.nodeID;
                } else {
                    SGFNode node = nodesMap.get("" + currentNode.nextStepID);
                    if (node != null) {
                        node.otherVaris.add("" + newNode.nodeID);
                    }
                }
                currentNode.isLeaf = false;
            }else{
                newNode.parentID = -1;
                newNode.nodeID = nodesMap.size();
            }
            // The move is stored as a B or W property with one point, as in loaded nodes, so
            // putSgfStones replays it the same way.
            ArrayList<String> data = new ArrayList<>();
            data.add(pos);
            newNode.properties.put(josekiView.getNextColor() == 1?"B":"W", data);
            currentNode = newNode;
            sgfNodes.add(newNode);
            putSgfStones();
        }else {
            // Children are read without parsing here; the putSgfStones call that displayed the
            // current node has already parsed them.
            if (currentNode == null || currentNode.isLeaf) return;
            ArrayList<SGFNode> childNodes = new ArrayList<>();
            SGFNode node = nodesMap.get("" + currentNode.nextStepID);
            if (node != null) {
                childNodes.add(node);
                for (String i : node.otherVaris) {
                    SGFNode n = nodesMap.get(i);
                    if (n != null) {
                        childNodes.add(n);
                    }
                }
            }
            for (SGFNode childN : childNodes) {
                for (Map.Entry<String, Object> entry : childN.properties.entrySet()) {
                    if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                        if (((ArrayList) entry.getValue()).get(0).equals(pos)) {
                            currentNode = childN;
                            sgfNodes.add(childN);
                            putSgfStones();
                            // In guess mode the record's reply is played after half a second by a
                            // delayed toNext.
                            if (!currentNode.isLeaf && josekiView.isGuessMove) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toNext(null);
                                    }
                                }, 500);
                            }
                            return;
                        }
                    }
                }
            }
            // A child holding a setup property (AB/AW/AE) leads to the move in its next node
            for (SGFNode childN : childNodes) {
                for (Map.Entry<String, Object> entry : childN.properties.entrySet()) {
                    if (entry.getKey().equals("AB") || entry.getKey().equals("AW") || entry.getKey().equals("AE")) {
                        if (!childN.isLeaf) {
                            SGFNode childChildNode = nodesMap.get("" + childN.nextStepID);
                            if (childChildNode != null) {
                                for (Map.Entry<String, Object> entry1 : childChildNode.properties.entrySet()) {
                                    if (entry1.getKey().equals("B") || entry1.getKey().equals("W")) {
                                        if (((ArrayList) entry1.getValue()).get(0).equals(pos)) {
                                            currentNode = childChildNode;
                                            // Both the setup node and its move node go on the
                                            // path, so the replay applies the setup first.
                                            sgfNodes.add(childN);
                                            sgfNodes.add(childChildNode);
                                            putSgfStones();
                                            if (!currentNode.isLeaf && josekiView.isGuessMove) {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toNext(null);
                                                    }
                                                }, 500);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // Only the first setup key found in a child is acted on.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts a background download of the record; a malformed URL is only printed.
     */
    private void download(String urlStr){
        URL url = null;
        try {
            url = new URL(urlStr);
            new DownloadTask().execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Reads the whole response body off the main thread and passes it to loadSGF; the result of
     * loadSGF is not checked here.
     */
    class DownloadTask extends AsyncTask<Object, MainActivity, File> {
        private String urlText;
        private HttpURLConnection connection = null;
        protected File doInBackground(Object... param) {
            try {
                urlText = param[0].toString();
                connection = (HttpURLConnection) ((URL)param[0]).openConnection();
                InputStream inStream = connection.getInputStream();
                byte[] bytes = IOUtils.toByteArray(inStream);
                // Created right before loadSGF, as node collection writes into it.
                tempNodesMap = new HashMap<>();
                loadSGF(bytes, bytes.length);
                inStream.close();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null, and onPostExecute does nothing; any failure is only printed.
            return null;
        }
        @Override
        protected void onCancelled() {
            // Closes the connection if the task is cancelled.
            connection.disconnect();
        }

        @Override
        protected void onPostExecute(File file) {
        }
    }

    /**
     * Turns touches on the comment view into gestures, so only a single tap, not a scroll, toggles
     * the panels.
     */
    class InputListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public InputListener(Context context) {
            super();

            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showComment(null);
                return true;
            }
        }
    }
}
