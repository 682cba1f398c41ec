/*
 * Plays four bundled asset sounds through one shared MediaPlayer. Starting a sound stops any that
 * is still playing. The public playSound flag turns all playback off.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class Sound {
    static MediaPlayer mp;

    public static void playWinSound(Context context){
        playSound(context, "rightFinish.mp3");
    }
    public static void playWrongSound(Context context){
        playSound(context, "wrongFinish.mp3");
    }
    public static void playErrorSound(Context context){
        playSound(context, "error.mp3");
    }
    public static void playPutStoneSound(Context context){
        playSound(context, "putStone.mp3");
    }
    
    private static void playSound(Context context, String file) {
        if(playSound) {
            if(mp==null) {
                mp = new MediaPlayer();
            }
            // There is only one player, so a new sound cuts off the current one instead of
            // overlapping it.
            if(mp.isPlaying()) {
                mp.stop();
            }
            try {
                // reset() returns the reused player to its idle state, which setDataSource needs.
                // Any failure here is printed and that sound is skipped.
                mp.reset();
                AssetFileDescriptor afd;
                afd = context.getAssets().openFd(file);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.setVolume(1, 1);
                mp.prepare();
                mp.start();
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public static boolean playSound = true;
}
