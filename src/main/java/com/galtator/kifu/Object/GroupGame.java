/*
 * Plain holder for two player names, a game id, a next value and a count.
 */
package com.galtator.kifu.Object;

public class GroupGame {
    public String PB;
    public String PW;
    public String gameId;
    public String next;
    public int groupGamesCount = 0;
}
