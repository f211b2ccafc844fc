/*
 * Lets the user choose the alarm sound from the device's notification ringtones, and plays sounds.
 * selectRingtone builds a title-to-URI map and opens a single-choice dialog on the stored sound.
 * Each tapped entry is previewed, and its URI is saved to UserSettingINI on OK. play(Context)
 * later plays that URI or, with none stored, the default notification sound.
 */
package com.g.pulse.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.g.pulse.R;
import com.g.pulse.setting.UserSettingINI;

import java.util.HashMap;
import java.util.Map;

public class AlarmRingtoneManager {
    /**
     * Checked index, or -1 for none. Because it is static, every dialog shares it, and it keeps
     * the previous dialog's value unless a stored sound matches an entry.
     */
    private static int select = -1;

    public static void selectRingtone(final Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(null);

        final Map<String,String> map = getRingtoneTitleList(context,RingtoneManager.TYPE_NOTIFICATION);

        // Dialog order is the HashMap's key order, not the order of the ringtone list.
        final String items[] = map.keySet().toArray(new String[map.size()]);

        String sound = UserSettingINI.getAlarmSound();
        if(sound != null){
            for(int i = 0;i<items.length;i++){
                // Matching compares URI strings. For example, if the stored URI equals
                // map.get(items[1]), item 1 starts checked.
                if(map.get(items[i]).equals(sound)){
                    select = i;
                    break;
                }
            }
        }

        builder.setSingleChoiceItems(items,select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select = which;
                play(context,Uri.parse(map.get(items[which])));
            }
        });

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing chosen yet: keep the stored sound
                if (select >= 0 && select < items.length) {
                    UserSettingINI.setAlarmSound(map.get(items[select]));
                }
            }
        })
        .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();

        // Neither the back key nor a touch outside closes the dialog, so it ends only through OK
        // or Cancel.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);

        ad.show();
    }

    /**
     * Keys are titles, so ringtones with the same title collapse to the last one read. i follows
     * the cursor row because getRingtoneUri takes a position. An empty cursor yields an empty map
     * and an empty dialog.
     */
    public static Map<String,String> getRingtoneTitleList(Context context,int type) {

        Map<String,String> resArr = new HashMap<>();

        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);

        Cursor cursor = manager.getCursor();

        int i=0;
        if (cursor.moveToFirst()) {
            do {
                Uri uri = manager.getRingtoneUri(i);
                resArr.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), uri.toString());
                i++;

            } while (cursor.moveToNext());
        }
        return resArr;

    }

    private static void play(Context context, Uri uri){
        // Each call makes its own player, released when playback completes, so previews tapped in
        // quick succession can overlap.
        MediaPlayer player = MediaPlayer.create(context,uri);
        // null when the sound is gone or cannot be prepared: nothing to play
        if(player == null){
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        player.start();
    }

    public static void play(Context context){
        String uri = UserSettingINI.getAlarmSound();

        // With no stored choice, the system default notification sound is used.
        if(uri == null){
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        }

        play(context,Uri.parse(uri));

    }
}
