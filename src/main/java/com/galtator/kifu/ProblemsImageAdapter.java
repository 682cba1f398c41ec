/*
 * Adapts a list of openings to board thumbnails, drawing each opening's stones onto a ProblemView.
 * Items have no object or id of their own, so only the position is used.
 */
package com.galtator.kifu;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtator.kifu.Board.ProblemView;
import com.galtator.kifu.Board.Stone;

import java.util.ArrayList;

public class ProblemsImageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<FusekiesActivity.Fusekistring> stones;

    public ProblemsImageAdapter(Context c, ArrayList<FusekiesActivity.Fusekistring> stones) {
        mContext = c;
        this.stones = stones;
    }

    public int getCount() {
        return stones.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // Draws the stones of one opening onto a reused or new ProblemView
    public View getView(int position, View convertView, ViewGroup parent) {
        ProblemView imageView;
        if (convertView == null) {
            imageView = new ProblemView(mContext);
        } else {
            imageView = (ProblemView) convertView;
        }
        // Views are reused, so the board is cleared before drawing another opening.
        imageView.clearBoard();
        String stonesStr = stones.get(position).stones;
        for(int i= 0;i < stonesStr.length();i+=2){
            // Letters map to coordinates from 'a', and colours alternate by pair with i%4. For
            // "pdqp", pd is (15,3) with colour 1 and qp is (16,15) with colour 2.
            Stone stone = new Stone(new Point(stonesStr.charAt(i)-'a',stonesStr.charAt(i+1)-'a'),i%4==0?1:2);
            // Coordinates of 19 or more are printed and not drawn.
            if(stone.point.x < 19 && stone.point.y < 19){
                imageView.trueBoard[stone.point.x][stone.point.y] = stone.color;
            }else {
                System.out.println(stonesStr);
            }

        }
        imageView.invalidate();
        return imageView;
    }

}
