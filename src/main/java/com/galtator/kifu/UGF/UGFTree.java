/*
 * Turns UGI text into the same id-keyed SGFNode map used for SGF games. The bytes are decoded and
 * split into lines, and a status value walks through the [Header], [Files] and [Data] sections.
 * Header key=value pairs are collected into a root property map. Data lines become one node per
 * move, chained by consecutive ids, and moves numbered 0 are gathered as setup stones. After the
 * loop, root node "0" gets SGFInfo and SGFRootInfo built from the header map, plus any comment and
 * setup stones.
 */
package com.galtator.kifu.UGF;

import com.galtator.kifu.SGF.SGFInfo;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.SGF.SGFRootInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UGFTree {

    /**
     * Static and shared by all callers. It is cleared to null at the start of every parse.
     */
    public static String errorString;
    public static HashMap<String, SGFNode> parseToSGFTree(byte[] bytesData, Charset charset) {
        errorString = null;

        HashMap<String, SGFNode> nodesMap = new HashMap<>();

        String str = null;
        try {
            if (charset != null) {
                // charset.name() is passed to the String constructor. If the decode fails, the
                // stack trace is printed, str stays null and an empty map is returned.
                str = new String(bytesData, charset.name());
            }else {
                str = new String(bytesData);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        if (str != null) {
            // Splits only on the running platform's line separator. Any leftover carriage return
            // or newline in header values is stripped further down.
            String[] sgfLines = str.split(System.getProperty("line.separator"));

            // 0 means before [Header], 1 inside the header, 2 inside [Files], and 3 inside [Data].
            // Lines in [Files] are read but ignored.
            int status = 0;
            String coordinateType="";
            int Size=19;
            Map<String, Object> root = new HashMap<>();
            ArrayList<String> AB = new ArrayList<>();
            ArrayList<String> AW = new ArrayList<>();
            for (String line : sgfLines) {
                if (line.contains("[Header]") && status==0) {
                    //build root
                    status = 1;
                    SGFNode root_node = new SGFNode();
                    root_node.isLeaf = true;
                    root_node.parsedNode = true;
                    root_node.parentID = -1;
                    // The root always points at id 1 as its next step, because the first numbered
                    // move gets id 1.
                    root_node.nextStepID = 1;
                    root_node.nodeID = 0;
                    nodesMap.put(root_node.nodeID + "", root_node);
                } else  if (line.contains("[Files]")  && status!=0) {
                    status = 2;
                }else  if (line.contains("[Data]")  && status!=0) {
                    status = 3;
                } else {
                    if(status==1){
                        String[] splitItem = line.split("=");
                        // A header line is used only if it splits into exactly two parts on "=". A
                        // value that itself contains "=" is dropped.
                        if(splitItem.length ==2) {
                            ArrayList<String> values= new ArrayList<String>();
                            String value = splitItem[1].replace("\r\n","").replace("\r","").replace("\n","");
                            values.add(value);
                            root.put(splitItem[0], values);
                            if(splitItem[0].equals("CoordinateType")){
                                coordinateType = value;
                            }
                            // If Size does not parse, it stays 19 and the stack trace is printed.
                            if(splitItem[0].equals("Size")){
                                try {
                                    Size = Integer.parseInt(value);
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }
                    if(status==3) {
                        // A data line needs exactly four comma-separated fields. Field 0 is the
                        // coordinate, the first letter of field 1 is the colour, and field 2 is
                        // the move number used as the node id.
                        String[] splitItem = line.split(",");
                        if(splitItem.length == 4) {
                            String color = splitItem[1].substring(0,1);
                            if(color.equals("B")||color.equals("W")) {
                                String sgf = splitItem[0].toLowerCase();
                                int nodeID = Integer.parseInt(splitItem[2]);
                                if(coordinateType.equals("IGS")) {
                                    // IGS counts rows from the bottom; flip to SGF row order
                                    char y = (char)('a'+(Size+('a'-sgf.charAt(1))-1));
                                    sgf = ""+sgf.charAt(0)+y;
                                }
                                // Move number 0 holds setup stones, which go to AB or AW on the
                                // root instead of becoming nodes.
                                if(nodeID==0){
                                    if(color.equals("B")) {
                                        AB.add(sgf);
                                    } else {
                                        AW.add(sgf);
                                    }
                                } else {
                                    SGFNode node_parent = null;
                                    SGFNode node_next = null;
                                    SGFNode node = new SGFNode();
                                    node.isLeaf = true;
                                    node.nodeID = nodeID;
                                    node.parsedNode = true;
                                    // Moves form a single line with no variations. Node n always
                                    // links to n-1 and n+1, whether or not those nodes exist.
                                    node.parentID = node.nodeID-1;
                                    node.nextStepID = node.nodeID+1;
                                    node_parent = nodesMap.get(node.parentID+"");
                                    // A node's isLeaf is cleared both when its successor already
                                    // exists and when a later line adds that successor, so the
                                    // lines may arrive in any order.
                                    if(node_parent!=null) {
                                        node_parent.isLeaf = false;
                                    }
                                    node_next = nodesMap.get(node.nextStepID+"");
                                    if(node_next!=null) {
                                        node.isLeaf = false;
                                    }

                                    Map<String, Object> properties = new HashMap<String, Object>();

                                    ArrayList<String> values= new ArrayList<String>();
                                    // A row or column letter at 't' or later is stored as an empty
                                    // value, so a coordinate such as "tt" becomes "".
                                    if((sgf.charAt(0)<'t') && (sgf.charAt(1)<'t')){
                                        values.add(sgf);
                                    }else{
                                        values.add("");
                                    }
                                    properties.put(color, values);
                                    node.properties = properties;

                                    nodesMap.put(node.nodeID + "", node);
                                }
                            }
                        }
                    }
                }
            }
            // The root exists only if a [Header] line was found. Without one, the move nodes are
            // returned with no root node "0".
            SGFNode root_node = nodesMap.get("0");
            if(root_node!=null) {
                root_node.gameInfo = new SGFInfo(root,"ugi");
                root_node.rootInfo = new SGFRootInfo(root,"ugi");
                Map<String, Object> properties = new HashMap<String, Object>();
                // The UGI Comment value is copied as-is into the SGF C property. The setup lists
                // are added only when they hold stones.
                if(root.get("Comment")!=null){
                    properties.put("C", root.get("Comment"));
                }
                if(AB.size()>0){
                    properties.put("AB", AB);
                }
                if(AW.size()>0){
                    properties.put("AW", AW);
                }
                root_node.properties = properties;
            }
        }
        return nodesMap;
    }

    private SGFNode buildRootNode() {
        return null;
    }

}
