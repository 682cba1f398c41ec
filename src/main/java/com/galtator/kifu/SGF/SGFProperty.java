/*
 * Pairs a property name with its list of string values.
 */
package com.galtator.kifu.SGF;

import java.util.ArrayList;

public class SGFProperty {

    public String propName;
    public ArrayList<String> propValues;

}
