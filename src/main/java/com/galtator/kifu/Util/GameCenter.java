/*
 * Keeps one or more game records as a flat map from decimal ID strings to SGFNode objects, and
 * moves a cursor through them. Nodes link by parentID, by nextStepID (the main continuation), by
 * isLeaf, and by otherVaris, which sits on the main child and lists that child's sibling
 * variations. loadFile or makeNewGame fills the map, sets nextNewNodeId and collects the game
 * roots. Navigation methods then move currentNode and keep sgfNodes as the path from the game root
 * to it. Editing methods add setup, pass or try-stone nodes and relink. Try stones are nodes left
 * out of nodesMap, and stepping back unlinks them again.
 */
package com.galtator.kifu.Util;

import com.galtator.kifu.GIB.GIBTree;
import com.galtator.kifu.NGF.NGFTree;
import com.galtator.kifu.SGF.SGFInfo;
import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.SGF.SGFRootInfo;
import com.galtator.kifu.SGF.SGFTree;
import com.galtator.kifu.UGF.UGFTree;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class GameCenter {
    /**
     * Every lookup builds its key as nodeID + "", so keys must be plain decimal strings;
     * setUpGames expects the first game's root under "0". A node missing from this map is treated
     * as a try stone by toPre and removeAllTryStones.
     */
    public HashMap<String, SGFNode> nodesMap = new HashMap<String, SGFNode>(); // map to store all the nodes and their IDs
    /**
     * Normally equal to the last element of sgfNodes; null when no game is available.
     */
    public SGFNode currentNode;
    /**
     * Root of the game currently selected, kept in step with gameNumber by setUpGames and toStart.
     */
    public SGFNode rootNode;
    /**
     * Entry 0 is node "0"; the later entries are the roots listed in that node's otherVaris.
     */
    public ArrayList<SGFNode> games = new ArrayList<>(); // store all the variants of the games
    public int gameNumber = 0; // index for the variants of games
    /**
     * Number of nodes after the game root when following nextStepID until a leaf; toStart computes
     * it.
     */
    public int totalMovesForMainBranch = 0;
    public String fileName = "";
    public boolean isGameLoaded = false;

    /**
     * Next ID for a created node, starting one above the largest numeric key so new IDs never
     * collide with loaded ones; for example, keys 0 to 57 give 58.
     */
    private Integer nextNewNodeId = 0;

    /**
     * Index 0 is the game root. Stepping back pops the tail and reads the new tail, so the list
     * must never skip a level.
     */
    public ArrayList<SGFNode> sgfNodes = new ArrayList<>(); // the path from the root to the current node

    /**
     * Picks a parser by extension, ignoring case. For ugi, gib and ngf the parser returns the map
     * directly and success means it is non-empty; even on failure, nodesMap has already been
     * replaced by that empty result. Any other extension goes through SGFReader, and nodesMap is
     * replaced only on success.
     */
    public boolean loadFile(String extension, byte[] fileContentBytes, Charset encoding, String fn) {
        boolean result = false;
        if (extension.equalsIgnoreCase("ugi")) {
            nodesMap = UGFTree.parseToSGFTree(fileContentBytes, encoding);
            result = !nodesMap.isEmpty();
        } else if (extension.equalsIgnoreCase("gib")) {// load gib file and convert format
            nodesMap = GIBTree.parseToSGFTree(fileContentBytes, encoding);
            result = !nodesMap.isEmpty();
        } else if (extension.equalsIgnoreCase("ngf")) {
            nodesMap = NGFTree.parseToSGFTree(fileContentBytes, encoding);
            result = !nodesMap.isEmpty();
        } else {
            // decode the file content using the given encoding
            String content = new String(fileContentBytes, encoding);
            // convert the content to byte[] using UTF-8 encoding for parsing the file content
            fileContentBytes = content.getBytes(StandardCharsets.UTF_8);
            SGFReader sgfReader = new SGFReader();
            // Only the exact return string "error" counts as failure.
            result = !sgfReader.loadSGF(fileContentBytes, encoding).equals("error");
            if (result) {
                nodesMap = sgfReader.nodesMap;
            }
        }
        if (result) {
            isGameLoaded = true;
            // The stored name always ends in ".sgf" whatever the source format; for example, fn
            // "match" loaded from a gib file becomes "match.sgf".
            fileName = fn + ".sgf";
            setUpGames();
        }
        return result;
    }

    /**
     * Resets every list and builds one root with ID 0, parentID -1 and no children, so navigation
     * and editing can start at once. gameInfo and rootInfo are built from the default properties
     * because later code reads them from the game root. isGameLoaded stays false because nothing
     * came from a file.
     */
    public void makeNewGame() {
        // make a new game with an empty sgf file
        fileName = "game.sgf";
        // set up an empty sgf file
        nodesMap.clear();
        games.clear();
        sgfNodes.clear();
        currentNode = null;
        SGFNode root = new SGFNode();
        root.nodeID = 0;
        root.parentID = -1;
        root.isLeaf = true;
        Map<String, Object> properties = getProperties();
        // str keeps a JSON text of the same property map.
        root.str = new JSONObject(properties).toString();
        root.properties = properties;
        root.gameInfo = new SGFInfo(root.properties, "sgf");
        root.rootInfo = new SGFRootInfo(root.properties, "sgf");
        // Key "0" is what setUpGames and the other lookups expect for the first root.
        nodesMap.put(root.nodeID + "", root);
        gameNumber = 0;
        currentNode = root;
        sgfNodes.add(root);
        games.add(currentNode);
        isGameLoaded = false;

        // With only key 0 in the map, new nodes start at ID 1.
        nextNewNodeId = findMaxNodeId() + 1;
    }

    /**
     * Each value is a one-element mutable ArrayList because other methods cast property values to
     * ArrayList<String> and add to or remove from them.
     */
    private static Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("CA", new ArrayList<>(List.of("UTF-8")));
        properties.put("FF", new ArrayList<>(List.of("4")));
        properties.put("GM", new ArrayList<>(List.of("1")));
        properties.put("SZ", new ArrayList<>(List.of("19")));
        properties.put("AP", new ArrayList<>(List.of("SGFReader:2.1")));
        properties.put("KM", new ArrayList<>(List.of("6.5")));
        // Get the current date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        properties.put("DT", new ArrayList<>(List.of(currentDate)));
        return properties;
    }

    void setUpGames() {
        /*
        1. games list will be cleared and add to the rootNode
        2. if there are otherVari, also add to the rootNode;
        3. gameNumber = 0;
        4. rootNode will be assigned;
         */

        games.clear();
        sgfNodes.clear();
        // Computed from the freshly loaded map before any node is created.
        nextNewNodeId = findMaxNodeId() + 1;
        gameNumber = 0;
        // The map must contain "0"; otherwise rootNode is null and parseNode throws.
        SGFNode rootNode = nodesMap.get("0");
        // parseNode runs first so that properties are filled before the info objects read them.
        rootNode.parseNode();

        rootNode.gameInfo = new SGFInfo(rootNode.properties, "sgf");
        rootNode.rootInfo = new SGFRootInfo(rootNode.properties, "sgf");
        games.add(rootNode);
        this.currentNode = rootNode;
        this.rootNode = this.currentNode;
        sgfNodes.add(rootNode);
        // The first root's otherVaris list the other games in the file. IDs missing from the map
        // are skipped, so games can be shorter than that list.
        if (rootNode.otherVaris != null) {
            for (String variId : rootNode.otherVaris) {
                SGFNode varRootNode = nodesMap.get(variId);
                if (varRootNode != null) {
                    varRootNode.parseNode();
                    varRootNode.gameInfo = new SGFInfo(varRootNode.properties, "sgf");
                    varRootNode.rootInfo = new SGFRootInfo(varRootNode.properties, "sgf");
                    games.add(varRootNode);
                }
            }
        }
    }

    /**
     * There is no bounds check here; an out-of-range number makes toStart set currentNode to null.
     */
    public void setGameNumber(int gameNumber) { // change the game index
        this.gameNumber = gameNumber;
        toStart();
    }

    public void toStart() {
        // reset to the initial position of the current game
        totalMovesForMainBranch = 0;
        // games.size() > gameNumber also covers the empty list; a negative gameNumber would still
        // throw in get.
        if (!games.isEmpty() && games.size() > gameNumber) {
            currentNode = games.get(gameNumber);
            sgfNodes.clear();
            sgfNodes.add(currentNode);
            // count the moves of the main branch
            SGFNode iter = currentNode;
            int mCount = 0;
            // Walks the main line only, stopping at a leaf or at a nextStepID missing from the
            // map; for example, root → 1 → 2 (leaf) gives 2.
            while (iter != null && !iter.isLeaf) {
                iter = nodesMap.get(iter.nextStepID + "");
                if (iter != null) {
                    mCount++;
                }
            }
            totalMovesForMainBranch = mCount;
        } else { // no game available
            currentNode = null;
            sgfNodes.clear();
        }
        // rootNode follows whichever game was chosen and becomes null when none is available.
        rootNode = currentNode;
    }

    /**
     * Steps back one node along sgfNodes; it fails at a game root (parentID -1) or with an empty
     * path. With keepTheSavedTrustStone true, only try stones can be stepped back from and a saved
     * node blocks the move. A popped try stone is unlinked. As a variation, its ID is removed from
     * the sibling list on the parent's main child. As the main child of a saved parent, the parent
     * becomes a leaf again.
     */
    public boolean toPre(Boolean keepTheSavedTrustStone) {
        if (currentNode == null || currentNode.parentID == -1 || sgfNodes.isEmpty()) {
            return false;
        }
        // The tail of the path, which navigation keeps equal to currentNode.
        SGFNode tmpCurrentNode = sgfNodes.get(sgfNodes.size() - 1);
        if (nodesMap.containsKey(tmpCurrentNode.nodeID + "") && keepTheSavedTrustStone) {
            return false;
        }
        sgfNodes.remove(tmpCurrentNode);
        currentNode = sgfNodes.get(sgfNodes.size() - 1);
        if (!nodesMap.containsKey(tmpCurrentNode.nodeID + "")) { // this is a try stone
            if (currentNode.nextStepID != tmpCurrentNode.nodeID) { // tmpCurrentNode is a variation
                // remove tmpCurrentNode from alternative branches of currentNode which has the same parentNode
                SGFNode theFirstOfVars = getNextNode(currentNode);
                if (theFirstOfVars != null) {
                    theFirstOfVars.otherVaris.remove(tmpCurrentNode.nodeID + "");
                }
            }
            if (nodesMap.containsKey(currentNode.nodeID + "") && currentNode.nextStepID == tmpCurrentNode.nodeID) { // the try stone is inserted at the starting of the variation
                currentNode.isLeaf = true;
            }
        }
        return true;
    }

    /**
     * Follows nextStepID to a node that must be in the map, so a try stone cannot be re-entered
     * after stepping back from it. With randVar, the main child and every variation found in the
     * map get an equal chance; for example, one main child plus two variations gives nextInt(3).
     */
    public boolean toNext(Boolean randVar) { // forward to the next node
        if (currentNode == null || currentNode.isLeaf) {
            return false;
        }
        SGFNode node = nodesMap.get(currentNode.nextStepID + "");
        if (node == null) {
            return false;
        }
        if (randVar) {
            // consider other vars
            ArrayList<SGFNode> candidate = new ArrayList<>();
            candidate.add(node);
            ArrayList<String> other_vars = node.otherVaris;
            for (String var : other_vars) {
                SGFNode node_var = nodesMap.get(var);
                if (node_var != null) {
                    candidate.add(node_var);
                }
            }
            int pickNumber = 0;
            if (candidate.size() > 1) {
                // we need to pick a new variant randomly
                Random rand = new Random();
                pickNumber = rand.nextInt(candidate.size());
            }
            node = candidate.get(pickNumber);
        }
        currentNode = node;
        sgfNodes.add(node);
        return true;
    }

    /**
     * removeAll clears trailing try stones and always reports success. Otherwise, a current node
     * carrying siblings takes one step back. If it has none, nodes are popped until reaching a
     * node whose main child has variations. If no such node exists, toStart resets to the game
     * root.
     */
    public boolean preFork(boolean removeAll) {
        if (currentNode == null) {
            return false;
        }
        if (removeAll) {
            removeAllTryStones();
            return true;
        }
        if (currentNode.parentID == -1) { // the start of the game
            return false;
        } else if (!currentNode.otherVaris.isEmpty()) { // there is another branch available
            toPre(false);
            return true;
        } else {
            // Unlike toPre, this loop pops nodes without unlinking any try stones it passes.
            while (currentNode.parentID != -1) {
                sgfNodes.remove(sgfNodes.size() - 1);
                currentNode = sgfNodes.get(sgfNodes.size() - 1);
                SGFNode node = nodesMap.get(currentNode.nextStepID + "");
                if (node != null && !node.otherVaris.isEmpty()) { // there is another branch available
                    return true;
                }
            }
            toStart();
            return true;
        }
    }

    /**
     * Pops try stones from the end of the path and unlinks only the first one after the last saved
     * node, because the later ones are reachable only through it.
     */
    public void removeAllTryStones() {
        // remove all the try stones from the current node to the last real one that starts a variant or the rootNode.
        // In doing so, other variants will be kept. Therefore, instead of removing, we need to change the link between nodes.
        if (currentNode == null) {
            return;
        }
        SGFNode curNode = currentNode;
        SGFNode keepStone = null;
        // Example: with the path root, 5, T1, T2 where T1 and T2 are try stones, T2 is popped,
        // then T1, and the loop stops at 5 with keepStone = T1.
        while (nodesMap.get(curNode.nodeID + "") == null && !sgfNodes.isEmpty()) { // the current one is a tryStone, which is not part of the real tree
            keepStone = sgfNodes.remove(sgfNodes.size() - 1);
            curNode = sgfNodes.get(sgfNodes.size() - 1);
        }
        if (!sgfNodes.isEmpty()) {
            currentNode = sgfNodes.get(sgfNodes.size() - 1);
        } else {
            currentNode = null;
        }
        if (currentNode != null && keepStone != null) {
            // Whether the parent loses its only child or just one variation decides which link is
            // undone.
            if (currentNode.nextStepID == keepStone.nodeID) { // keepStone is one of the tryStone root
                currentNode.isLeaf = true;
            } else { // keepStone is a variant
                // remove keepStone from alternative variants
                SGFNode tmpNode = nodesMap.get(currentNode.nextStepID + "");
                if (tmpNode != null) {
                    tmpNode.otherVaris.remove(keepStone.nodeID + "");
                }

            }
        }
    }

    /**
     * Returns 0 for an empty map or when no key is numeric, so the next new ID becomes 1.
     */
    private int findMaxNodeId() {
        Set<String> keys = nodesMap.keySet();
        int maxInt = 0;
        for (String key : keys) {
            try {
                int keyInt = Integer.parseInt(key);
                if (keyInt > maxInt) {
                    maxInt = keyInt;
                }
            } catch (NumberFormatException e) {
                // The key is not an integer, just skip
                e.printStackTrace();
            }
        }
        return maxInt;
    }

    /**
     * Gathers the current node's AB coordinates and then its AW coordinates. It returns null
     * rather than an empty list when there are none or when no node is current. Property values
     * are cast unchecked to ArrayList<String>.
     */
    public ArrayList<String> placedStones() {
        if (currentNode == null) {
            return null;
        }
        ArrayList<String> stones = new ArrayList<>();
        String[] colors = {"AB", "AW",};
        for (String s : colors) {
            if (currentNode.properties.containsKey(s)) {
                stones.addAll((ArrayList<String>) currentNode.properties.get(s));
            }
        }
        if (!stones.isEmpty()) {
            return stones;
        } else {
            return null;
        }
    }

    /**
     * LB entries have the form "coord:label". An existing label on cor is removed, and the LB key
     * goes away once the list is empty. Otherwise a new label is chosen one above the highest
     * existing letter label (numLetter true) or numeric label (false). Example: with "aa:A" and
     * "bb:C" the next letter is 'D'; with "cc:3" the next number is 4.
     */
    public void toggleMarkupLB(String cor, boolean numLetter) { // add an alphabet or a number to a position

        if (currentNode == null) { // no game loaded
            return;
        }

        ArrayList<String> lb = (ArrayList<String>) currentNode.properties.get("LB");
        // The list is stored before the search so that the add branch below writes straight into
        // the node.
        if (lb == null) {
            lb = new ArrayList<>();
            currentNode.properties.put("LB", lb);
        }

        String markToRemove = null;

        for (String mark : lb) {
            // Only the first label on that coordinate is removed; any duplicates remain.
            if (mark.startsWith(cor + ":")) {
                markToRemove = mark;
                break;
            }
        }

        if (markToRemove != null) { // the mark exists, remove it
            lb.remove(markToRemove);
            if (lb.isEmpty()) {
                currentNode.properties.remove("LB");
            }
            return;
        } else { // the mark does not exist, add it
            // find the label that needs to be added
            char nextLetter = 'A';
            int nextNum = 1;
            for (String mark : lb) {
                String cm[] = mark.split(":");
                if (cm.length != 2) { // not a markup
                    continue;
                }
                String sCm = cm[1];
                if (numLetter) { // try to find letter
                    if (sCm.length() != 1 || !Character.isLetter(sCm.charAt(0))) { // not a letter
                        continue;
                    }
                    // Any single letter counts, compared by character code, so a lowercase label
                    // such as "a" makes the next one 'b'.
                    nextLetter = (char) Math.max(nextLetter, sCm.charAt(0) + 1);
                } else { // try to add number
                    if (!sCm.matches("\\d+")) { // not a number
                        continue;
                    }
                    nextNum = Math.max(nextNum, Integer.parseInt(sCm) + 1);
                }
            }
            if (numLetter) { // add letter
                lb.add(cor + ":" + nextLetter);
            } else { // add number
                lb.add(cor + ":" + nextNum);
            }
        }
    }

    /**
     * Empty strings remove N and C; non-empty ones replace them with one-element lists. HO is set
     * to "1" only when it is absent, so an existing value is kept.
     */
    public void updateNodeAnnotation(SGFNode theNode, String nodeName, String nodeComment, int[] densityInfluence, boolean hotspot) {
        if (theNode == null) {
            return;
        }
        // nodeName: node name
        // nodeComment: node comment
        // densityInfluence: array[2], an index into the move annotations (TE, BM, IT, DO) and
        //                   into the position annotations (GB, GW, DM, UC); -1 removes the group.
        // hotspot: true for hotspot

        // first check nodeName and nodeComment
        if (nodeName.isEmpty()) {
            theNode.properties.remove("N");
        } else {
            ArrayList<String> tmpList = new ArrayList<>();
            tmpList.add(nodeName);
            theNode.properties.put("N", tmpList);
        }
        if (nodeComment.isEmpty()) {
            theNode.properties.remove("C");
        } else {
            ArrayList<String> tmpList = new ArrayList<>();
            tmpList.add(nodeComment);
            theNode.properties.put("C", tmpList);
        }

        // deal with hotspot
        if (hotspot) {
            if ((theNode.properties.get("HO") == null)) {
                ArrayList<String> tmpList = new ArrayList<>();
                tmpList.add("1");
                theNode.properties.put("HO", tmpList);
            }
        } else {
            theNode.properties.remove("HO");
        }

        // deal with density and influence
        String[][] markupArray = {{"TE", "BM", "IT", "DO"}, {"GB", "GW", "DM", "UC"}};
        // Annotation groups are left untouched unless exactly two indices are given.
        if (densityInfluence != null && densityInfluence.length == 2) {
            ArrayList<ArrayList<String>> markup = new ArrayList<>();
            markup.add(new ArrayList<>(List.of(markupArray[0])));
            markup.add(new ArrayList<>(List.of(markupArray[1])));
            for (int i = 0; i < densityInfluence.length; i++) {
                int toAdd = densityInfluence[i];
                ArrayList<String> arr = markup.get(i);
                // Every value must be -1 or 0 to 3, since arr.get throws for anything else.
                if (toAdd == -1) { // need to remove all
                    for (String key : arr) {
                        theNode.properties.remove(key);
                    }
                } else {
                    String key = arr.get(toAdd);
                    // If the chosen key is already present the group is left as it is, so calling
                    // again does not toggle it off. Clearing the group first keeps at most one key
                    // per group; for example, {1, -1} clears TE, IT and DO, sets BM to "1", and
                    // removes GB, GW, DM and UC.
                    if (theNode.properties.get(key) == null) { // toAdd is not set yet; remove all and then add
                        for (String remove : arr) {
                            theNode.properties.remove(remove);
                        }
                        ArrayList<String> tmpList = new ArrayList<>();
                        tmpList.add("1");
                        theNode.properties.put(key, tmpList);
                    }
                }
            }
        }
    }

    /**
     * s is the property key and c the coordinate; each call adds c or removes it. The contains
     * check keeps duplicates out, and an emptied list drops the key.
     */
    public void toggleMarkup(String c, String s) { // add markup to currentNode
        if (currentNode == null) {
            return;
        }
        if (s == null) {
            return;
        }
        ArrayList<String> markup = (ArrayList<String>) currentNode.properties.get(s);
        if (markup == null) {
            markup = new ArrayList<>();
            currentNode.properties.put(s, markup);
        }
        if (markup.contains(c)) { // remove the markup
            markup.remove(c);
            if (markup.isEmpty()) {
                currentNode.properties.remove(s);
            }
        } else {
            markup.add(c);
        }
    }

    /**
     * "B" in any case selects AB and any other color selects AW. On a node that already has setup
     * properties, a position found in AB or AW is removed from both, whatever color was asked for,
     * so a black setup stone clicked as white is removed rather than recolored. AE is not touched
     * in that case. Otherwise a new setup node is created as a child.
     */
    public void addPlaceStone(String position, String color) { // trust stones and special take back
        // first need to check whether there are AB or AW, if there are
        // then further need to check whether the position is in this propertyList
        // if it is, then remove. if it is not, then add
        if (currentNode == null || position == null) {
            return;
        }
        // Properties must be parsed before they are checked or changed.
        currentNode.parseNode(); // need to parse the current node for this
        String key;
        if (color.equalsIgnoreCase("B")) {
            key = "AB";
        } else {
            key = "AW";
        }
        // the current node contains stones belonging to setup; need to put this stone to the current node
        if (currentNode.properties.containsKey("AB") || currentNode.properties.containsKey("AW") || currentNode.properties.containsKey("AE")) {
            boolean delete = false;
            String[] keyAll = {"AB", "AW"};
            for (String k : keyAll) {
                ArrayList<String> stones = (ArrayList<String>) currentNode.properties.get(k);
                if (stones != null && stones.contains(position)) {
                    stones.remove(position); // this stone is already placed to the current position, just remove it
                    if (stones.isEmpty()) {
                        currentNode.properties.remove(k);
                    }
                    delete = true;
                }
            }
            if (!delete) {
                // the stone is not in the result, just add position
                if (!currentNode.properties.containsKey(key)) {
                    currentNode.properties.put(key, new ArrayList<>());
                }
                ArrayList<String> tmp = (ArrayList<String>) currentNode.properties.get(key);
                tmp.add(position);
            }
        } else {
            // the current node does not contain AB, or AW; need to create a new node to put the stone
            createNewStoneNode(position, key);
        }
    }

    /**
     * Marks a position empty with AE. On a setup node, the position is removed from AB, AW and AE
     * wherever it appears, and it is added to AE only when none of them held it, so a second call
     * undoes the first. On any other node, a new child holding only the AE entry is created.
     */
    public void hideStone(String position) { // trust stones and special take back
        if (currentNode == null) {
            return;
        }
        currentNode.parseNode();
        if (currentNode.properties.containsKey("AB") || currentNode.properties.containsKey("AW") || currentNode.properties.containsKey("AE")) {
            boolean delete = false;
            ArrayList<String> stones = (ArrayList<String>) currentNode.properties.get("AB");
            if (stones != null && stones.contains(position)) {
                stones.remove(position);
                if (stones.isEmpty()) {
                    currentNode.properties.remove("AB");
                }
                delete = true;
            }
            stones = (ArrayList<String>) currentNode.properties.get("AW");
            if (stones != null && stones.contains(position)) {
                stones.remove(position);
                if (stones.isEmpty()) {
                    currentNode.properties.remove("AW");
                }
                delete = true;
            }
            stones = (ArrayList<String>) currentNode.properties.get("AE");
            if (stones != null && stones.contains(position)) {
                stones.remove(position);
                if (stones.isEmpty()) {
                    currentNode.properties.remove("AE");
                }
                delete = true;
            }
            if (!delete) {
                ArrayList<String> aeStones = (ArrayList<String>) currentNode.properties.get("AE");
                if (aeStones != null) {
                    aeStones.add(position);
                } else {
                    aeStones = new ArrayList<>();
                    aeStones.add(position);
                    currentNode.properties.put("AE", aeStones);
                }
            }
        } else {
            // the current node does not contain AB, or AW; need to create a new node to put the stone
            createNewStoneNode(position, "AE");
        }
    }

    /**
     * The new node is stored in nodesMap, so unlike a try stone it is permanent. It becomes the
     * main child when the current node was a leaf, and is otherwise appended to the main child's
     * sibling list. It then becomes current and the path's tail.
     */
    private void createNewStoneNode(String position, String key) {
        SGFNode newStone = new SGFNode();
        newStone.isLeaf = true;
        newStone.nodeID = nextNewNodeId;
        nextNewNodeId++;
        newStone.parentID = currentNode.nodeID;
        ArrayList<String> stoneL = new ArrayList<>();
        stoneL.add(position);
        newStone.properties.put(key, stoneL);

        if (currentNode.isLeaf) {
            currentNode.isLeaf = false;
            currentNode.nextStepID = newStone.nodeID;
        } else { // there is existing nextStepID, so it is a variant
            SGFNode nextNode = nodesMap.get(currentNode.nextStepID + "");
            if (nextNode != null) {
                nextNode.otherVaris.add(newStone.nodeID + "");
            }
        }
        nodesMap.put(newStone.nodeID + "", newStone);
        currentNode = newStone;
        sgfNodes.add(currentNode);
    }

    /**
     * Registering the try stone in nodesMap turns it into a saved node, so toPre and
     * removeAllTryStones no longer unlink it.
     */
    public void addSelfGameStone(String position, String color) {
        putTryStone(position, color);
        nodesMap.put(currentNode.nodeID + "", currentNode);// we need to add this stone to the nodesMap as a node before we change toPre
    }

    /**
     * Creates a child that is linked from the current node but kept out of nodesMap, which marks
     * it as a try stone. color is used directly as the property key. If the main child is itself a
     * try stone (absent from the map), nextStepID is overwritten, so the new stone replaces it in
     * the chain.
     */
    public void putTryStone(String position, String color) {
        if (currentNode == null) {
            return;
        }
        SGFNode tmpNode = new SGFNode();
        tmpNode.isLeaf = true;
        tmpNode.parentID = currentNode.nodeID;
        tmpNode.nodeID = nextNewNodeId;
        nextNewNodeId++;
        if (currentNode.isLeaf) {
            currentNode.nextStepID = tmpNode.nodeID;
        } else { // there is existing nextStepID, so it is a variant
            SGFNode tmpNextNode = nodesMap.get(currentNode.nextStepID + "");
            if (tmpNextNode != null) {
                tmpNextNode.otherVaris.add(tmpNode.nodeID + "");
            } else { // tmpNextNode is not in the tree, it is just a tryStone
                currentNode.nextStepID = tmpNode.nodeID;
            }
        }
        // Set in every branch because the current node now has a child.
        currentNode.isLeaf = false;

        // now deal with the node properties
        ArrayList<String> tmpList = new ArrayList<>();
        tmpList.add(position);
        tmpNode.properties.put(color, tmpList);
        currentNode = tmpNode;
        sgfNodes.add(currentNode);
    }

    /**
     * Advances along the main line until the next node has variations, the line ends, or the next
     * ID is missing. On the first step a branching node is still entered, so repeated calls make
     * progress. Example: A → B (has variations) → C → D (has variations) stops at C.
     */
    public boolean nextFork() { //move to the next
        if (currentNode == null || currentNode.isLeaf) {
            return false;
        }
        int counter = 0;
        while (true) {
            counter++;
            SGFNode node = nodesMap.get(currentNode.nextStepID + "");
            // Returns true even when nothing moved, such as when the next node is a try stone
            // outside the map.
            if (node == null) { //reach a fork
                return true;
            } else if (!node.otherVaris.isEmpty()) { //reach a fork
                if (counter == 1) {
                    sgfNodes.add(node);
                    currentNode = node;
                    if (node.isLeaf) {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                sgfNodes.add(node);
                currentNode = node;
                if (node.isLeaf) {
                    return true;
                }
            }
        }
    }

    /**
     * Reuses an existing pass by the same color among the next nodes when there is one. Otherwise
     * it creates a saved node whose value is an empty string. A pass here is an empty list, a
     * value not two characters long, or a value with either character at or above 't'; for
     * example, "tt" and "" are passes and "dd" is not.
     */
    public boolean makePassStone(String color) {
        if (currentNode == null) {
            return false;
        }
        currentNode.parseNode();
        String theKey;
        if (color.equalsIgnoreCase("B")) {
            theKey = "B";
        } else {
            theKey = "W";
        }
        if (!currentNode.isLeaf) {
            // check whether there are pass moves in the variants.
            // if so, just go to that pass move
            ArrayList<SGFNode> nextNodes = getNextNodes();
            SGFNode tmpNode = null;
            for (SGFNode node : nextNodes) {
                if (tmpNode != null) {
                    break;
                }
                if (!(node.properties.containsKey("B") || node.properties.containsKey("W"))) {
                    continue;
                }
                ArrayList<String> stones = (ArrayList<String>) node.properties.get(theKey);
                if (stones != null) {
                    if (stones.isEmpty()) {//pass
                        tmpNode = node;
                    } else if (stones.get(0).length() != 2) {//pass
                        tmpNode = node;
                    } else if (stones.get(0).charAt(0) < 't' && stones.get(0).charAt(1) < 't') {//not pass
                        // this node is not a pass move
                    } else {//pass
                        tmpNode = node;
                    }
                }
            }
            if (tmpNode != null) {
                // exists a variant
                currentNode = tmpNode;
                sgfNodes.add(currentNode);
                return true;
            }
        }
        // there is no equivalent variant for pass move, so need to create a new node
        SGFNode newNode = new SGFNode();
        newNode.isLeaf = true;
        newNode.nodeID = nextNewNodeId;
        nextNewNodeId++;
        // first assign W or B
        ArrayList<String> stones = new ArrayList<>();
        // The empty string is how passes created here are encoded.
        stones.add("");
        newNode.properties.put(theKey, stones);
        newNode.parentID = currentNode.nodeID;
        // then find next move ID
        if (currentNode.isLeaf) {
            currentNode.isLeaf = false;
            currentNode.nextStepID = newNode.nodeID;
        } else {
            SGFNode tmpNextNode = nodesMap.get(currentNode.nextStepID + "");
            if (tmpNextNode != null) {
                tmpNextNode.otherVaris.add(newNode.nodeID + "");
            }
        }
        nodesMap.put(newNode.nodeID + "", newNode);
        currentNode = newNode;
        sgfNodes.add(currentNode);
        return true;
    }

    /**
     * With ignoreVari, a pass node is built for the color from determineNextColor. Without it, the
     * method only moves onto an existing pass among the next nodes and never creates one,
     * returning false when none exists or when the current node is a leaf.
     */
    public boolean pass(boolean ignoreVari) {
        if (currentNode == null) {
            return false;
        }
        if (ignoreVari) {
            // ignore whether the next move is a pass move, just add another pass move.
            SGFNode newNode = new SGFNode();
            newNode.isLeaf = true;
            newNode.parentID = currentNode.nodeID;
            newNode.nodeID = nextNewNodeId;
            nextNewNodeId++;
            ArrayList<String> stones = new ArrayList<>();
            stones.add("");
            // need to find the right color now
            String color;
            if (determineNextColor() == 1) {
                color = "B";
            } else {
                color = "W";
            }
            newNode.properties.put(color, stones);
            currentNode = newNode;
            sgfNodes.add(currentNode);
            return true;
        }
        if (!currentNode.isLeaf) {
            // check whether there are pass moves in the variants.
            // if so, just go to that pass move
            ArrayList<SGFNode> nextNodes = getNextNodes();
            SGFNode tmpNode = null;
            for (SGFNode node : nextNodes) {
                if (tmpNode != null) {
                    break;
                }
                // ok starts true, so a next node with neither a B nor a W key is also accepted.
                boolean ok = true;
                for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
                    if ((entry.getKey().equals("B") || entry.getKey().equals("W"))) {
                        String value = ((ArrayList<?>) entry.getValue()).get(0).toString();
                        // only an empty value or "tt" counts as a pass move here
                        ok = value.isEmpty() || value.equals("tt");
                        break;
                    }
                }
                if (ok) {
                    tmpNode = node;
                }
            }
            if (tmpNode != null) {
                // exists a variant
                currentNode = tmpNode;
                sgfNodes.add(currentNode);
                return true;
            } else {
                // there is no equivalent variant for pass move, so do not create a new node
                return false;
            }
        }
        return false;
    }

    /**
     * B is checked first, and a pass value there returns true at once; otherwise the W value
     * decides. Values are lowercased, and a pass is anything not two characters long or with a
     * character at or above 't'. For example, "tt" and "" are passes and "pd" is not. The property
     * list must contain at least one element.
     */
    public boolean isPassMove(SGFNode theNode) {
        if (theNode == null) {
            return false;
        }
        if (!(theNode.properties.containsKey("B") || theNode.properties.containsKey("W"))) {
            return false;
        }
        // now determine whether the move is a pass move
        boolean ok = false;
        if (theNode.properties.containsKey("B")) {
            String value = ((ArrayList<String>) theNode.properties.get("B")).get(0);
            if (value.length() != 2) {
                return true;
            } else if (value.toLowerCase().charAt(0) < 't' && value.toLowerCase().charAt(1) < 't') {
                ok = false;
            } else {
                return true;
            }
        }
        if (theNode.properties.containsKey("W")) {
            String value = ((ArrayList<String>) theNode.properties.get("W")).get(0);
            if (value.length() != 2) {
                ok = true;
            } else if (value.toLowerCase().charAt(0) < 't' && value.toLowerCase().charAt(1) < 't') {
                ok = false;
            } else {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Returns the main child first, then its variations in listed order, skipping IDs missing from
     * the map. The result is empty when the main child is absent, as with a try stone. currentNode
     * must not be null.
     */
    ArrayList<SGFNode> getNextNodes() {
        ArrayList<SGFNode> nextMoves = new ArrayList<>();
        SGFNode node = nodesMap.get(currentNode.nextStepID + "");
        if (node != null) {
            nextMoves.add(node);
            ArrayList<String> varis = node.otherVaris;
            for (String spot : varis) {
                SGFNode anotherNode = nodesMap.get(spot);
                if (anotherNode != null) {
                    nextMoves.add(anotherNode);
                }
            }
        }
        return nextMoves;
    }

    /**
     * First looks for a next node whose B or W value equals pos exactly, including case. Failing
     * that, it checks next nodes that are setup nodes and looks at their own main child.
     */
    public boolean tapPosition(String pos) { // tap a position; move to the following node that plays it
        if (currentNode == null) {
            return false;
        }
        if (currentNode.isLeaf) {
            return false;
        }
        // pos is next move
        ArrayList<SGFNode> nextMoves = getNextNodes();
        for (SGFNode node : nextMoves) {
            node.parseNode();
            for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
                if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                    if (((ArrayList<?>) entry.getValue()).get(0).equals(pos)) {
                        // found it; move to this node
                        currentNode = node;
                        sgfNodes.add(currentNode);
                        return true;
                    }
                }
            }
        }

        // pos is not the next move, but still on the board
        // this may be a move right after a setup node
        for (SGFNode node : nextMoves) {
            boolean exit = false;
            for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
                if (entry.getKey().equals("AB") || entry.getKey().equals("AW") || entry.getKey().equals("AE")) {
                    exit = true;
                    break;
                }
            }
            if (exit) {
                if (node.isLeaf) {
                    continue;
                }
                SGFNode nextNode = nodesMap.get(node.nextStepID + "");
                if (nextNode == null) {
                    continue;
                }
                for (Map.Entry<String, Object> entry : nextNode.properties.entrySet()) {
                    if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                        if (((ArrayList<?>) entry.getValue()).get(0).equals(pos)) { // this is the node
                            currentNode = nextNode;
                            // Both the setup node and the move are appended so that the path still
                            // contains every step.
                            sgfNodes.add(node);
                            sgfNodes.add(nextNode);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the path and restarts the list whenever a node is not its predecessor's main child,
     * which leaves the segment from the last variation entered to the end. Example: root, 1, 5 (a
     * variation of 2), 6 gives [5, 6]. A path that never leaves the main line, or that branched
     * right after the root, gives an empty list.
     */
    public ArrayList<SGFNode> getForkNodes() { // find the latest fork nodes
        ArrayList<SGFNode> forkNodes = new ArrayList<>();
        if (sgfNodes.size() < 2) {
            return forkNodes;
        }
        SGFNode tmp = sgfNodes.get(0);
        for (int i = 1; i < sgfNodes.size(); i++) {
            SGFNode node = sgfNodes.get(i);
            if (tmp.nextStepID != node.nodeID) {
                forkNodes.clear();
            }
            forkNodes.add(node);
            tmp = node;
        }
        if (!forkNodes.isEmpty() && forkNodes.get(0).nodeID == sgfNodes.get(1).nodeID) {
            // this is the following move
            return new ArrayList<>();
        }
        return forkNodes;
    }

    /**
     * Gives the path length as an integer percentage of the path plus the rest of the main line.
     * Example: 10 nodes on the path and 30 remaining give 10*100/40 = 25. A leaf gives 100, and an
     * empty path gives -1.
     */
    public int getRatioTotal() {
        int sgfSize = sgfNodes.size();
        if (sgfSize == 0) {
            return -1; // no sgfNodes
        }

        int mCount = sgfSize;
        // now need to find the total moves of this game
        SGFNode iter = currentNode;
        while (iter != null && !iter.isLeaf) {
            iter = nodesMap.get(iter.nextStepID + "");
            if (iter != null) {
                mCount++;
            }
        }
        return sgfNodes.size() * 100 / mCount;
    }

    /**
     * Computes total as path plus remaining main line, then sets target = rt*total/100 and walks
     * forward or pops back. Example: total 40, path 10 and rt 50 give 20, so it takes 10 steps
     * forward. rt 0 pops back to the root, which is never removed. rt is expected to lie between 0
     * and 100.
     */
    public boolean setRatioTotal(int rt) { // move to rt percent of the current game
        if (sgfNodes == null || sgfNodes.isEmpty()) {
            return false;
        }
        int currentNum = sgfNodes.size();
        SGFNode iter = currentNode;
        while (iter != null && !iter.isLeaf) {
            iter = nodesMap.get(iter.nextStepID + "");
            if (iter != null) {
                currentNum++;
            }
        }
        int targetNum = rt * currentNum / 100;
        int updateNum = targetNum - sgfNodes.size();
        iter = currentNode;
        if (updateNum >= 0) { // need to move the game forward
            for (int i = 0; i < updateNum; i++) {
                iter = nodesMap.get(iter.nextStepID + "");
                sgfNodes.add(iter);
            }
        } else {
            while (updateNum < 0 && sgfNodes.size() > 1) {
                sgfNodes.remove(sgfNodes.size() - 1);
                updateNum++;
            }
        }
        if (!sgfNodes.isEmpty()) {
            currentNode = sgfNodes.get(sgfNodes.size() - 1);
        } else {
            currentNode = null;
        }
        return true;
    }

    /**
     * Rebuilds the path from the current game's root, taking up to moveNumber main-line steps and
     * stopping early at a missing node; 0 or a negative number leaves only the root. gameNumber
     * must index games.
     */
    public boolean jumpToMove(int moveNumber) { // move to certain move of the current game
        if (games == null || games.isEmpty()) {
            return false;
        }
        SGFNode iter = games.get(gameNumber);
        if (iter == null) {
            return false;
        }
        sgfNodes.clear();
        sgfNodes.add(iter);
        int i = 0;
        while (i < moveNumber) {
            SGFNode next = nodesMap.get(iter.nextStepID + "");
            if (next == null) {
                break;
            }
            sgfNodes.add(next);
            i++;
            iter = next;
        }
        currentNode = iter;
        return true;
    }

    /**
     * Rebuilds the path by following parentID up and inserting at the front, stopping at a root or
     * at a parent missing from the map.
     */
    public void moveToSgfNode(SGFNode node) {
        if (node == null) {
            return;
        }
        sgfNodes.clear();
        while (node != null) {
            sgfNodes.add(0, node);
            node = getParentNode(node);
        }
        currentNode = sgfNodes.get(sgfNodes.size() - 1);
    }

    /**
     * Returns only the main child, or null when its ID is missing; isLeaf is not checked.
     */
    public SGFNode getNextNode(SGFNode node) {
        return nodesMap.get(node.nextStepID + "");
    }

    public SGFNode getNodeForId(String id) {
        return nodesMap.get(id);
    }

    /**
     * Scans every game in the map, so it is true only when no node anywhere has a B or W key.
     * Setup-only records count as empty, and passes count as moves.
     */
    public boolean isEmptyGame() { // check whether this is an empty game
        Set<String> keys = nodesMap.keySet();
        for (String key : keys) {
            SGFNode tmpNode = nodesMap.get(key);
            for (Map.Entry<String, Object> entry : tmpNode.properties.entrySet()) {
                if (entry.getKey().equals("B") || entry.getKey().equals("W")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The SGFTree object gets a reference to this same map, not a copy.
     */
    public String printTree() { // print the tree of the current game
        SGFTree sgfTree = new SGFTree();
        sgfTree.nodesMap = nodesMap;
        return sgfTree.printTree(games.get(gameNumber));
    }

    /**
     * Collects the main line from the game root to a leaf or to a missing node, always including
     * the root; an index beyond the games list gives an empty list.
     */
    public ArrayList<SGFNode> getStones(int index) {
        ArrayList<SGFNode> stones = new ArrayList<>();
        if (games.size() <= index) {
            return stones;
        }
        SGFNode node = games.get(index);
        stones.add(node); // assume that node includes stones
        while (true) {
            node = getNextNode(node);
            if (node != null) {
                stones.add(node);
            }
            if (node == null || node.isLeaf) {
                break;
            }
        }
        return stones;
    }

    /**
     * Scans the path from the tail back to the root, and the first node with PL, B or W decides.
     * PL "W" gives 2 and any other PL gives 1, a B move gives 2 and a W move gives 1. With none of
     * these, white moves first when the current game has a nonzero handicap; for example, a root
     * with two handicap stones and no moves gives 2.
     */
    public int determineNextColor() { // 1: black; 2: white
        int color = 1;
        int size = sgfNodes.size();
        while (size > 0) {
            size--;
            SGFNode node = sgfNodes.get(size);
            node.parseNode();
            for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
                if (entry.getKey().equals("PL")) {
                    if (((ArrayList<String>) entry.getValue()).get(0).equalsIgnoreCase("W")) {
                        return 2;
                    } else { // not white (can only be black)
                        return 1;
                    }
                }
                if (entry.getKey().equals("B")) { // black move
                    return 2;
                }
                if (entry.getKey().equals("W")) { // white move
                    return 1;
                }
            }
        }
        if (games.get(gameNumber).gameInfo.getHandicap() != 0) {
            color = 2;
        }
        // this is the first move, determine who should be the first
        return color;
    }

    /**
     * Searches depth first for the first on-board move, returning it as a one-entry map of color
     * to coordinate. A pass continues into the main child, a setup node that is not a leaf does
     * the same, and after that the node's own otherVaris are tried. Returns null when nothing is
     * found.
     */
    public Map<String, String> FindNextMove(SGFNode node) { // find if there is a next move that is valid starting from node
        if (node == null) {
            return null;
        }
        node.parseNode();
        for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
            String key = entry.getKey();
            if (key.equals("B") || key.equals("W")) {
                String coord = ((ArrayList<String>) entry.getValue()).get(0);
                // A move counts as on the board only when it has two characters, both below 't'
                // after lowercasing.
                if (coord.length() == 2 && coord.toLowerCase().charAt(0) < 't' && coord.toLowerCase().charAt(1) < 't') { // there is a valid move
                    Map<String, String> move = new HashMap<>(); //there is a next move here
                    move.put(key, coord);
                    return move;
                } else { // this is a pass move
                    Map<String, String> move = FindNextMove(getNextNode(node));
                    if (move != null) {
                        return move;
                    }
                }
            }
        }
        for (Map.Entry<String, Object> entry : node.properties.entrySet()) {
            String key = entry.getKey();
            if (!(key.equals("AB") || key.equals("AW") || key.equals("AE"))) {
                continue;
            }
            if (node.isLeaf) {
                // A leaf setup node has no main child to search.
                continue;
            }
            // this may be a node that has a next move
            Map<String, String> move = FindNextMove(getNextNode(node));
            if (move != null) {
                return move;
            }
        }
        // the current node does not have a move; check variant branches
        ArrayList<String> varis = node.otherVaris;
        for (String spot : varis) { // check variant branches
            Map<String, String> move = FindNextMove(getNodeForId(spot));
            if (move != null) {
                return move;
            }
        }
        return null;
    }

    /**
     * Deletes the node and its whole subtree from the map. If the node carries siblings, the first
     * listed sibling is promoted to the parent's main child and takes over the rest of the list.
     * Example: P → A with otherVaris [B, C]; deleting A sets P.nextStepID to B and gives
     * B.otherVaris [C]. Otherwise the parent becomes a leaf, or the node is dropped from its
     * sibling list. The path is then rebuilt to the parent.
     */
    public void removeNodeAndReassign(SGFNode toDelete) { //remove the node together with all of its child nodes
        //if toDelete has an otherVari, then the other vari will be back to the chain
        if (toDelete == null) {
            return;
        }
        SGFNode parent = getParentNode(toDelete);
        if (!toDelete.isLeaf) {
            // remove all the children
            SGFNode nextNode = getNextNode(toDelete);
            if (nextNode != null) {
                removeAllChildren(nextNode);
            }
        }

        // now remove current node
        nodesMap.remove(toDelete.nodeID + "");

        if (!toDelete.otherVaris.isEmpty()) {
            String varSpot = toDelete.otherVaris.get(0);
            SGFNode varNode = nodesMap.get(varSpot); // choose the first other var stone to be the new chain
            if (varNode != null) {
                varNode.parentID = toDelete.parentID;
                if (parent != null) {
                    parent.nextStepID = varNode.nodeID;
                    // The promoted node's own ID is removed before the list is handed over, so it
                    // is not listed as its own sibling.
                    toDelete.otherVaris.remove(varNode.nodeID + "");
                    // move all of the other vars to be the varNode varis;
                    varNode.otherVaris = toDelete.otherVaris;
                }
            }
        } else {
            // remove a node with no other vars
            if (parent != null) {
                // need to modify this parent
                if (parent.nextStepID == toDelete.nodeID) { // this node does not have other variant
                    parent.isLeaf = true;
                } else {
                    // toDelete is one of the variants of the parent's next node
                    SGFNode childNode = getNextNode(parent);
                    childNode.otherVaris.remove(toDelete.nodeID + "");
                }
            }
        }// no matter what, the actual currentNode is the parent Node
        moveToSgfNode(parent);

    }

    /**
     * Works in post-order: main chain first, then each variation, then the node itself. Recursion
     * depth grows with the length of the line.
     */
    private void removeAllChildren(SGFNode child) {
        if (child == null) {
            return;
        }
        if (!child.isLeaf) { // remove the child
            removeAllChildren(getNextNode(child));
        }
        if (!child.otherVaris.isEmpty()) { // remove all variants
            for (String varSpot : child.otherVaris) {
                removeAllChildren(nodesMap.get(varSpot));
            }
        }
        // now remove the child itself
        nodesMap.remove(child.nodeID + "");
    }

    /**
     * Returns null at a root (parentID -1) or when the parent is missing from the map.
     */
    private SGFNode getParentNode(SGFNode node) {
        if (node == null || node.parentID == -1) {
            return null;
        }
        return nodesMap.get(node.parentID + "");
    }

    /**
     * Checks only B and W moves on the current path, newest first, ignoring case, so setup stones
     * are never matched.
     */
    public SGFNode findSNodeFromPosition(String position) {
        // first find the most recent node that has stones
        for (int i = sgfNodes.size() - 1; i >= 0; i--) {
            SGFNode iter = sgfNodes.get(i);
            iter.parseNode();
            ArrayList<String> spot = (ArrayList<String>) iter.properties.get("B");
            if (spot != null && spot.get(0).equalsIgnoreCase(position)) {
                return iter;
            }
            spot = (ArrayList<String>) iter.properties.get("W");
            if (spot != null && spot.get(0).equalsIgnoreCase(position)) {
                return iter;
            }
        }
        return null;
    }

    /**
     * Builds the info objects lazily when they are missing. Priority: event name, then game name,
     * then node name with an optional "[comment]", then comment alone, then "Number:" + index.
     * Example: N "Final" and C "round 3" give "Final[round 3]".
     */
    public String getGameName(SGFNode gameRoot, int index) {
        if (gameRoot.rootInfo == null || gameRoot.gameInfo == null) {
            gameRoot.gameInfo = new SGFInfo(gameRoot.properties, "sgf");
            gameRoot.rootInfo = new SGFRootInfo(gameRoot.properties, "sgf");
        }
        String name;
        SGFInfo gameInfo = gameRoot.gameInfo;
        if (gameInfo.eventName != null && !gameInfo.eventName.equals("")) { // there is eventName, use the eventName for game name
            name = gameInfo.eventName;
        } else if (gameInfo.gameName != null && !gameInfo.gameName.equals("")) { // there is game name, use gameName
            name = gameInfo.gameName;
        } else if (gameRoot.properties.get("N") != null && !((ArrayList<String>) gameRoot.properties.get("N")).get(0).equals("")) { //there is node name, use node name
            String sN = ((ArrayList<String>) gameRoot.properties.get("N")).get(0);
            if (gameRoot.properties.get("C") != null && !((ArrayList<String>) gameRoot.properties.get("C")).get(0).equals("")) { // there is node comment
                name = sN + "[" + ((ArrayList<String>) gameRoot.properties.get("C")).get(0) + "]";
            } else { // no node comment, just use node name itself
                name = sN;
            }
        } else if (gameRoot.properties.get("C") != null && !((ArrayList<String>) gameRoot.properties.get("C")).get(0).equals("")) { //there is only node comment
            name = ((ArrayList<String>) gameRoot.properties.get("C")).get(0);
        } else { // there no game info at all
            name = "Number:" + index;
        }
        return name;
    }

    public String getCurrentGameName() {
        // With a single game the file name is used; otherwise the index passed is one-based, so
        // games[0] with no info becomes "Number:1".
        if (games.size() < 2) { // there is only one game, use the filename for this game
            return fileName;
        }
        return getGameName(games.get(gameNumber), gameNumber + 1);
    }
}
