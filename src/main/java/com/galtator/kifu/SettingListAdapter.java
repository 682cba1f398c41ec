/*
 * Backs a settings list of nine fixed rows: three text entries, a sound switch, a hint switch, a
 * play-speed stepper and three app rows. Values are read from the "settings" preferences in the
 * constructor, and each switch change or speed click writes them back. The adapter listens to its
 * own switches and speed buttons, so the fields that hold the most recently built rows let the
 * callbacks tell which control fired.
 */
package com.galtator.kifu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class SettingListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
    LayoutInflater mInflater;
    private String[] mDrawerTitles ;
    private String[] apps;
    /**
     * Refer to the switches in the latest sound and hint rows, which onCheckedChanged compares by
     * reference.
     */
    private Switch sound,hint;
    private boolean playSound = true,hintNext = true;
    private TextView speedText;
    private int speed;
    Context context;
    public SettingListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mDrawerTitles=new String[]{context.getString(R.string.search_kifu),
                context.getString(R.string.feedback), context.getString(R.string.rateApp)};
        // Interleaves each drawable id as a string with its label, so row i from 6 up uses
        // apps[(i-6)*2] and the next entry; row 7 takes the icon apps[2] and the label apps[3].
        apps = new String[]{""+R.drawable.app_gogame,context.getString(R.string.gogame),""+R.drawable.app_tesumego,
                context.getString(R.string.tesumego),""+R.drawable.app_joseki,context.getString(R.string.joseki)};
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        playSound = sharedPreferences.getBoolean("playSound",true);
        hintNext = sharedPreferences.getBoolean("hint",true);
        speed = sharedPreferences.getInt("speed",1);
    }

    @Override
    public int getCount() {
        // 3 text rows + 3 setting rows + 3 app rows; this must match the row checks in getView and
        // the array sizes.
        return 9;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        // A new row view is inflated on every call, so the recycled view is never used.
        if(i<3){
            rowView = mInflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            TextView textView = (TextView) rowView;
            textView.setText(mDrawerTitles[i]);
        }else if(i==3){
            rowView = mInflater.inflate(R.layout.set_sound_item,viewGroup,false);
            sound = rowView.findViewById(R.id.on_offSound);
            sound.setOnCheckedChangeListener(this);
            // The listener is attached first, so if setChecked changes the state, the loaded value
            // is written straight back.
            sound.setChecked(playSound);
            TextView textView = rowView.findViewById(R.id.sound_or_hint);
            textView.setText(R.string.sound);
        }else if(i==4) {
            rowView = mInflater.inflate(R.layout.set_sound_item, viewGroup, false);
            hint = rowView.findViewById(R.id.on_offSound);
            hint.setOnCheckedChangeListener(this);
            hint.setChecked(hintNext);
            TextView textView = rowView.findViewById(R.id.sound_or_hint);
            textView.setText(R.string.hint);
        }else if(i==5){
            rowView = mInflater.inflate(R.layout.set_playspeed_item, viewGroup, false);
            speedText = rowView.findViewById(R.id.speed_text);
            speedText.setText(""+speed);
            ImageButton speedUp,speedDown;
            speedUp = rowView.findViewById(R.id.speed_up);
            speedDown = rowView.findViewById(R.id.speed_down);
            speedUp.setOnClickListener(this);
            speedDown.setOnClickListener(this);
        }else{
            rowView = mInflater.inflate(R.layout.set_app_item, viewGroup, false);
            ImageView imageView = rowView.findViewById(R.id.icon);
            TextView textView = rowView.findViewById(R.id.text1);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),Integer.parseInt(apps[(i-6)*2]),null));
            textView.setText(apps[(i-6)*2+1]);
        }
        return rowView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings",Context.MODE_PRIVATE).edit();
        if(compoundButton == sound){
            editor.putBoolean("playSound",isChecked);
            playSound = isChecked;
        }
        if(compoundButton == hint){
            editor.putBoolean("hint",isChecked);
            hintNext = isChecked;
        }
        editor.apply();
    }

    @Override
    public void onClick(View view) {
        // Keeps speed within 1 to 20, and a click from any view other than speed_up counts as a
        // decrease.
        if(view.getId() == R.id.speed_up){
            if(speed < 20){
                speed++;
            }
        }else {
            if(speed > 1){
                speed--;
            }
        }
        // Updates the label from the last speed row built, then saves the new value.
        speedText.setText(""+speed);
        SharedPreferences.Editor editor = context.getSharedPreferences("settings",Context.MODE_PRIVATE).edit();
        editor.putInt("speed",speed);
        editor.apply();
    }
}
