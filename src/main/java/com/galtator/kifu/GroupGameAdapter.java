package com.galtator.kifu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtator.kifu.Object.GroupGame;

import java.util.ArrayList;

/*
 * A layout has already been defined according to the layout we want, and what we have to do is just to inflate the layout 
 * and redefine the relevant features.
 * 
 *  */

class GroupGameAdapter extends ArrayAdapter<GroupGame> {

	private GroupGameAdapter adapter;
	private int resourceId;

	private Context context;

	public GroupGameAdapter(Context context, int textViewResourceId,
			ArrayList<GroupGame> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		this.context = context;
		adapter = this;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GroupGame group = getItem(position); // get present item

		//inflate an item view
		View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

		// Even and odd rows alternate shades, matching the game list.
		if (position % 2 == 0)
			view.setBackgroundColor(0xfff0f0f0);

		else
			view.setBackgroundColor(0xfff5f5fa);

		TextView groupPlayer = view.findViewById(R.id.first_gamePlayer);
		TextView groupCount = view.findViewById(R.id.groupCount);
		TextView groupID    = view.findViewById(R.id.groupId);


				
		// Any failure here is only logged, and the partly filled row is still returned.
		try{
			// The fields are blanked before filling. If a later step throws, for example on a null
			// group, the row shows blanks instead of layout defaults.
			groupCount.setText("");
			groupPlayer.setText("");
			groupID.setText("");
			
			groupCount.setText("" + group.groupGamesCount);
			groupPlayer.setText(group.PB + " VS " + group.PW);
			
			// The first ten groups are labelled a-j, later ones by number
			if(position < 10)
				groupID.setText("" + (char)(97+position));
			else
				groupID.setText("" + (position+1));
			
			
		}catch( Exception e){
			e.printStackTrace();
		}
		
		return view;
	}
}
