/*
 * One node of a game tree held in a map keyed by ID, linked to its neighbours through parentID and
 * nextStepID rather than by references. Its properties either arrive ready-made, as in the NGF
 * reader, or are filled on demand by parseNode from the JSON text in str, converted recursively
 * into maps and lists. moveStone then reads the B or W property to build the node's move.
 */
package com.galtator.kifu.SGF;

import android.graphics.Point;

import com.galtator.kifu.Board.Stone;
import com.galtator.kifu.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGFNode{

    public int parentID;
    public int nextStepID;
    public int nodeID;
    public boolean isLeaf;
    /**
     * Set true by builders that fill properties directly, so parseNode never replaces them.
     */
    public boolean parsedNode = false;

    Byte[] buf;
    public String str;

    public SGFInfo gameInfo;
    public SGFRootInfo rootInfo;

    public ArrayList<String> otherVaris = new ArrayList<>();
    public Map<String, Object> properties = new HashMap<>();

    /**
     * Marks the node parsed even when the JSON is invalid, leaving properties as they were, so a
     * bad text is not retried.
     */
    public void parseNode(){
        if(parsedNode || str == null){
            return;
        }

        try{
            properties = toMap(new JSONObject(str));
        }catch (Exception e){
            e.printStackTrace();
        }
        parsedNode = true;
    }

    public Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    public  Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();

        Iterator keys = object.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            Object value = object.get(key);
            if(value instanceof JSONArray) {
                value = toList((JSONArray)value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Builds ArrayLists, which is what the casts in moveStone need for JSON-parsed nodes.
     */
    public  List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList();

        for(int i = 0; i < array.length(); ++i) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray)value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Black is checked first. turn is 1 for B and 2 for W, and null is returned when neither key
     * is set or sgfToStone yields no point.
     */
    public Stone moveStone(){
        Stone stone = null;
        int turn = 0;
        Point pt = null;
        if(properties.get("B") != null){
            pt = Util.sgfToStone(((ArrayList<String>)properties.get("B")).get(0).toString());
            turn = 1;
        }else if(properties.get("W") != null) {
            pt = Util.sgfToStone(((ArrayList<String>)properties.get("W")).get(0).toString());
            turn = 2;
        }

        if(pt != null && turn != 0){
            stone = new Stone(pt, turn);
        }

        return stone;
    }

}
