/*
 * Shows a read-only, two-column table of one game's details. The super constructor receives nine
 * label strings from resources as the adapter's items, and the constructor fills `values` with
 * nine matching entries taken from the `SGFInfo`. `getView` pairs the label at a position with the
 * value at the same position, so the two lists must stay in the same order and the same length.
 * Every row reports itself as disabled, so the list shows information only.
 */
package com.galtator.kifu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtator.kifu.SGF.SGFInfo;

import java.util.ArrayList;

public class GameInfoItemAdapter extends ArrayAdapter<String> {

	private int resourceId;
	
	/**
	 * Parallel to the label array given to the super constructor: index 0 is black, 1 white, and
	 * so on through 8 for the date.
	 */
	private ArrayList<String> values = new ArrayList<>();
	
	public GameInfoItemAdapter(Context context, int textViewResourceId,
								SGFInfo sgfInfo) {
		super(context, textViewResourceId,  new String[] {
				context.getString(R.string.black),
				context.getString(R.string.white),
				context.getString(R.string.handicap),
				context.getString(R.string.komi),
				context.getString(R.string.result),
				context.getString(R.string.event), 
				context.getString(R.string.place),
				context.getString(R.string.rules), 
				context.getString(R.string.date) });
		
		resourceId = textViewResourceId;
		
		// The rank is appended in parentheses only when the name is non-null and the rank is
		// non-empty; for example, name "Lee" with rank "9d" gives "Lee( 9d )". A null name yields
		// "" and drops the rank.
		String black = sgfInfo.blackPlayer != null ? sgfInfo.blackPlayer : "";
		if(sgfInfo.blackPlayer != null)
			if(sgfInfo.blackRank != null && sgfInfo.blackRank.equals("") == false)
				black += "( " + sgfInfo.blackRank + " )";
		
		values.add(black);
		
		String white = sgfInfo.whitePlayer != null ? sgfInfo.whitePlayer : "";
		if(sgfInfo.whitePlayer != null)
			if(sgfInfo.whiteRank != null && sgfInfo.whiteRank.equals("") == false)
				white += "( " + sgfInfo.whiteRank + " )";
		
		values.add(white);
		
		// Null fields become empty strings so that each label still has a value at its index.
		values.add(sgfInfo.handicap != null ? sgfInfo.handicap : "");
		
		values.add(sgfInfo.komi != null ? sgfInfo.komi : "");
		
		values.add(sgfInfo.gameResult != null ? sgfInfo.gameResult : "");
		
		values.add(sgfInfo.eventName != null ? sgfInfo.eventName : "");
		
		values.add(sgfInfo.gamePlace != null ? sgfInfo.gamePlace : "");
		
		values.add(sgfInfo.gameRule != null ? sgfInfo.gameRule : "");
		
		values.add(sgfInfo.gameDateTime != null ? sgfInfo.gameDateTime : "");
	}

	
	
	
	// This will cause the Listview items to not respond to click/touch events
	 @Override
	 public boolean areAllItemsEnabled()
	 {
	     return false;
	 }
	 
	 //This will cause the the ListView items to not respond to click/touch events
	 @Override
	 public boolean isEnabled( int position )
	 {
	     return false;
	 }	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView infoItem;
		TextView infoValue;

		//inflate an item view
		View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

		infoItem = view.findViewById(R.id.gameInfoItemName);
		infoValue = view.findViewById(R.id.gameInfoItemValue);

		infoItem.setText(getItem(position));
		// This lookup relies on `values` holding one entry per label; adding a label without a
		// value would throw an out-of-range error here.
		infoValue.setText(values.get(position));

		return view;
	}

}
