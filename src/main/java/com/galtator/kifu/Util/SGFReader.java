/*
 * Loads SGF bytes through native code and keeps a map of nodes, keyed by their id as a decimal
 * string, that buildNode fills with main-line and variation links. loadSGF clears the map first so
 * ids restart at 0, and it reports success to an optional listener only when the native result
 * equals ok, ignoring case.
 */
package com.galtator.kifu.Util;

import com.galtator.kifu.SGF.SGFNode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class SGFReader {
    public HashMap<String, SGFNode> nodesMap = new HashMap<>();
    SGFNode currentNode;
    public int gameNumber = 0;
    ArrayList<SGFNode> sgfNodes = new ArrayList<>();
    Charset charset = null;

    //加载sgf文件的话，调用这个函数
    public String loadSGF(byte[] data, Charset charset){
        this.charset = charset;
        this.nodesMap.clear();
        String result = loadSGF(data, data.length);
        if(this.loadSgfListening != null)this.loadSgfListening.loadSgfFinished(result.equalsIgnoreCase("ok"));
        return result;
    }


    public interface LoadSgfListening{
        void loadSgfFinished(Boolean success);
    }
    public LoadSgfListening loadSgfListening;

    //调用freeSgf释放native端的内存，然后输出消息
    public void messageMe(String text){
        freeSgf();
        System.out.println(text);
    }

    //根据字符串标记，构建相应的节点
    //isvari-->true,代表是分支节点，需要找到其父节点，其父节点的其他分支里面，备注上该变化的信息
    //isLeaf-->true,代表是结尾节点(可能没有结束的可能性)
    //isleaf-->false,代表是一般的节点
    public int buildNode(int id, boolean isLeaf, boolean isvari, String str){
        SGFNode node = new SGFNode();
        // Ids are the map size, so they run 0, 1, 2 in creation order after each clear.
        node.nodeID= this.nodesMap.size();
        node.isLeaf = isLeaf;
        node.str = str;
        SGFNode refNode = this.nodesMap.get(""+id);
        if(refNode==null){
            // A missing id gets a placeholder with id -1 that is never stored, so a normal node
            // then has parent -1. Example on an empty map: buildNode(0,false,false,..) makes node
            // 0 with parent -1; a second buildNode(0,false,false,..) makes node 1 under node 0;
            // buildNode(1,false,true,..) makes node 2 with parent 0, listed in node 1's
            // otherVaris.
            refNode = new SGFNode(); refNode.nodeID = -1;
        }
        if(isvari){
            node.parentID = refNode.parentID;
            if(refNode.otherVaris==null){refNode.otherVaris = new ArrayList<>();}
            refNode.otherVaris.add(""+node.nodeID);
        }else{
            node.parentID = refNode.nodeID;
            // A later non-variation child of the same node replaces this link.
            refNode.nextStepID = node.nodeID;
        }
        this.nodesMap.put(""+node.nodeID, node);
        return node.nodeID;
    }

    public native String stringFromJNI();

    public native String loadSGF(byte[] data, int len);

    public native String sgfStringFromJNI();

    public native void freeSgf();
}
