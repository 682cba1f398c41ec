/*
 * Holds one saved game's players, date, record text and id, copied by column name from the current
 * row of an Android database Cursor; the static games list holds such records at class level.
 */
package com.galtator.kifu.Object;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class GameData implements Serializable {

    public String PB;
    public String PW;
    public String gameData;
    public String gameDate;
    public String gameId;

    public GameData(Cursor rs){
        PB = rs.getString(rs.getColumnIndex("PB"));
        PW = rs.getString(rs.getColumnIndex("PW"));
        gameDate = rs.getString(rs.getColumnIndex("date"));
        gameData = rs.getString(rs.getColumnIndex("gameData"));
        gameId = rs.getString(rs.getColumnIndex("gameid"));
    }

    public static ArrayList<GameData> games;

}
