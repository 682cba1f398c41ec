/*
 * Shows a dialog with a five-line text box. On Submit, a non-blank message is written to a
 * Firebase Realtime Database list together with an identifier for this install. The identifier is
 * kept in the default shared preferences and is created on the first submit.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.galtator.kifu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Feedback {
    public static void feedback(final Context context){
        final AlertDialog.Builder b = new AlertDialog.Builder(context);


        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText edittext = new EditText(context);
        edittext.setLines(5);
        linearLayout.setPadding(10, 0, 10, 0);
        linearLayout.addView(edittext);

        edittext.setHint(R.string.putMessage);

        b.setTitle(context.getString(R.string.feedback));
        b.setView(linearLayout);

        b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                edittext.setSelected(false);
                String message = edittext.getText().toString();
                // A message that is empty or only whitespace is dropped without writing anything.
                if(!message.trim().equals("")){
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String uniqueID = sharedPreferences.getString("uniqueID", "");

                    // A random UUID is created only when no id is stored yet. Every later submit
                    // from this install reuses it.
                    if(uniqueID.equals("")){
                        uniqueID = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("uniqueID", uniqueID);
                        editor.apply();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                    // The stored id itself stays unchanged. Only the copy sent with this message
                    // gets the submit time added, formatted as year_month_day_hour_minute_second.
                    uniqueID=uniqueID+sdf.format(new Date());
                    DatabaseReference database = FirebaseDatabase.getInstance().getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT_ID.firebaseio.com/");

                    Map<String, String> map = new HashMap<>();
                    map.put("uniqueID", uniqueID);
                    map.put("comment", message);

                    // push() creates a new child with its own generated key under
                    // KifuAndroidFeedback, so one submit never overwrites another.
                    database.child("KifuAndroidFeedback").push().setValue(map);
                }
            }
        });

        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only clears the text box's selection. The AlertDialog buttons close the
                // dialog.
                edittext.setSelected(false);
            }
        });

        b.show();
    }
}
