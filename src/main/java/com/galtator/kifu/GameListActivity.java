/*
 * Lists the games held in the shared static `GameData.games`, titling the screen with the optional
 * "player" extra. Tapping a row starts `MainActivity` with the chosen `GameData` as the "game"
 * extra.
 */
package com.galtator.kifu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galtator.kifu.Object.GameData;

import java.util.ArrayList;

public class GameListActivity extends BaseActivity {

	ArrayList<GameData> games = null;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_list);
		
		context = this;
		
		//Initialize ads
		initAds(R.id.adViewListView);
		
		String player = getIntent().getStringExtra("player");
		if(player != null) setTitle(player);
		
		games = GameData.games;
		
		// The list is populated only when `games` is non-null and exactly an `ArrayList`, not a
		// subclass; otherwise the screen stays empty.
		if (games != null && games.getClass() == ArrayList.class) {
			ListView list = findViewById(R.id.gameList);
			GameAdapter adapter = new GameAdapter(this, R.layout.game_list_item, games);

			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes `games` directly, which matches because the adapter was
					// built over this same list.
					GameData game = games.get(position);
					
					try {
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("game", game);
						startActivity(intent);					
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

	}

}
