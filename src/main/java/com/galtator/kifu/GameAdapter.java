package com.galtator.kifu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtator.kifu.Object.GameData;

import java.util.ArrayList;

/*
 * A layout has already been defined according to the layout we want, and what we have to do is just to inflate the layout 
 * and redefine the relevant features.
 * 
 *  */

class GameAdapter extends ArrayAdapter<GameData> {

	ListView listView;
	GameAdapter adapter;
	private int resourceId;

	Context context;

	public GameAdapter(Context context, int textViewResourceId,
			ArrayList<GameData> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		this.context = context;
		adapter = this;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GameData game = getItem(position); // get present item

		listView = (ListView) parent;

		//inflate an item view
		View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

		// Even and odd rows get different shades so neighbouring games stand apart.
		if (position % 2 == 0)
			view.setBackgroundColor(0xfff0f0f0);

		else
			view.setBackgroundColor(0xfff5f5fa);

		TextView gamePlayer = view.findViewById(R.id.gamePlayer);
		TextView gameDate = view.findViewById(R.id.gameDate);
		TextView gameName = view.findViewById(R.id.gameName);
		TextView gameResult = view.findViewById(R.id.gameResult);

		String text = game.gameData;

		// Read the name and result from the SGF property tags
		int index1;
		int index2;

		// Cleared first so a game without EV or TE shows no name.
		gameName.setText("");
		// EV event name
		index1 = text.indexOf("EV[");
		// A negative start index searches from 0, so the index1 check below is what rejects a
		// missing tag.
		index2 = text.indexOf("]", index1);
		if (index1 != -1 && index2 != -1)
			gameName.setText(text.substring(index1 + 3, index2));


		// TE game name
		index1 = text.indexOf("TE[");
		// TE is read after EV, so when a record has both tags the TE value replaces the event
		// name.
		index2 = text.indexOf("]", index1);
		if (index1 != -1 && index2 != -1)
			gameName.setText(text.substring(index1 + 3, index2));
		
		gameResult.setText("");
		// Game result
		index1 = text.indexOf("RE[");
		index2 = text.indexOf("]", index1);
		if (index1 != -1 && index2 != -1)
			gameResult.setText(text.substring(index1 + 3, index2));

		gamePlayer.setText(game.PB + " VS " + game.PW);

		// "0000" marks an unknown date
		if (!game.gameDate.equals("0000"))
			gameDate.setText(game.gameDate);
		else
			gameDate.setText("");
		
		return view;
	}
}
