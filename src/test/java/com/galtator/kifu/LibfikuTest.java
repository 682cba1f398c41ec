/*
 * Checks that the first thirty moves stored with each game in the database match the main line
 * that MainActivity's native parser builds from the same game's text. Each row of goLibrary is
 * turned into a GameData and opened in its own MainActivity. The test walks from node "0" along
 * nextStepID, collecting the B and then the W value of each node. It then compares them column by
 * column with step1..step30.
 */
package com.galtator.kifu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.SGF.SGFNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// As the other tests: one sandbox per JVM, as the JNI library binds to one class loader only.
public class LibfikuTest {

    /** step1..step30 of every game are the first 30 moves of its main line, as the viewer reads it. */
    @Test
    public void stepsFollowTheMainLine() throws Exception {
        // The host's launch copies the native database library into place and starts the launcher
        // before KifuActivity.db is queried.
        new KifuStart().launch();
        Cursor c = KifuActivity.db.rawQuery("SELECT * FROM goLibrary", null);
        while (c.moveToNext()) {
            Intent game = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("game", new GameData(c));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
            List<String> moves = new ArrayList<>();
            // Node ids are map keys as strings, so nextStepID is turned back into one. The loop's
            // only exit is a node with isLeaf, so every main line must end in a leaf. parseNode
            // runs before properties are read.
            for (SGFNode n = main.nodesMap.get("0"); ; n = main.nodesMap.get("" + n.nextStepID)) {
                n.parseNode();
                for (String colour : new String[]{"B", "W"}) {
                    Object move = n.properties.get(colour);
                    if (move != null) moves.add(((List<?>) move).get(0).toString());
                }
                if (n.isLeaf) break;
            }
            String id = c.getString(c.getColumnIndex("gameid"));
            // A game shorter than thirty moves must hold "" in the rest: a 12-move game expects
            // step13..step30 to be empty.
            for (int i = 0; i < 30; i++) {
                assertEquals("game " + id + " step" + (i + 1), i < moves.size() ? moves.get(i) : "",
                        c.getString(c.getColumnIndex("step" + (i + 1))));
            }
        }
        c.close();
    }
}
