/*
 * Holds one Go player's id, rank, names in four languages, gender, country and Elo, filled either
 * by hand or from a database Cursor row. getPlayersName turns a list of players into display names
 * picked by a language code.
 */
package com.galtator.kifu.Object;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoPlayer implements Serializable{
    public int playerId;
    public int rank;
    public String name_en;
    public String name_ch;
    public String name_jp;
    public String name_ko;
    public String gender;
    public String country;
    public int elo;

    /**
     * Leaves every field at its default (0 or null) for the caller to fill.
     */
    public GoPlayer() {

    }

    /**
     * Code "0" picks name_en, "1" to "3" pick name_ch, "4" picks name_jp and "5" picks name_ko.
     * Any other code adds nothing, so for example "9" returns an empty list.
     */
    public static List<String> getPlayersName(List<GoPlayer> list, String language) {
        List<String> names = new ArrayList<>();
        for(GoPlayer player : list) {
            if(language.equalsIgnoreCase("0")) names.add(player.name_en);
            if(language.equalsIgnoreCase("1")) names.add(player.name_ch);
            if(language.equalsIgnoreCase("2")) names.add(player.name_ch);
            if(language.equalsIgnoreCase("3")) names.add(player.name_ch);

            if(language.equalsIgnoreCase("4")) names.add(player.name_jp);
            if(language.equalsIgnoreCase("5")) names.add(player.name_ko);
        }
        return names;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first;
     * the cursor is neither moved nor closed here.
     */
    public GoPlayer(Cursor c) {
        playerId = c.getInt(c.getColumnIndex("playerId"));
        rank = c.getInt(c.getColumnIndex("rank"));
        name_en = c.getString(c.getColumnIndex("name_en"));
        name_ch = c.getString(c.getColumnIndex("name_ch"));
        name_jp = c.getString(c.getColumnIndex("name_jp"));
        name_ko = c.getString(c.getColumnIndex("name_ko"));
        gender = c.getString(c.getColumnIndex("gender"));
        country = c.getString(c.getColumnIndex("country"));
        elo = c.getInt(c.getColumnIndex("elo"));
    }
}
