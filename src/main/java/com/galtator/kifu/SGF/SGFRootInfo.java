/*
 * Copies the header values of a parsed game record into six string fields, and turns the size
 * value into a usable board size. The constructor gets a property map and a format name and runs
 * the matching format-specific reader first. It then runs a standard SGF key scan for every
 * format, so an AP, CA, FF, GM, ST or SZ key in the map replaces whatever the format-specific
 * reader stored. get_boardSize reads only sgfSize and falls back to 19 for any value it cannot
 * use.
 */
package com.galtator.kifu.SGF;

import java.util.ArrayList;
import java.util.Map;

public class SGFRootInfo {
    public String sgfCreateApp ;           //AP ,
    public String sgfCharset ;             //CA ,
    public String sgfVersion ;             //FF ,
    public String sgfType ;                //GM ,
    public String sgfST ;                  //ST ,
    public String sgfSize ;             //SZ ,

    /**
     * format must be non-null. It is lower-cased, so "UGI" and "ugi" pick the same reader. A name
     * matching no case runs only the generic scan below. Each value read from props must be an
     * ArrayList with at least one element, because only element 0 is taken.
     */
    public SGFRootInfo(Map<String, Object> props, String format){
        switch (format.toLowerCase()) {
            case "gib":
                parseGIB(props);
                break;
            case "sgf":
                parseSGF(props);
                break;
            case "ugi":
                parseUGI(props);
                break;
            case "ngf":
                parseNGF(props);
                break;
        }

        // This scan runs after the switch for every format. For "ugi" input it only changes fields
        // whose SGF key is also present in the map, so the values taken from Size or Ver stay
        // unless SZ or FF is there too.
        for (Map.Entry<String, Object> stringObjectEntry : props.entrySet()) {
            if (stringObjectEntry.getKey().equals("AP")) {
                sgfCreateApp = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("CA")){
                sgfCharset = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("FF")){
                sgfVersion = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("GM")){
                sgfType = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("ST")){
                sgfST = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("SZ")){
                sgfSize = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }
        }
    }

    private void parseSGF(Map<String, Object> props){
        for (Map.Entry<String, Object> stringObjectEntry : props.entrySet()) {
            if (stringObjectEntry.getKey().equals("AP")) {
                sgfCreateApp = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("CA")){
                sgfCharset = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("FF")){
                sgfVersion = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("GM")){
                sgfType = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("ST")){
                sgfST = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("SZ")){
                sgfSize = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }
        }
    }

    /**
     * Maps UGI header names onto the SGF fields. CoordinateType goes to sgfCreateApp, Lang to
     * sgfCharset, Ver to sgfVersion and Size to sgfSize. sgfType and sgfST stay null.
     */
    private void parseUGI(Map<String, Object> props){
        /*
        [Header]
        Ver=1.0.0
        Type=GNU
        Lang=CN
        CoordinateType=IGS
        Size=19
        Black=b1
        White=b2
        [Files]
        [Data]
         */
        for (Map.Entry<String, Object> stringObjectEntry : props.entrySet()) {
            if (stringObjectEntry.getKey().equals("CoordinateType")) {
                sgfCreateApp = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("Lang")){
                sgfCharset = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("Ver")){
                sgfVersion = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }else if(stringObjectEntry.getKey().equals("Size")){
                sgfSize = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }
        }
    }

    /**
     * The props are not read here. The size is fixed at 19, and the later generic scan can still
     * replace it with an SZ value.
     */
    private void parseGIB(Map<String, Object> props){
        sgfSize = "19";
    }

    private void parseNGF(Map<String, Object> props){
        for (Map.Entry<String, Object> stringObjectEntry : props.entrySet()) {
             if(stringObjectEntry.getKey().equals("SZ")){
                sgfSize = ((ArrayList) stringObjectEntry.getValue()).get(0).toString();
            }
       }
    }
    /**
     * A size is kept only when it parses to a whole number from 4 to 19. For example "9" gives 9,
     * while "3", "25", "19:19" and null all give 19.
     */
    public int get_boardSize() {
        if(sgfSize == null) {
            return 19;
        }

    try {
        int s = Integer.parseInt(sgfSize);
        if(s <= 3 || s > 19) {
            return 19;
        }
        return s;
    } catch(Exception ee) {

    }

    return 19;
    }
}
