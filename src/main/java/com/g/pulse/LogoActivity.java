/*
 * Shows an animated splash logo, then opens either the first-time setup screen or the home screen.
 * onStart starts the logo animation and a daemon timer that checks every millisecond whether three
 * seconds have passed since startTime or onTouchEvent has set the touched flag. When either holds,
 * the timer thread posts message 0 to a main-thread handler. The handler stops the animation,
 * opens the next activity and finishes this one.
 */
package com.g.pulse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.g.pulse.global.Utility;
import com.g.pulse.setting.FirstSettingActivity;
import com.g.pulse.setting.UserSettingINI;

import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity {

    private AnimationDrawable animationDrawable;

    private ImageView animationIV;

    private Timer timer;
    private long startTime;
    private boolean touched = false;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_logo);

        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        try {

            // Tries up to 11 times, waiting 300 ms between tries, until the image view yields an
            // AnimationDrawable; the sleep blocks the calling thread, so a drawable that never
            // appears delays the screen by about 3 s.
            for (int i = 0; i <= 10; ++i) {
                animationIV = (ImageView) findViewById(R.id.imageViewLogo);
                animationIV.setImageDrawable(Utility.logoImg.getDrawable());
                animationDrawable = (AnimationDrawable) animationIV.getDrawable();

                if (animationDrawable != null) {
                    break;
                }

                Thread.sleep(300);
            }

            // If no drawable was obtained, this call throws, the catch only prints the trace, and
            // the view is not made visible.
            animationDrawable.start();

            animationIV.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }

        // Daemon timer, so it never keeps the process alive on its own. Started once: on a return
        // to the screen the first timer keeps counting, since Timer rejects a task instance that
        // was already scheduled or cancelled.
        if (timer == null) {
            timer = new Timer(true);
            startTime = System.currentTimeMillis();
            timer.schedule(task, 0, 1);
        }
    }

    // Leaves the logo screen after 3 seconds or as soon as the screen is touched
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // scheduledExecutionTime is the planned run time in milliseconds, so with startTime
            // 1000 the check first passes at a planned time of 4001; touched is written on the
            // main thread and read here on the timer thread.
            if ((task.scheduledExecutionTime() - startTime > 3000) || touched) {
                Message message = new Message();
                message.what = 0;
                // Views may only be changed on the main thread, so the timer thread hands over to
                // timerHandler instead of navigating itself.
                timerHandler.sendMessage(message);
                timer.cancel();
                cancel();
            }
        }
    };

    /**
     * Created without a Looper argument while the activity is being constructed, so it binds to
     * the main thread's looper and handleMessage runs there.
     */
    private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
                        animationDrawable.stop();

                    } catch (Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    // A true first-startup flag leads to FirstSettingActivity; otherwise
                    // HomeStartActivity opens.
                    if (!UserSettingINI.getFirstStartup()) {
                        finish();
                        Intent intent = new Intent(LogoActivity.this, HomeStartActivity.class);
                        LogoActivity.this.startActivity(intent);

                    } else {
                        finish();
                        Intent intent = new Intent(LogoActivity.this, FirstSettingActivity.class);
                        LogoActivity.this.startActivity(intent);
                    }

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            this.touched = true;
        }
        // Returning true consumes every touch event, so the later events of a gesture keep
        // reaching this method.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the splash early stops the timer and drops a navigation already sent.
        if (timer != null) {
            timer.cancel();
        }
        timerHandler.removeMessages(0);
    }
}
