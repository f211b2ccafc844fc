/*
 * Runs the alarm screen. It wires the alert-level icons, the find-me and ringtone buttons, the
 * alarm on/off toggle and a round profile photo, and keeps their look in step with UserSettingINI
 * and BLEProximityBridge. Views are looked up once in setWidget, which onActivityCreated calls, so
 * onStart and every handler rely on that having run. A photo goes from the camera or gallery
 * through a crop activity into onActivityResult. There it is shown as a circle and saved as a PNG
 * in the app's private image directory, where setWidget reads it back the next time the fragment
 * is created. The request codes, temp files and fileName carry state between these steps.
 */
package com.g.pulse.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.R;
import com.g.pulse.setting.UserSettingINI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AlarmFragment extends Fragment
{
    private static final String TAG = "AlarmFragment";

    //menu
    private MenuItem 	    mAlarmMenu=null;

    /**
     * Shows the signal picture that matches the selected alert level; _SetAlertImageViewSelected
     * chooses it.
     */
    private ImageView       mImageViewSignal;
    private ImageView       mImageViewAlertLow;
    private ImageView       mImageViewAlertMid;
    private ImageView       mImageViewAlertHigh;
    private ImageView       mImageViewPhoto;
    /**
     * Find-me button. Its background is buttonshape2 while a manual find-me is running and
     * buttonshape otherwise, set both in onStart and in findMeListener.
     */
    Button                  _BtnFindMe;

    /**
     * Host activity, cast in onAttach; the cast throws ClassCastException if the fragment is
     * attached to any other activity type. Most view lookups in setWidget go through it.
     */
    private HomeStartActivity activity;

    /**
     * Alarm on/off toggle found in the activity. It shows _4_3_alarm_icon while alarm sound is
     * enabled and _6_2_unlock when it is not.
     */
    private ImageView optionA;

    /**
     * Must match where saveToInternalStorage writes: getDir("image") adds the "app_" prefix, so
     * ROOT_PATH + DIR_NAME gives "/data/data/com.g.pulse/app_image".
     */
    public static final String ROOT_PATH = "/data/data/com.g.pulse/app_";	//read data

    /**
     * Passed to getDir when saving and appended to ROOT_PATH when loading, so both point at the
     * same directory.
     */
    public static final String DIR_NAME = "image";

    /**
     * File name with no extension; the content is always written as PNG by saveToInternalStorage.
     */
    public static final String MY_IMAGE_NAME = "cardimage";

    /*************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The view is inflated unattached (false) and the container adds it. No views are looked
        // up here; setWidget does that after the activity is created.
        return inflater.inflate(R.layout.alarm_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is non-null for the photo lookup and the
        // activity's views exist for the other lookups.
        setWidget();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (HomeStartActivity)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-reads the find-me state on every start, so the button matches BLEProximityBridge
        // rather than what it showed when last stopped; the null checks cover a button that was
        // never found.
        if(BLEProximityBridge.GetUserManuallyTriggerFindMe())
        {
            if(_BtnFindMe!=null)
                _BtnFindMe.setBackground(getResources().getDrawable(R.drawable.buttonshape2));
        }
        else
        {
            if(_BtnFindMe!=null)
                _BtnFindMe.setBackground(getResources().getDrawable(R.drawable.buttonshape));
        }

        // Highlights the stored alert level. getAlarmAlertLevel is called with the low-level
        // constant as its argument.
        _SetAlertImageViewSelected(UserSettingINI.getAlarmAlertLevel(AlarmAlertLevel));

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }



    //menu
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The lock item flips the alarm-sound setting and swaps its icon. Returning true marks the
        // item as handled; any other item goes to the superclass.
        int id = item.getItemId();
        switch(id) {
            case R.id.home_start_lock:
                if (UserSettingINI.getAlarmSoundEnable()) {
                    UserSettingINI.setAlarmSoundEnable(false);
                    mAlarmMenu.setIcon(getResources().getDrawable(R.drawable._6_2_unlock));

                } else {
                    UserSettingINI.setAlarmSoundEnable(true);
                    mAlarmMenu.setIcon(getResources().getDrawable(R.drawable._4_3_alarm_icon));

                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    private View.OnClickListener selectRingtoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlarmRingtoneManager.selectRingtone(getActivity());
        }
    };

    private View.OnClickListener findMeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // btn stays null if this listener is attached to a view that is not a Button; only the
            // find-me state then toggles.
            Button btn = null;

            if (v instanceof Button) {
                btn = (Button) v;
            }

            // A running find-me is ended and the button goes back to buttonshape; otherwise one is
            // started and the button shows buttonshape2.
            if (BLEProximityBridge.GetUserManuallyTriggerFindMe()) {
                BLEProximityBridge.EndFindMe();

                if (btn != null) {
                    btn.setBackground(getResources().getDrawable(R.drawable.buttonshape));
                }
            } else {
                BLEProximityBridge.StartFindMe();

                if (btn != null) {
                    btn.setBackground(getResources().getDrawable(R.drawable.buttonshape2));
                }
            }
        }
    };

    /**
     * Every id here must be present in the activity's view tree, and the photo id in the
     * fragment's own view, because each result is used without a null check.
     */
    private void setWidget()
    {
        mImageViewSignal    = (ImageView)activity.findViewById(R.id.imageViewSignal);
        mImageViewAlertLow  = (ImageView)activity.findViewById(R.id.imageViewAlertLow);
        mImageViewAlertMid  = (ImageView)activity.findViewById(R.id.imageViewAlertMid);
        mImageViewAlertHigh = (ImageView)activity.findViewById(R.id.imageViewAlertHigh);
        mImageViewPhoto     = (ImageView)getView().findViewById(R.id.imageView2);
        Button _BtnSelectRingtone  = (Button)activity.findViewById(R.id.select_ringtone);
        _BtnFindMe  = (Button)activity.findViewById(R.id.find_me);

        mImageViewPhoto.setOnClickListener(photoListener);
        mImageViewAlertLow.setOnClickListener(alertLowListener);
        mImageViewAlertMid.setOnClickListener(alertMidListener);
        mImageViewAlertHigh.setOnClickListener(alertHighListener);

        _BtnSelectRingtone.setOnClickListener(selectRingtoneListener);
        _BtnFindMe.setOnClickListener(findMeListener);

        //讀取頭像資料
        loadImageFromStorage(ROOT_PATH + DIR_NAME);

        // option A (for alarm)
        optionA = (ImageView)getActivity().findViewById(R.id.optionA);
        optionA.setOnClickListener(opAListener);

        // The toggle's first picture mirrors the stored alarm-sound flag, using the same two
        // drawables that opAListener switches between.
        if(UserSettingINI.getAlarmSoundEnable()){
            optionA.setImageDrawable(getResources().getDrawable(R.drawable._4_3_alarm_icon));
        } else {
            optionA.setImageDrawable(getResources().getDrawable(R.drawable._6_2_unlock));
        }
    }


    /**
     * Serves as the low level value and also as the argument for reading the stored level.
     * alertLowListener stores it, and _SetAlertImageViewSelected compares against it for the low
     * branch.
     */
    private static final int AlarmAlertLevel		= BLEProximity.WarningDistance_Low;
    private View.OnClickListener alertLowListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //set alert level
            UserSettingINI.setAlarmAlertLevel(AlarmAlertLevel);
            // Saving before redrawing keeps the setting and the icons in agreement. The mid and
            // high listeners follow the same order with their own constants.
            _SetAlertImageViewSelected(AlarmAlertLevel);
        }
    };

    private View.OnClickListener alertMidListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //set alert level
            int RSSI = BLEProximity.WarningDistance_Middle;
            UserSettingINI.setAlarmAlertLevel(RSSI);
            _SetAlertImageViewSelected(RSSI);
        }
    };

    private View.OnClickListener alertHighListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //set alert level
            int RSSI = BLEProximity.WarningDistance_High;
            UserSettingINI.setAlarmAlertLevel(RSSI);
            _SetAlertImageViewSelected(RSSI);
        }
    };

    private View.OnClickListener photoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The position of each choice is the which value the dialog passes on: 0 camera, 1
            // album, 2 delete, 3 cancel. Cancel has no branch, so the dialog simply closes.
            final String[] choices = { getString(R.string.take_photo), getString(R.string.from_album), getString(R.string.delete_photo), getString(R.string.cancel) };
            new AlertDialog.Builder(activity).setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(which == 0)
                    {
                        Intent intent_camera = new Intent("android.media.action.IMAGE_CAPTURE");

                        File outputDir = activity.getExternalCacheDir();
                        try {
                            // The camera writes its full-size picture to a new temp JPEG in the
                            // external cache directory, and tempFile and fileName keep it for
                            // onActivityResult. If the file cannot be created, the camera is not
                            // started and the error is only logged.
                            tempFile = File.createTempFile("tmp",".jpg",outputDir);
                            fileName = tempFile.getAbsolutePath();
                            Uri uri = Uri.fromFile(tempFile);
                            // "output" is the key that MediaStore.EXTRA_OUTPUT stands for; with
                            // it, the camera saves into the file instead of returning a small
                            // bitmap.
                            intent_camera.putExtra("output", uri);
                            startActivityForResult(intent_camera, PHOTO_REQUEST_TAKEPHOTO);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }



                    }
                    else if(which==1)
                    {

                        // Picks one image from shared storage; its content URI comes back as
                        // data.getData() under PHOTO_REQUEST_PICK.
                        Intent i = new Intent( Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                        startActivityForResult(i, PHOTO_REQUEST_PICK);


                    }else if(which==2)
                    {
                        File f = new File(ROOT_PATH + DIR_NAME,MY_IMAGE_NAME);
                        // The default round image is restored only when the delete succeeds. With
                        // no saved file, the view is left as it is.
                        boolean deleted = f.delete();
                        if(deleted)
                        {
                            mImageViewPhoto.setImageResource(R.drawable._3_5_blue_round);


                        }



                    }

                }
            }).show();
        }
    };

    /**
     * Absolute path of the camera temp file. It stays empty until this fragment instance has
     * created one, which onActivityResult checks before cropping.
     */
    String fileName = "";

    private static final int PHOTO_REQUEST_TAKEPHOTO = 101;//拍照
    private static final int PHOTO_REQUEST_PICK = 102;//選相片
    /**
     * Each request code tells onActivityResult which step is finishing, so the three must stay
     * distinct.
     */
    private static final int PHOTO_REQUEST_CUT = 103;//剪切


    File tempFile = null;

    /**
     * Crop output file, set by GoCrop and read back under PHOTO_REQUEST_CUT.
     */
    File CroptempFile = null;



    private View.OnClickListener opAListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            // Turning the alarm off always works. Turning it on needs
            // BLEProximityBridge.DeviceIsReady(); otherwise the setting and icon stay off and only
            // the msg1 toast appears.
            if (UserSettingINI.getAlarmSoundEnable()) {
                UserSettingINI.setAlarmSoundEnable(false);
                optionA.setImageDrawable(getResources().getDrawable(R.drawable._6_2_unlock));
                Toast.makeText(getActivity(), getString(R.string.alarm2), Toast.LENGTH_SHORT).show();
            } else {
                if(BLEProximityBridge.DeviceIsReady()){
                    UserSettingINI.setAlarmSoundEnable(true);
                    optionA.setImageDrawable(getResources().getDrawable(R.drawable._4_3_alarm_icon));
                    Toast.makeText(getActivity(), getString(R.string.alarm1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg1), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Resets all three level icons to _2_1_green and the signal to _6_1_signal, then darkens the
     * chosen level. For example, WarningDistance_Middle darkens the mid icon and sets _6_5_signal.
     * The checks run low, mid, high, so the first equal constant wins; WarningDistance_None and
     * any unmatched value leave the reset state.
     */
    private void _SetAlertImageViewSelected(int AlertLevel)
    {
        try
        {
            mImageViewAlertLow.setImageDrawable(getResources().getDrawable(R.drawable._2_1_green));
            mImageViewAlertMid.setImageDrawable(getResources().getDrawable(R.drawable._2_1_green));
            mImageViewAlertHigh.setImageDrawable(getResources().getDrawable(R.drawable._2_1_green));
            mImageViewSignal.setImageDrawable(getResources().getDrawable(R.drawable._6_1_signal));

            if(AlertLevel==AlarmAlertLevel)//low
            {
                mImageViewAlertLow.setImageDrawable(getResources().getDrawable(R.drawable._2_2_dark_green));
                mImageViewSignal.setImageDrawable(getResources().getDrawable(R.drawable._6_3_signal));

            }
            else if(AlertLevel==BLEProximity.WarningDistance_Middle)//mid
            {
                mImageViewAlertMid.setImageDrawable(getResources().getDrawable(R.drawable._2_2_dark_green));
                mImageViewSignal.setImageDrawable(getResources().getDrawable(R.drawable._6_5_signal));

            }
            else if(AlertLevel==BLEProximity.WarningDistance_High)//high
            {
                mImageViewAlertHigh.setImageDrawable(getResources().getDrawable(R.drawable._2_2_dark_green));
                mImageViewSignal.setImageDrawable(getResources().getDrawable(R.drawable._6_6_signal));

            }
            else//off
            {
                if(AlertLevel==BLEProximity.WarningDistance_None)
                {
                    mImageViewSignal.setImageDrawable(getResources().getDrawable(R.drawable._6_1_signal));
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception while setting drawables is only logged, and it can leave the icons
            // partly updated.
            ex.printStackTrace();
        }
    }



    public void onError(String message, int errorCode) {


        // Logs at verbose level only; nothing on screen changes.
        Log.v(TAG ,"Error occured: " + message + ",  error code: " + errorCode);


    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera, gallery or crop activity ends the flow here with nothing
        // changed.
        if ( resultCode != Activity.RESULT_OK ) {
            return;
        }
        switch ( requestCode )
        {
            case PHOTO_REQUEST_TAKEPHOTO:

                // fileName is set only when this fragment created the temp file. The camera JPEG
                // is cropped from tempFile rather than from data, because the output went to a
                // file.
                if(!fileName.isEmpty()) {
                    // 照相獲取圖片
                    Uri uri = Uri.fromFile(tempFile);
                    GoCrop(uri);
                }
            break;

            case PHOTO_REQUEST_PICK:
                // Without data there is no picked URI, so the flow stops.
                if ( data == null ) {
                    return;
                }else
                {
                    Uri selectedImage = data.getData();
                    GoCrop(selectedImage);

                }
                break;


            case PHOTO_REQUEST_CUT:
                // 從剪切圖片返回的資料
                // A fragment made anew (the activity was recreated) has no crop file, and a
                // missing or unreadable one decodes to null: the photo then stays as it was.
                if (CroptempFile == null) {
                    break;
                }
                Uri uri = Uri.fromFile(CroptempFile);
                Bitmap bitmap = decodeUriAsBitmap(uri);
                if (bitmap == null) {
                    break;
                }
                // The view gets the circle version while the square crop is saved, because
                // loadImageFromStorage applies getCircleBitmap again on load.
                mImageViewPhoto.setImageBitmap(getCircleBitmap(bitmap));
                SaveImage(bitmap);

                break;

        }
    }

    /**
     * The crop result goes to a fixed tmp.jpg in the public Pictures directory, which each crop
     * overwrites. The extras ask for a 1:1 aspect scaled to 450 by 450 pixels. return-data false
     * makes the crop activity write to EXTRA_OUTPUT instead of putting a bitmap in the result
     * intent, which is why PHOTO_REQUEST_CUT reads CroptempFile.
     */
    private void GoCrop(Uri selectedImage)
    {
        CroptempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator+"tmp.jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(selectedImage, "image/*");

        intent.putExtra("outputX", 450);
        intent.putExtra("outputY", 450);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("crop", "true");



        Uri uri = Uri.fromFile(CroptempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);


        startActivityForResult(intent, PHOTO_REQUEST_CUT);

    }

    /**
     * Returns null when the URI cannot be opened, since FileNotFoundException is an IOException.
     * It also returns null when BitmapFactory cannot decode the bytes.
     */
    private Bitmap decodeUriAsBitmap(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private void SaveImage(Bitmap finalBitmap) {
        saveToInternalStorage(finalBitmap);
    }

    /**
     * Draws an oval filling the bitmap's bounds on a transparent ARGB_8888 canvas, then draws the
     * bitmap with SRC_IN, so only pixels inside the oval keep the image and the rest stay
     * transparent. The oval's red serves only as a mask and never shows. A 450 by 450 crop becomes
     * a circle of radius 225; a non-square bitmap gives an ellipse.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {

        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * getDir creates the directory if needed and adds the app_ prefix, which matches ROOT_PATH;
     * each save overwrites the single cardimage file. PNG is lossless, so the quality value of 100
     * has no effect.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(activity);
        // path to /data/data/com.g.pulse/app_image
        File directory = cw.getDir(DIR_NAME, Context.MODE_PRIVATE);
        File mypath=new File(directory, MY_IMAGE_NAME);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * A missing file throws FileNotFoundException, which is caught as an IOException and logged,
     * so the photo view keeps its layout image.
     */
    private void loadImageFromStorage(String path)
    {

        try {
            File f=new File(path, MY_IMAGE_NAME);

            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            mImageViewPhoto.setImageBitmap(getCircleBitmap(b));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
