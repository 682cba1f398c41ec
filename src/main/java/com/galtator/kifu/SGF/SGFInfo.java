/*
 * Turns a header property map from one of four record formats into a single set of named game-info
 * fields. The constructor picks a parser by the lower-cased format name ("sgf", "gib", "ngf" or
 * "ugi"); any other name leaves every field null. Each parser walks the map's entries and reads
 * the first element of each known key's value, which must be an ArrayList with at least one
 * element, or the constructor throws. Handicap and komi stay strings here and are turned into
 * numbers only by getHandicap and getKomi.
 */
package com.galtator.kifu.SGF;

import java.util.ArrayList;
import java.util.Map;

public class SGFInfo {

    public String blackTeam ;       //黑方队伍（国家）
    public String blackPlayer;      //黑方
    public String blackRank ;       //黑方段位
    public String whiteTeam ;       //白方队伍（国家）
    public String whitePlayer;      //白方
    public String whiteRank ;       //白方段位
    public String gameDateTime ;    //对局时间
    public String gameName ;        //棋局名称
    public String eventName ;       //赛事
    public String gameInfo ;        //对局信息
    public String gameInputer ;     //输入人信息
    public String gameTimelimit ;   //时限
    public String gameplayedInfo ;  //记录轮时进行情况
    public String gameOverTimeInfo ;//OT ： [o]reset_byoyomi, [m]inute mode, [c]anadian mode, [b]liscan mode
    public String gamePlace ;       //地点
    public String gameResult ;      //结果
    public String gameRound ;       //轮次
    public String gameRule ;        //规则
    public String gameSource ;      //原始出处
    public String gameCopyRight;    //版权相关
    public String providesName;     //提供者信息
    public String handicap;         //让子数
    public String komi;             //贴目

    /**
     * Parses komi as a float and returns 0 when it is null or not a number, e.g. "6.5" → 65.0 →
     * 6.5. The exception is only printed, so callers cannot tell a komi of 0 from a bad value.
     */
    public float getKomi(){
        float km = 0;
        try {
            km = Float.parseFloat(komi) * 10;
            km = km / 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return km;
    }

    /**
     * Returns 0 for a null or non-integer handicap, so an unset value and a real 0 look alike.
     */
    public int getHandicap(){
        int ha = 0;
        try {
            ha = Integer.parseInt(handicap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ha;
    }

    /**
     * rootName must not be null, since it is lower-cased before the switch.
     */
    public SGFInfo(Map<String, Object> rootInfo, String rootName){
        switch (rootName.toLowerCase()){
            case "sgf":
                parseSGF(rootInfo);
                break;
            case "gib":
                parseGIB(rootInfo);
                break;
            case "ngf":
                parseNGF(rootInfo);
                break;
            case "ugi":
                parseUGI(rootInfo);
                break;
        }
    }

    /**
     * Starts the four player and rank fields as empty strings so that several player keys can be
     * appended. Black and white each accept four keys; a value is split on commas and kept only if
     * it has at least three parts, the first being the name and the second the rank. Several
     * entries are joined with commas in the map's iteration order, e.g. "A,5d,x" then "B,3d,y"
     * give "A,B" and "5d,3d".
     */
    private void parseUGI(Map<String, Object> rootInfo) {
        blackPlayer = "";
        whitePlayer = "";
        blackRank = "";
        whiteRank = "";
        for (Map.Entry<String, Object> entry : rootInfo.entrySet()) {
            if((entry.getKey()).equals("Copyright")){   //版权信息
                gameCopyRight = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Date")){  //游戏时间
                gameDateTime = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Title")){ //赛事名称
                eventName = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PlayerB") || (entry.getKey()).equals("PlayerB2") || (entry.getKey()).equals("BMemb1") || (entry.getKey()).equals("BMemb2")){
                String[] bps = ((ArrayList) entry.getValue()).get(0).toString().split(",");
                if(bps.length < 3){
                    continue;
                }
                if(blackPlayer.isEmpty()){
                    blackPlayer += bps[0];
                }else{
                    blackPlayer += "," + bps[0];
                }

                if(blackRank.isEmpty()){
                    blackRank += bps[1];
                }else{
                    blackRank += "," + bps[1];
                }
            }else if((entry.getKey()).equals("PlayerW") || (entry.getKey()).equals("PlayerW2") || (entry.getKey()).equals("WMemb1") || (entry.getKey()).equals("WMemb2")){
                String[] wps = ((ArrayList) entry.getValue()).get(0).toString().split(",");
                if(wps.length < 3){
                    continue;
                }

                if(whitePlayer.isEmpty()){
                    whitePlayer += wps[0];
                }else{
                    whitePlayer += "," + wps[0];
                }

                if(whiteRank.isEmpty()){
                    whiteRank += wps[1];
                }else{
                    whiteRank += "," + wps[1];
                }
            }else if((entry.getKey()).equals("Place")){     //对局地点
                gamePlace = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Winner")){    //对局胜负
                gameResult = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Rule")){      //对局规则
                gameRule = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Writer")){    //提供者(上传者) - 输入者
                gameInputer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("Hdcp")){      //让子与贴目
                // Needs exactly two comma parts, handicap then komi, e.g. "2,0.5"; with any other
                // count both fields are left as they were.
                String[] hks = ((ArrayList) entry.getValue()).get(0).toString().split(",");
                if(hks.length != 2){
                    continue;
                }
                handicap = hks[0];
                komi = hks[1];
            }
        }
    }

    /**
     * Reads the standard SGF root keys; keys not listed here are ignored. Two pairs of keys fill
     * the same field: DT and RD for the date, and KM and KO for komi. If both keys of a pair are
     * present, whichever the map yields last wins. Unlike in parseUGI, the player and rank fields
     * stay null when their keys are absent.
     */
    private void parseSGF(Map<String, Object> rootInfo){
        for (Map.Entry<String, Object> entry : rootInfo.entrySet()) {
            if((entry.getKey()).equals("BR")){  //黑方段位
                blackRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("BT")){    //黑方队伍（国家）
                blackTeam = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("CP")){    //版权信息
                gameCopyRight = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("DT")){    //对局时间
                gameDateTime = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("RD")){    //对局时间
                gameDateTime = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("EV")){    //对局活动
                eventName = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GN")){    //对局比赛名称
                gameName = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GC")){    //对局概要信息
                gameInfo = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("ON")){    //对局部分情况明细信息
                gameplayedInfo = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("OT")){    //OT:[o]reset_byoyomi, [m]inute mode, [c]anadian mode, [b]liscan mode
                gameOverTimeInfo = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PB")){    //黑方
                blackPlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PC")){    //地点
                gamePlace = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PW")){    //白方
                whitePlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("RE")){    //对局结果
                gameResult = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("RO")){    //轮次
                gameRound = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("RU")){    //规则
                gameRule = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("SO")){    //原始出处（S - Source）
                gameSource = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("TM")){    //时限
                gameTimelimit = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("US")){    //起草人、记录者（U - Username)
                gameInputer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("WR")){    //白方段位
                whiteRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("WT")){    //白方队伍（国家）
                whiteTeam = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("HA")){    //让子
                handicap = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("KM")){    //贴目
                komi = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("KO")){    //贴目
                komi = ((ArrayList) entry.getValue()).get(0).toString();
            }
        }
    }

    /**
     * Maps GIB key names onto the same fields; the handicap and komi values are normalised as they
     * are read.
     */
    private void parseGIB(Map<String, Object> rootInfo){
        for (Map.Entry<String, Object> entry : rootInfo.entrySet()) {
            if((entry.getKey()).equals("GAMEBLACKLEVEL")){   //黑方段位
                this.blackRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEDATE")){   //对局时间
                this.gameDateTime = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMELECNAME")){   //对局赛事
                this.eventName = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEBLACKNAME")){   //黑方
                this.blackPlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEPLACE")){   //地点
                this.gamePlace = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEWHITENAME")){   //白方
                this.whitePlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMERESULT")){   //对局结果
                this.gameResult = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GIBOKIND")){   //规则
                this.gameRule = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMETIME")){   //对局时限
                this.gameTimelimit = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEWHITELEVEL")){   //白方段位
                this.whiteRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("GAMEDUM")){   //让子
                String str = ((ArrayList) entry.getValue()).get(0).toString();
                if(str.isEmpty()){
                    str = "0";
                }
                this.handicap = str;
            }else if((entry.getKey()).equals("GAMEGONGJE")){   //贴目
                // The value is read as an integer in tenths, e.g. "65" gives 6.5 and the string
                // "6.5"; a non-integer leaves komi unchanged.
                String str = ((ArrayList) entry.getValue()).get(0).toString();
                try {
                    int km = Integer.parseInt(str);
                    this.komi = (km / 10.0f) + "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the keys that NGFTree.parseToSGFTree stores; its SZ and MV entries have no field here
     * and are skipped. The values already arrive in final form, including komi with its added
     * half.
     */
    private void parseNGF(Map<String, Object> rootInfo){
        for (Map.Entry<String, Object> entry : rootInfo.entrySet()) {
            if((entry.getKey()).equals("PB")){  //黑方
                this.blackPlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("BR")){    //黑方段位
                this.blackRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PW")){    //白方
                this.whitePlayer = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("WR")){    //白方段位
                this.whiteRank = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("DT")){    //对局时间
                this.gameDateTime = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("EV")){    //对局活动
                this.eventName = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("PC")){    //地点
                this.gamePlace = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("RE")){    //对局结果
                this.gameResult = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("HA")){    //让子
                this.handicap = ((ArrayList) entry.getValue()).get(0).toString();
            }else if((entry.getKey()).equals("KM")){    //贴目
                this.komi = ((ArrayList) entry.getValue()).get(0).toString();
            }
        }
    }
}
