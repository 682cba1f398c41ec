/*
 * Converts the bytes of a GIB game record into SGF-style nodes, keyed by the decimal string of
 * each node's ID. The text between the \HS and \HE markers becomes a header map of key=value
 * pairs. Each line between \GS and \GE is then read: an INI line creates root node 0 and may give
 * a handicap, and each STO line creates one move node linked to its neighbours by ID arithmetic.
 * Once every line is read, the root gets game info, N and C properties and AB handicap stones.
 */
package com.galtator.kifu.GIB;

import com.galtator.kifu.SGF.SGFInfo;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.SGF.SGFRootInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GIBTree {

  /**
   * Static, so all calls share it; parseToSGFTree resets it to null on entry.
   */
  static public String errorString = null;
  /**
   * Returns an empty map when decoding fails or a marker is missing; a game line that throws is
   * printed and skipped, so the other lines still parse.
   */
  public static HashMap<String, SGFNode> parseToSGFTree(byte[] bytes, Charset charset)
  {
    errorString = null;
    String rawString = null;
    HashMap<String, SGFNode> results = new HashMap<>();
    try{
      if (charset != null) {
        // The charset name goes through String(byte[], String), which can throw
        // UnsupportedEncodingException; on failure rawString stays null and the empty map is
        // returned.
        rawString = new String(bytes, charset.name());
      } else {
        rawString = new String(bytes);
      }
    } catch (Exception e){
      e.printStackTrace();
    }
    
    if (rawString != null)
    {
      int startHS = rawString.indexOf("\\HS");
      if (startHS == -1) return results;
      // Skips the three characters of the \HS marker.
      int startPartStr = startHS + 3;
      int startHE = rawString.indexOf("\\HE");
      if (startHE == -1) return results;
      String headerString = rawString.substring(startPartStr, startHE);
      String[] headerStrings = headerString.split("\\[");
      Map headerMap = new HashMap();
      
      for (String aStr : headerStrings) {
        // Example: the piece "GAMETOTALNUM=3\]" plus a line end becomes "GAMETOTALNUM=3", giving
        // key GAMETOTALNUM and value ["3"].
        aStr = aStr.replace("\\]", "").replace("\r\n", "").replace("\r", "").replace("\n", "").replace("\\", "");
        String[] tmp = aStr.split("=");
        // Pieces with no '=', more than one '=', or an empty value (trailing empty strings are
        // dropped by split) are skipped; a repeated key overwrites the earlier one.
        if (tmp.length == 2) {
          List<String> valueArray = new ArrayList<>();
          valueArray.add(tmp[1]);
          headerMap.put(tmp[0], valueArray);
        }
      }
      
      // The game section is searched only after the header's end marker.
      int startGS = rawString.indexOf("\\GS", startHE);
      if (startGS == -1) return results;
      int endGE = rawString.indexOf("\\GE", startGS);
      if (endGE == -1) return results;
      // The substring starts at the \GS marker itself, so that marker is the first token of the
      // first line and never matches INI or STO.
      String GSPart = rawString.substring(startGS, endGE);
      // Splits on LF or CRLF line ends, whatever the platform's line separator; any leftover CR
      // is stripped from each line below.
      String[] lines = GSPart.split("\\r?\\n");
      int handicap = 0;
      for (String aLine : lines) {
        try{
          aLine = aLine.replace("\r\n", "").replace("\r", "").replace("\n", "");
          String[] elements = aLine.split(" ");
          if (elements[0].equals("INI")) {
            // The fourth field holds the handicap; shorter INI lines keep 0.
            if (elements.length >= 4)
              handicap = Integer.parseInt(elements[3]);
            SGFNode rootNode = new SGFNode();
            rootNode.isLeaf = true;
            rootNode.parsedNode = true;
            rootNode.parentID = -1;
            rootNode.nextStepID = 1;
            rootNode.nodeID = 0;
            results.put("" + rootNode.nodeID, rootNode);
          }
          if (elements[0].equals("STO")) {
            SGFNode moveNode = new SGFNode();
            moveNode.isLeaf = true;
            // Example: a third field of "5" gives nodeID 4, parentID 3 and nextStepID 5; a later
            // line with the same ID replaces this node in the map.
            moveNode.nodeID = Integer.parseInt(elements[2]) - 1;
            moveNode.parsedNode = true;
            moveNode.parentID = moveNode.nodeID - 1;
            moveNode.nextStepID = moveNode.nodeID + 1;
            // Leaf status is fixed in both directions because neighbours may already exist: an
            // existing parent stops being a leaf, and an existing next node makes this one a
            // non-leaf.
            SGFNode parentNode = results.get("" + moveNode.parentID);
            if (parentNode != null) {
              parentNode.isLeaf = false;
            }
            SGFNode nextNode = results.get("" + moveNode.nextStepID);
            if (nextNode != null) {
              moveNode.isLeaf = false;
            }

            // Only "1" means black; any other value is taken as white.
            String currentPlayer = (elements[3].equals("1")) ? "B": "W";
            
            Map<String, Object> moveNodeProperties = new HashMap();
            List<String> borW = new ArrayList<>();
            // Adding 97 maps 0 to 'a', so columns 3 and 15 give "dp".
            String location = (char)(Integer.parseInt(elements[4]) + 97) + ""  + (char)(Integer.parseInt(elements[5]) + 97);
            borW.add(location);
            moveNodeProperties.put(currentPlayer, borW);
            
            moveNode.properties = moveNodeProperties;
            results.put(""+moveNode.nodeID, moveNode);
          }
        } catch(Exception e){
          e.printStackTrace();
        }
      }
      
      // The root is looked up only after all lines, so header data is attached only if some line
      // produced node 0.
      SGFNode rootNode = results.get("0");
      if (rootNode != null) {
        rootNode.gameInfo = new SGFInfo(headerMap, "gib");
        rootNode.rootInfo = new SGFRootInfo(headerMap, "gib");
        Map<String, Object> rootNodeProperties = new HashMap();
        // The header's single-element lists are reused directly as SGF property values.
        if (headerMap.get("GAMETOTALNUM") != null)
            rootNodeProperties.put("N", headerMap.get("GAMETOTALNUM"));
        if (headerMap.get("GAMERESULT") != null)
            rootNodeProperties.put("C", headerMap.get("GAMERESULT"));
        if (handicap > 0) {
          // Fixed handicap stones placed on the star points
          List<String> abArray = new ArrayList<>();
          // A handicap of 1 or above 9 matches no case, so no AB property is set.
          switch (handicap) {
            case 9:
                abArray.add("dd");
                abArray.add("jd");
                abArray.add("pd");
                abArray.add("dj");
                abArray.add("jj");
                abArray.add("pj");
                abArray.add("dp");
                abArray.add("jp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 8:
                abArray.add("dd");
                abArray.add("jd");
                abArray.add("pd");
                abArray.add("dj");
                abArray.add("pj");
                abArray.add("dp");
                abArray.add("jp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 7:
                abArray.add("dd");
                abArray.add("pd");
                abArray.add("dj");
                abArray.add("jj");
                abArray.add("pj");
                abArray.add("dp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 6:
                abArray.add("dd");
                abArray.add("pd");
                abArray.add("dj");
                abArray.add("pj");
                abArray.add("dp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 5:
                abArray.add("dd");
                abArray.add("pd");
                abArray.add("jj");
                abArray.add("dp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 4:
                abArray.add("dd");
                abArray.add("pd");
                abArray.add("dp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 3:
                abArray.add("pd");
                abArray.add("dp");
                abArray.add("pp");
                rootNodeProperties.put("AB", abArray);
                break;
              case 2:
                abArray.add("pd");
                abArray.add("dp");
                rootNodeProperties.put("AB", abArray);
                break;
          }
        }
        // When nothing was added, the root's properties field is left as it was.
        if (rootNodeProperties.size() > 0)
          rootNode.properties = rootNodeProperties;
      }
    }
    return results;
  }
}
