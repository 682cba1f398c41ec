/*
 * Shows the most common openings of one named opening family as a grid, counted from the shared
 * game database. onCreate reads the family name from the launching intent, and getSql turns it
 * into one or more SQLite queries over the goLibrary table. Each row with at least five games
 * becomes a Fusekistring holding the joined move codes and the game count. Rows from all queries
 * go into one list sorted by count, largest first, and tapping a grid cell opens
 * KifuSearchActivity with that cell's move string.
 */
package com.galtator.kifu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FusekiesActivity extends BaseActivity {
    /**
     * One result row: stones is the step columns joined into one string, and number is how many
     * games share that sequence.
     */
    class Fusekistring {
        public String stones;
        public int number;


    }
    /**
     * Filled once in onCreate and then sorted; the grid adapter and the click listener both index
     * this same list, so a tapped position maps straight to its entry.
     */
    private ArrayList<Fusekistring> fusekistrings = new ArrayList<Fusekistring>();
    /**
     * Holds this activity so the anonymous click listener can build its intent.
     */
    private Context context;

    /**
     * Used as the extra key when the chosen move string is put into the intent for
     * KifuSearchActivity.
     */
    public static String fusekiString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fusekies);
        context = this;
        // Reads through KifuActivity's static database field, so that field must hold an open
        // database before this activity starts.
        SQLiteDatabase db = KifuActivity.db;

        Intent intent = getIntent();
        // The name must match one of the string resources tested in getSql; any other name yields
        // no queries and an empty grid.
        String fusekiName = intent.getStringExtra(KifuActivity.fusekiName);
        this.setTitle(fusekiName);

        // One family can produce several queries, and their rows are appended to the same list, so
        // each query's ORDER BY is overridden by the sort below.
        String[] sqls = getSql(fusekiName);
        for(  String sql : sqls){
            Cursor searchcursor = db.rawQuery(sql,null);

            while (searchcursor.moveToNext()){
                Fusekistring fusekistring = new Fusekistring();
               // Columns are looked up by the aliases stones and count, so every query in getSql
               // must keep those exact aliases; getColumnIndex returns -1 for a missing column.
               String stones = searchcursor.getString(searchcursor.getColumnIndex("stones"));
                int  number  = searchcursor.getInt(searchcursor.getColumnIndex("count"));

                // Sequences seen in fewer than five games are dropped, so a row with count 4 never
                // reaches the grid.
                if( number >= 5 ) {
                    fusekistring.stones = stones;
                    fusekistring.number = number;
                   fusekistrings.add(fusekistring);
                }

            }
            // Closed after each query, so no cursor stays open while the next element of sqls
            // runs.
            searchcursor.close();
        }
        // Sorts rows from all queries together; Collections.sort is stable, so rows with equal
        // counts keep the order in which their queries returned them.
        Collections.sort(fusekistrings, new Comparator<Fusekistring>() {

            @Override
            public int compare(Fusekistring lhs, Fusekistring rhs) {
                // Descending by count: with lhs 12 and rhs 7 this returns 7 - 12 = -5, so the
                // 12-game row sorts first.
                return rhs.number - lhs.number;
            }
        });

        GridView gridView = findViewById(R.id.fusekiList);
        if( gridView != null ) {


            // The adapter gets the sorted list, so grid position n shows element n of
            // fusekistrings.
            gridView.setAdapter(new ProblemsImageAdapter(this, fusekistrings));
            gridView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            System.out.println(position);
                            Intent intent = new Intent(context, KifuSearchActivity.class);

                            // Sends only the tapped row's stones string, not its count, to
                            // KifuSearchActivity.
                            intent.putExtra(fusekiString, fusekistrings.get(position).stones);
                            startActivity(intent);

                        }
                    });
        }
        // Called after setContentView, since initAds looks the ad view up in the inflated layout.
        initAds(R.id.adView_Fuseki);

    }

    /**
     * Maps a displayed family name to its queries by comparing it with localized string resources,
     * so the name passed in must equal one of those strings in the current locale. Each query
     * fixes certain moves, joins the leading step columns into stones and groups so that each
     * distinct sequence becomes one row with its game count.
     */
    private String[] getSql(String fusekiName) {
        String[] sqls;
        if(fusekiName.equals(getString(R.string.Standard_Chinese))) {
            // The same target move is sought at three points: step1 and step3 are fixed and 'qk'
            // is placed at step5, step7 or step9. Each query groups by every step before the last
            // one it selects, and WHERE fixes that last step, so it has the same value in every
            // row of a group.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones " +
                            ",count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step5 ='qk' " +
                            "GROUP BY step1 , step2, step3  , step4  ORDER BY count  DESC"
                    ,
                    "SELECT  " +
                            "step1||step2||step3||step4||step5||step6||step7 as stones " +
                            ",count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step7 = 'qk' " +
                            "GROUP BY step1,step2,step3,step4,step5,step6 ORDER BY count  DESC"
                    ,
                    "SELECT  " +
                            "step1||step2||step3||step4||step5||step6||step7||step8||step9 as stones " +
                            ",count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step9 ='qk'" +
                            "GROUP BY step1 , step2, step3 , step4, step5 , step6,step7,step8 ORDER BY count  DESC"
            };
        }
        else if(fusekiName.equals(getString(R.string.High_Chinese))) {
            // Same three-query shape as the branch above, with 'pk' instead of 'qk' as the final
            // fixed move.
            sqls = new String[]{
                    "SELECT  " +
                           "step1||step2||step3||step4||step5 as stones " +
                            ",count(*) as count " +
                           " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step5 ='pk' " +
                            "GROUP BY step1 , step2, step3  , step4  ORDER BY count  DESC"
                    ,
                    "SELECT  " +
                            "step1||step2||step3||step4||step5||step6||step7 as stones " +
                            ",count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step7 = 'pk' " +
                            "GROUP BY step1,step2,step3,step4,step5,step6 ORDER BY count  DESC"
                    ,
                    "SELECT  " +
                            "step1||step2||step3||step4||step5||step6||step7||step8||step9 as stones " +
                            ",count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   step1 = 'pd' AND " +
                            "       step3 =  'pq' AND " +
                            "       step9 ='pk'" +
                            "GROUP BY step1 , step2, step3 , step4, step5 , step6,step7,step8 ORDER BY count  DESC"
            };
        }
        else if(fusekiName.equals(getString(R.string.Mini_Chinese_A))){
            // A single query covers three alternative fixed-move patterns joined by OR and groups
            // over all seven steps, so rows from different patterns appear side by side.
            sqls = new String[]{
                "SELECT  " +
                        "step1||step2||step3||step4||step5||step6||step7 as stones " +
                        ",count(*) as count " +
                        " FROM goLibrary " +
                        "WHERE   (step1 = 'pd' AND step3 = 'qp' AND step5 =  'fq' AND step7 ='kq') OR " +
                        "(step1 = 'qd' AND step3 = 'pp' AND step5 =  'fc' AND step7 ='kc') OR " +
                        "(step1 = 'qd' AND step3 = 'dc' AND step5 =  'cn' AND step7 ='ci') " +
                        "GROUP BY step1 ,step2,step3,step4,step5,step6,step7  ORDER BY count  DESC"
        };
        }
        else if (fusekiName.equals(getString(R.string.Kobayashi_A))){
            // Comparing step1, step3, step5 and step7 joined into one string with an
            // eight-character literal tests four two-letter moves at once; for example, 'pdpqfqjp'
            // means step1 pd, step3 pq, step5 fq and step7 jp.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5||step6||step7 as stones," +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   step1||step3||step5||step7 =  'pdpqfqjp' OR "+
                            " step1||step3||step5||step7 =  'pdpqfqip' OR "+
                            "step1||step3||step5||step7 =  'qdcdqnpj' OR " +
                            " step1||step3||step5||step7 =  'qdcdqnpk' "+
                            " GROUP BY step1,step2,step3,step4,step5,step6,step7  ORDER BY count  DESC"
            };
        }
        else if (fusekiName.equals(getString(R.string.F1_3_5))){
            // Fixes step1, step3, step4 and step5, so rows differ only in step2.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   step1 = 'qd' AND step3 = 'pq' AND step4='oc' And step5 =  'cp' "+
                            "GROUP BY  step1,step2,step3,step4,step5 ORDER BY count  DESC"
            };
        }
        else if (fusekiName.equals(getString(R.string.Diagonal_Star))){
            // WHERE fixes step3, so grouping by step1 and step2 gives one row per distinct second
            // move.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   goLibrary.step1 = 'pd'"+" AND step3 = 'dp' "+
                            "GROUP BY step1,step2  ORDER BY count  DESC"
            };
        }
        else if (fusekiName.equals(getString(R.string.Two_Star))){
            // step3 may take either of two values and is in the GROUP BY, so the two variants are
            // counted as separate rows.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   step1 = 'pd' AND (step3 = 'pp' OR step3 ='dd') " +
                            " GROUP BY step1,step2,step3  ORDER BY count  DESC"
            };

        }
        else if (fusekiName.equals(getString(R.string.Three_Star))){
            // Games whose step7 or step9 is 'jd' or 'jp' are left out. The Four_Star query below
            // selects exactly those step7 values, so games it matches by step7 are not counted
            // here as well.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   goLibrary.step1 = 'pd'"+" AND step3 = 'pp' " + " AND step5 = 'pj' AND step7 != 'jd' AND step9 != 'jd' AND step7 != 'jp' AND step9 != 'jp' " +
                            " GROUP BY step1,step2,step3,step4  ORDER BY count  DESC"
            };
        }
        else if (fusekiName.equals(getString(R.string.Four_Star))){
            // Uses the same first fixed moves as the Three_Star branch, adds step7 as 'jd' or
            // 'jp', and groups over all seven steps.
            sqls = new String[]{
                    "SELECT  "  +
                            "step1||step2||step3||step4||step5||step6||step7 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary " +
                            "WHERE   goLibrary.step1 = 'pd'" +" AND step3 = 'pp' " +
                            " AND step5 = 'pj' AND (step7 = 'jd' OR step7 = 'jp') " +
                            " GROUP BY step1,step2,step3,step4,step5,step6,step7  ORDER BY count  DESC"

            };
        }

        else if (fusekiName.equals(getString(R.string.Star_Iron_A))){
            // Two alternative patterns that differ at step3 and step5. Because step3 is in the
            // GROUP BY, it decides which pattern applied, so every row in a group has the same
            // step5.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   (step1 = 'pd' AND step3 = 'qp' " +
                            " AND step5 = 'oq') OR (step1 = 'pd' AND step3 = 'pq' " +
                            " AND step5 = 'qo') " +
                            " GROUP BY step1,step2,step3,step4  ORDER BY count  DESC"

            };

        }
        else if (fusekiName.equals(getString(R.string.star_Ikken_A))){
            // Same shape as Star_Iron_A with different step5 values; step3 in the GROUP BY again
            // settles step5 for each group.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   (step1 = 'pd' AND step3 = 'qp' " +
                            " AND step5 = 'op') OR (step1 = 'pd' AND step3 = 'pq' " +
                            " AND step5 = 'po') "+
                            "  GROUP BY step1,step2,step3,step4  ORDER BY count  DESC"

            };
        }
        else if (fusekiName.equals(getString(R.string.star_Ogeima_A))){
            // Same two-pattern shape, here with 'nq' or 'qn' as step5.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   (step1 = 'pd' AND step3 = 'qp' " +
                            " AND step5 = 'nq') OR (step1 = 'pd' AND step3 = 'pq' " +
                            " AND step5 = 'qn' ) "+
                            " GROUP BY step1,step2,step3,step4  ORDER BY count  DESC"

            };

        }
        else if (fusekiName.equals(getString(R.string.Iron_Komoku_A))){
            // Three patterns, two of which share step3 'cd' and differ only at step5.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   (step1 = 'qd' AND step3 = 'pq' " +
                            " AND step5 = 'oc') OR (step1 = 'qd' AND step3 = 'cd' " +
                            " AND step5 = 'ec') OR (step1 = 'qd' AND step3 = 'cd' " +
                            " AND step5 = 'oc') " +
                            " GROUP BY step1,step2,step3,step4  ORDER BY count  DESC"

            };

        }
        else if (fusekiName.equals(getString(R.string.Ikken_Komoku_A))){
            // Four patterns grouped over all five steps, so each distinct step5 gets its own row
            // even where patterns share step3.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   (step1 = 'qd' AND step3 = 'pq' AND step5 = 'od') OR (step1 = 'qd' AND step3 = 'dc' " +
                            "AND step5 = 'de') OR (step1 = 'qd' AND step3 = 'cd' AND " +
                            "step5 = 'ed') OR (step1 = 'qd' AND step3 = 'cd' " +
                            "AND step5 = 'od') GROUP BY step1,step2,step3,step4,step5  ORDER BY count  DESC"

            };

        }
        else if (fusekiName.equals(getString(R.string.Ogeima_Komoko_A))){
            // step1 is factored out of the OR, and the three (step3, step5) pairs are the
            // alternatives.
            sqls = new String[]{
                    "SELECT step1||step2||step3||step4||step5 as stones, count(*) as count  " +
                            "FROM goLibrary "+
                            "WHERE  step1 = 'qd'  AND ( (step3 = 'pq'  AND step5 = 'nc')  " +
                            "OR (step3 = 'cd'  AND step5 = 'fc') OR ( step3 = 'cd'  AND step5 = 'nc'))" +
                            "  GROUP BY step1,step2,step3,step4,step5  ORDER BY count  DESC"

            };
        }
        else if (fusekiName.equals(getString(R.string.Iron_Diagonal_Star))){
            // Two (step3, step5) pairs after step1 'pd', grouped over all five steps.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones , " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   step1 = 'pd' AND ((step3 = 'cp'  AND step5 = 'eq')" +
                            " OR (step3 = 'dq'  AND step5 = 'co')) " +
                            " GROUP BY step1,step2,step3,step4,step5  ORDER BY count  DESC"

            };
        }
        else if (fusekiName.equals(getString(R.string.Iron_Diagonal_Komoku_A))){
            // Same (step3, step5) pairs as the Iron_Diagonal_Star branch, but with step1 'qd'.
            sqls = new String[]{
                    "SELECT  " +
                            "step1||step2||step3||step4||step5 as stones, " +
                            "count(*) as count " +
                            " FROM goLibrary "+
                            "WHERE   step1 = 'qd' AND (" + "(step3 = 'cp'  AND step5 = 'eq')"+
                            " OR (step3 = 'dq'  AND step5 = 'co')) "+
                            " GROUP BY step1,step2,step3,step4,step5  ORDER BY count  DESC"

            };
        }
        else {
            // Unknown names get an empty array, so onCreate runs no query and shows an empty grid.
            sqls = new String[]{};
        }
       return   sqls;
    }
}
