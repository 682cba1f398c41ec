/*
 * Builds a game tree in a map keyed by the decimal string of each node id. Ids are handed out as
 * the current map size, so they run 0, 1, 2 as long as nothing is removed.
 */
package com.galtator.kifu.SGF;

import java.util.ArrayList;
import java.util.HashMap;

public class SGFTree {

    HashMap<String, SGFNode> nodesMap = new HashMap<>();
    /**
     * With isVariant false, the new node follows parentNode and becomes its nextStepID. With
     * isVariant true, it takes parentNode's own parent and is listed in parentNode's otherVaris as
     * a sibling. A parent id missing from the map is replaced by an unstored node with id -1.
     */
    int buildNode(int parentNode, boolean isLeaf, boolean isVariant) {
        SGFNode node = new SGFNode();
        node.nodeID = nodesMap.size();
        node.isLeaf = isLeaf;

        SGFNode parent = nodesMap.get(parentNode + "");
        if (parent == null) {   // parent is root
            parent = new SGFNode();
            parent.nodeID = -1;
        }

        if (isVariant) {
            node.parentID = parent.parentID;
            if (parent.otherVaris == null) {
                parent.otherVaris = new ArrayList<>();
            }
            parent.otherVaris.add(node.nodeID + "");
        } else {
            node.parentID = parent.nodeID;
            parent.nextStepID = node.nodeID;
        }

        nodesMap.put(node.nodeID + "", node);
        return  node.nodeID;
    }
}
