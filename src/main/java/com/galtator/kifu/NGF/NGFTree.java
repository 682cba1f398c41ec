/*
 * Converts a line-based NGF game record into the same flat node map the SGF code uses, keyed by
 * node ID as a string. Header fields are read by physical line position into SGF-style property
 * lists. Each later line starting with "PM" becomes one move node, linked to its neighbours only
 * by ID arithmetic (parent is ID − 1, next is ID + 1). After the loop, the collected header builds
 * the root's SGFInfo and SGFRootInfo, and a handicap count adds fixed black stones to the root.
 * Any exception while reading lines leaves the caller an empty map.
 */
package com.galtator.kifu.NGF;

import com.galtator.kifu.SGF.SGFInfo;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.SGF.SGFRootInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NGFTree {

    /**
     * Static, so one value is shared by every call; it is cleared to null at the start of each
     * parse.
     */
    public static String errorString;

    /**
     * Returns a map from node ID strings to nodes: "0" is the root, holding game info and any
     * handicap stones, and the rest are moves. A null cs decodes with the platform default
     * charset. The map is empty if decoding fails or any line throws, for example on a non-numeric
     * handicap or komi line.
     */
    public static HashMap<String, SGFNode> parseToSGFTree(byte[] rawData, Charset cs) {

        errorString = null;
        String dataString = null;
        HashMap<String, SGFNode> sgfTree = new HashMap<>();
        try {
            if(cs != null){
                dataString = new String(rawData, cs.name());
            }else{
                dataString = new String(rawData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed decode leaves dataString null, so the still-empty map is returned untouched.
        if(dataString != null){
            try{
                // Splits on LF or CRLF line ends, whatever the platform's line separator.
                String[] sgfLines = dataString.split("\\r?\\n");
                // The root is always ID 0 with nextStepID 1, so a move whose two-letter code works
                // out to 1 hangs directly under it. It stays a leaf until a move with parent 0
                // appears.
                SGFNode ngfRootNode = new SGFNode();
                ngfRootNode.isLeaf = true;
                ngfRootNode.parsedNode = true;
                ngfRootNode.parentID = -1;
                ngfRootNode.nextStepID = 1;
                ngfRootNode.nodeID = 0;
                sgfTree.put(ngfRootNode.nodeID + "", ngfRootNode);


                // Collects the header under SGF property names, each mapped to a one-element list,
                // which is the shape SGFInfo reads with get(0).
                Map<String, Object> properties = new HashMap<>();
                // Kept as an int so the root's handicap stones can be chosen after all lines are
                // read.
                int handicap = 0;
                // i counts physical lines, including the blank ones skipped below, so a blank
                // header line still uses up its position.
                int i = 0;

                for (String line : sgfLines) {
                    i += 1;
                    ArrayList<String> proValues = new ArrayList<>();
                    // Strips any carriage return still inside the line, e.g. a lone CR, which the
                    // split does not treat as a line end.
                    line = line.replace("\r\n", "");
                    line = line.replace("\r", "");
                    line = line.replace("\n", "");

                    if (line.isEmpty()) {
                        continue;
                    }

                    switch (i) {
                        case 1:
                            proValues.add(line);
                            properties.put("EV", proValues);
                            break;
                        case 2:
                            proValues.add(line);
                            properties.put("SZ", proValues);
                            break;
                        case 3:
                            // Splits on single spaces: the last word is the rank, and the
                            // remaining words, with empty pieces from repeated spaces dropped,
                            // form the name. E.g. "A B 5d" gives WR "5d" and PW "A B"; a one-word
                            // line becomes the whole PW with no WR.
                            String[] whiteWords = line.split(" ");
                            if (whiteWords.length >= 2) {
                                proValues.add(whiteWords[whiteWords.length - 1]);
                                properties.put("WR", proValues);
                                String whitePlayer = whiteWords[0];
                                for (int j = 1; j < whiteWords.length - 1; j++) {
                                    if(!whiteWords[j].isEmpty())
                                        whitePlayer += " " + whiteWords[j];
                                }
                                ArrayList<String> proValuesName = new ArrayList<>();
                                proValuesName.add(whitePlayer);
                                properties.put("PW", proValuesName);
                            }else{

                                proValues.add(line);
                                properties.put("PW", proValues);
                            }
                            break;
                        case 4:
                            // Same split as the white line, filling BR and PB instead.
                            String[] blackWords = line.split(" ");
                            if (blackWords.length >= 2) {
                                proValues.add(blackWords[blackWords.length - 1]);
                                properties.put("BR", proValues);
                                String blackPlayer = blackWords[0];
                                for (int j = 1; j < blackWords.length - 1; j++) {
                                    if(!blackWords[j].isEmpty()){
                                        blackPlayer += " " + blackWords[j];
                                    }
                                }
                                ArrayList<String> proValuesName = new ArrayList<>();
                                proValuesName.add(blackPlayer);
                                properties.put("PB", proValuesName);
                            }else{
                                proValues.add(line);
                                properties.put("PB", proValues);
                            }
                            break;
                        case 5:
                            proValues.add(line);
                            properties.put("PC", proValues);
                            break;
                        case 6:
                            // A non-numeric value throws here, which ends the parse with an empty
                            // map.
                            handicap = Integer.parseInt(line);
                            proValues.add(line);
                            properties.put("HA", proValues);
                            break;
                        case 8:
                            // Stores the integer komi plus one half, e.g. "6" gives 6.5f and the
                            // string "6.5"; a non-numeric line throws like the handicap line.
                            float km = Integer.parseInt(line) + 0.5f;
                            proValues.add(km + "");
                            properties.put("KM", proValues);
                            break;
                        case 9:
                            proValues.add(line);
                            properties.put("DT", proValues);
                            break;
                        case 11:
                            proValues.add(line);
                            properties.put("RE", proValues);
                            break;
                        case 7:
                            break;
                        case 10:
                            break;
                        case 12:
                            proValues.add(line);
                            properties.put("MV", proValues);
                            break;
                        default:
                            // Any other line is used only if it starts with "PM", and it needs at
                            // least 7 characters for the substrings below; a shorter one throws
                            // and empties the result.
                            if (line.startsWith("PM")) {
                                String sPos = line.substring(2, 4);
                                // Characters 3–4 name the node after lower-casing: (first − 'a') ×
                                // 26 + (second − 'a'), so "ab" gives 1 and "ba" gives 26. A
                                // repeated code replaces the earlier node in the map.
                                int pos = (sPos.toLowerCase().charAt(0) - 'a') * 26 + (sPos.toLowerCase().charAt(1) - 'a');
                                SGFNode node = new SGFNode();
                                node.isLeaf = true;
                                node.nodeID = pos;
                                node.parsedNode = true;
                                // Moves are chained by consecutive IDs, so the tree is a single
                                // line with no variations.
                                node.parentID = node.nodeID - 1;
                                node.nextStepID = node.nodeID + 1;

                                // Leaf flags are set from whichever neighbour is already present.
                                // An existing parent is marked non-leaf now, and a later successor
                                // marks this node non-leaf through the same check, so the order of
                                // PM lines does not matter.
                                SGFNode parentNode = sgfTree.get(node.parentID + "");
                                if(parentNode != null)
                                    parentNode.isLeaf = false;

                                SGFNode nextNode = sgfTree.get(node.nextStepID + "");
                                if(nextNode != null)
                                    node.isLeaf = false;

                                // Character 5 chooses the colour; anything other than "B" counts
                                // as white.
                                String turn = line.substring(4, 5).equals("B") ? "B" : "W";
                                Map<String, Object> moveProperty = new HashMap<>();
                                ArrayList<String> moveValues = new ArrayList<>();
                                String stonePos = line.substring(5, 7);
                                // Characters 6–7 are the point. If either is below 'A' (a digit or
                                // a space, for instance), the move gets an empty value. Otherwise
                                // each letter is lower-cased and moved back one, so "QD" becomes
                                // "pc".
                                if (stonePos.charAt(0) < 'A' || stonePos.charAt(1) < 'A') {
                                    moveValues.add("");
                                }else{
                                    moveValues.add("" + (char)(stonePos.toLowerCase().charAt(0) - 1) + (char)(stonePos.toLowerCase().charAt(1) - 1));
                                }

                                // The node's properties hold only the colour key, which is what
                                // SGFNode.moveStone looks up.
                                moveProperty.put(turn, moveValues);
                                node.properties = moveProperty;

                                sgfTree.put(node.nodeID + "", node);
                            }
                            break;
                    }
                }

                // Built only after every line is read, so both see the full header map.
                ngfRootNode.gameInfo = new SGFInfo(properties, "ngf");
                ngfRootNode.rootInfo = new SGFRootInfo(properties, "ngf");

                Map<String, Object> rootNodeProperties = new HashMap<>();
                // A handicap of 2 to 9 adds a fixed AB list of two-letter points to the root; 0, 1
                // and values above 9 add none. The points do not depend on the SZ line.
                if(handicap > 0){
                    ArrayList<String> abValues;
                    switch (handicap){
                        case 2:
                            abValues = new ArrayList<>();
                            abValues.add("pd");
                            abValues.add("dp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 3:
                            abValues = new ArrayList<>();
                            abValues.add("pd");
                            abValues.add("dp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 4:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("pd");
                            abValues.add("dp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 5:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("pd");
                            abValues.add("jj");
                            abValues.add("dp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 6:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("pd");
                            abValues.add("dj");
                            abValues.add("pj");
                            abValues.add("dp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 7:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("pd");
                            abValues.add("dj");
                            abValues.add("jj");
                            abValues.add("pj");
                            abValues.add("dp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 8:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("jd");
                            abValues.add("pd");
                            abValues.add("dj");
                            abValues.add("pj");
                            abValues.add("dp");
                            abValues.add("jp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        case 9:
                            abValues = new ArrayList<>();
                            abValues.add("dd");
                            abValues.add("jd");
                            abValues.add("pd");
                            abValues.add("dj");
                            abValues.add("jj");
                            abValues.add("pj");
                            abValues.add("dp");
                            abValues.add("jp");
                            abValues.add("pp");
                            rootNodeProperties.put("AB", abValues);
                            break;
                        default:
                            break;
                    }
                }
                // The root keeps its default empty properties map when no stones were added.
                if(rootNodeProperties.size() > 0)
                    ngfRootNode.properties = rootNodeProperties;
            }catch (Exception e){
                // Dropping any nodes already added makes every failure look the same to the
                // caller: an empty map.
                sgfTree.clear();
                e.printStackTrace();
            }
        }

        return sgfTree;
    }

}
