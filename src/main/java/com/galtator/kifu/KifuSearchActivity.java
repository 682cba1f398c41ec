/*
 * Lets the user browse a game library by opening sequence, with the current sequence on the board
 * and one list row for each distinct next move, showing how many games play it. groupPositions
 * holds the played moves as two-character coordinates, and searchGame queries goLibrary for the
 * column after them, grouped by move. The results are put into the list on the UI thread, and
 * putStones then redraws the board. Board taps and the four navigation buttons each edit
 * groupPositions and then call searchGame again. Picking a row opens its single game in
 * MainActivity, or a popup of the newest games when several share that move.
 */
package com.galtator.kifu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.galtator.kifu.Board.JosekiView;
import com.galtator.kifu.Board.Stone;
import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.Object.GroupGame;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.Util.MinterstitialAd;

import java.util.ArrayList;

/**
 * Receives board taps through tapScreen as a JosekiView touch listener.
 */
public class KifuSearchActivity extends AppCompatActivity implements JosekiView.JoseKiTouchListener {
    JosekiView josekiView;
    Context context;
    public SQLiteDatabase db;
    PopupWindow popup;
    View popView;
    TextView comment;
    ListView listView;
    ArrayList<SGFNode> moreGames = new ArrayList<>();
    /**
     * Holds one row per distinct next move and backs the list adapter, so it is changed only on
     * the UI thread.
     */
    ArrayList<GroupGame> groupGames = new ArrayList<>();
    /**
     * Longest line played so far, starting as the sequence given in the extra. toNext and toEnd
     * replay it after stepping back, and a diverging move replaces it.
     */
    ArrayList<String> tempGroupPositions = new ArrayList<>();
    /**
     * Holds the moves now on the board in play order, each two characters long; the entry at index
     * k matches column step(k+1).
     */
    ArrayList<String> groupPositions = new ArrayList<>();
    PopupWindow moreGamePopup;
    View moreGameView;
    AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kifu_search);
        context = this;
        String fusekiString = getIntent().getStringExtra(FusekiesActivity.fusekiString);
        if(fusekiString != null){
            // Splits the extra into two-character coordinates, so "pdqp" becomes ["pd","qp"]; the
            // string must have an even length.
            for(int i = 0; i < fusekiString.length(); i+=2){
                groupPositions.add(""+fusekiString.charAt(i) +fusekiString.charAt(i+1));
            }
            tempGroupPositions.addAll(groupPositions);
        }
        MinterstitialAd.getInstance(context).showInterstitialAd();
        // Reuses the database opened by KifuActivity, which must already be open here.
        db = KifuActivity.db;
        if(getActionBar()!=null){
            getActionBar().hide();
        }else if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }
        josekiView = findViewById(R.id.searchSgfView);
        josekiView.joseKiTouchListener = this;
        listView = findViewById(R.id.gameGroupList);
        GroupGameAdapter groupGameAdapter = new GroupGameAdapter(this,R.layout.game_group_list_item,groupGames);
        listView.setAdapter(groupGameAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GroupGame groupGame = groupGames.get(i);
                // With one game in the group, the row's gameId is that game's own id, so it is
                // loaded directly.
                if(groupGame.groupGamesCount ==1){
                    Cursor cursor = db.rawQuery("SELECT * FROM goLibrary WHERE gameid = ?", new String[]{String.valueOf(groupGame.gameId)});

                    if (cursor.moveToNext()) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("game", new GameData(cursor));
                        startActivity(intent);
                    }
                    cursor.close();
                }else{
                    int stepIndex = 0;
                    String and = " ";
                    String condition = "";
                    ArrayList<String> args = new ArrayList<>();
                    // Builds " step1=? AND step2=? ..." with one bound argument per played move.
                    // After the loop stepIndex equals the sequence length, so the next clause
                    // targets the following column.
                    for(;stepIndex< groupPositions.size();stepIndex++){
                        condition += and + "step"+(stepIndex+1) +"=?";
                        args.add(groupPositions.get(stepIndex));
                        and = " AND ";
                    }
                    // With groupPositions ["pd","dp"] and next "qq", this gives " step1=? AND
                    // step2=? AND step3=?" with args ["pd","dp","qq"]; with no moves played it
                    // gives " step1=?".
                    condition += and + "step"+(stepIndex+1) +"=?";
                    args.add(String.valueOf(groupGame.next));
                    String sql = "SELECT * FROM  goLibrary  where  "+condition + " ORDER BY date DESC limit 30";
                    Cursor cursor = db.rawQuery(sql,args.toArray(new String[0]));
                    ArrayList<GameData> games = new ArrayList<>();
                    while (cursor.moveToNext()){
                        games.add(new GameData(cursor));
                    }
                    cursor.close();
                    showMoreGameView(games);
                }
            }
        });
        // Runs the first query off the UI thread; searchGame posts its results back itself.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                searchGame();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void searchGame(){
        // At 30 moves no query runs, so the list and board keep their last state.
        if(groupPositions.size()>=30){
            return;
        }
        // groupGames is the adapter's backing list. The rows are gathered here and put into it on
        // the UI thread, just before the adapter is notified.
        final ArrayList<GroupGame> found = new ArrayList<>();
        int i = 0;
         String condition = "";
        ArrayList<String> args = new ArrayList<>();

        for (;i< groupPositions.size();i++){
            // Each clause begins with " AND" because the fixed step1!='' clause comes before it.
            condition  += " AND step"+(i+1)+"=?";
            args.add(groupPositions.get(i));
        }
        String step = "step"+(groupPositions.size()+1);
        // Groups on the next-move column and sorts by how many games play each move. PB, PW and
        // gameid come from one row of each group, which is that game's own row when the count is
        // 1.
        String sql = "SELECT PB, PW,"+step+",COUNT("+step+") as count, gameid FROM  goLibrary  where step1!='' "+condition+" Group by "+step+" ORDER BY COUNT("+step+") DESC";
        Cursor cursor = db.rawQuery(sql,args.toArray(new String[0]));
        while (cursor.moveToNext()){
            GroupGame groupGame =  new GroupGame();
            groupGame.groupGamesCount = cursor.getInt(cursor.getColumnIndex("count"));
            groupGame.PB = cursor.getString(cursor.getColumnIndex("PB"));
            groupGame.PW = cursor.getString(cursor.getColumnIndex("PW"));
            groupGame.next = cursor.getString(cursor.getColumnIndex(step));
            groupGame.gameId = cursor.getString(cursor.getColumnIndex("gameid"));
            found.add(groupGame);
        }
        cursor.close();

        // The adapter list and the board views are changed only here, on the UI thread, and the
        // adapter is notified right after its list is refilled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupGames.clear();
                groupGames.addAll(found);
                GroupGameAdapter groupGameAdapter = (GroupGameAdapter) listView.getAdapter();
                groupGameAdapter.notifyDataSetChanged();
                putStones();
            }
        });

    }

    /**
     * Redraws the board from scratch: it clears stones and marks, replays groupPositions with
     * black first, then labels the leading candidate moves with letters in list order.
     */
    void putStones(){
        josekiView.clearBoard();
        josekiView.MAs = null;
        josekiView.TRs = null;
        josekiView.CRs = null;
        josekiView.SQs = null;
        josekiView.LBs = null;
        josekiView.others = null;
        josekiView.setNextColor(1);
        ArrayList<Stone> stones = new ArrayList<>();
        String nextColor = "B",letter;
        Stone stone;
        for(String p:groupPositions){
            stone = josekiView.sgfToStone(nextColor,p);
            stones.add(stone);
            josekiView.putSgfStone(nextColor,p);
            if(nextColor.equals("B")){
                nextColor = "W";
            }else {
                nextColor = "B";
            }
        }
        josekiView.stones = stones;
        letter = "a";
        int i = 0;
        ArrayList<String> LBs = new ArrayList<>();
        for(GroupGame groupGame:groupGames){
            // Stops after index 10, so at most 11 labels, 'a' through 'k', are drawn.
            if(i > 10){
                break;
            }
            String next = groupGame.next;
            // Label letters follow list order, so the third row is labelled 'c' and its entry
            // looks like "qd:c".
            String letterNow = ""+(char)(letter.toCharArray()[0]+i);
            LBs.add(next+":"+letterNow);

            i++;
        }
        // LBs stays null when there are no candidate moves, matching the reset above.
        if(LBs.size() > 0){
            josekiView.LBs = LBs;
        }
        josekiView.freshBoard();
    }

    @Override
    public void tapScreen(String position) {
        // The stone colour comes from the view's next colour, where 1 means black.
        Stone stone = josekiView.sgfToStone(josekiView.getNextColor() == 1 ?"B":"W",position);
        if(josekiView.canPutStone(stone)){
            groupPositions.add(position);
            // Past the end of the remembered line, the move extends it. Inside the line, a
            // different move replaces it: with the line [pd,dp,qq] stepped back to [pd], tapping
            // "dd" makes it [pd,dd].
            if(groupPositions.size()>tempGroupPositions.size()){
                tempGroupPositions.add(position);
            }else {
                if(!groupPositions.get(groupPositions.size()-1).equals(tempGroupPositions.get(groupPositions.size()-1))){
                    tempGroupPositions = (ArrayList<String>) groupPositions.clone();
                }
            }
            searchGame();
        }
    }


    /**
     * Keeps tempGroupPositions, so toNext and toEnd can replay the line from the start.
     */
    public void toStart(View view) {
        groupPositions.clear();
        searchGame();
    }


    public void toPre(View view) {
        if(groupPositions.size()>0){
            groupPositions.remove(groupPositions.size()-1);
            searchGame();
        }
    }


    public void toNext(View view) {
        if(tempGroupPositions.size() > groupPositions.size()){
            // Takes the remembered move at the index just after the current sequence.
            groupPositions.add(tempGroupPositions.get(groupPositions.size()));
            searchGame();
        }
    }


    public void toEnd(View view) {
        if(tempGroupPositions.size() > groupPositions.size()){
            // Clones, so that later edits to groupPositions leave the remembered line unchanged.
            groupPositions = (ArrayList<String>) tempGroupPositions.clone();
            searchGame();
        }
    }
    /**
     * Shows the given games in a focusable popup that is 95% of the screen width and the screen
     * height minus the action bar height.
     */
    private void showMoreGameView(final ArrayList<GameData> games){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width =  metrics.widthPixels;
        TypedValue tv = new TypedValue();
        // Falls back to 50 pixels when the theme does not resolve actionBarSize.
        int actionBarHeight = 50;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        moreGameView = inflater.inflate(R.layout.moregames,null);
        moreGamePopup = new PopupWindow(moreGameView,(int) (width*0.95),height - actionBarHeight,true);
        moreGamePopup.setFocusable(true);
        moreGameView.findViewById(R.id.moreGamesCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreGamePopup.dismiss();
            }
        });
        ListView listView = moreGameView.findViewById(R.id.moreGamesListView);
        GameAdapter gameAdapter = new GameAdapter(this,R.layout.game_list_item,games);
        listView.setAdapter(gameAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GameData gameData = games.get(i);
                try {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("game", gameData);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closes the popup even when starting the activity throws.
                moreGamePopup.dismiss();
            }
        });

        Drawable d = ContextCompat.getDrawable(this, R.drawable.cover_border_background);
        moreGamePopup.setBackgroundDrawable(d);
        try{
            // Anchors the popup to the first child of the content root; on failure the stack trace
            // is printed and no popup appears.
            ViewGroup viewGroup = findViewById(android.R.id.content);
            viewGroup = (ViewGroup)viewGroup.getChildAt(0);
            moreGamePopup.showAtLocation(viewGroup, Gravity.CENTER,0,0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
