/*
 * Keeps the flashlight lit after the activity stops, holding a screen-dim wake lock and a
 * non-clearable notification that reopens the activity. The light is written off and the service
 * stops itself on screen off, on a camera button press, when the keypad opens, or when a one-shot
 * Timer fires. onDestroy releases the wake lock and cancels the notification and the timer, but
 * never writes to the light file. So every path that ends the service writes off before stopSelf,
 * except the stop issued by the activity's onStart.
 */
package com.motorola.bflight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class LightMonitorService extends Service {
    private static final boolean LOGON = false;
    private static final String FLASHLIGHT_PATH="/sys/class/leds/flashlight/brightness";
    private static final byte[] LIGHT_OFF_VALUE = { 0x30 }; // "0"
    private static final byte[] LIGHT_ON_VALUE = { 0x31, 0x30, 0x30 }; //"100"
    private static final String TAG = "BFLIGHT_SERV"; 
    private static final int LIGHT_NOTIF_ID = 0;
    /**
     * The timeout is 15 * 60 * 1000 = 900000 ms from service creation; restarting the service with
     * startService does not reset it.
     */
    private final int LIGHT_OFF_TIMER = (15 * 60 * 1000);    // 15 minutes timeout;
    private BroadcastReceiver mReceiver = null;
    private NotificationManager mNotifMgr = null;
    private Notification mNotif = null;
    private WakeLock wakeLock = null;
    private Timer mTimer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Each branch writes off and then calls stopSelf, which leads to onDestroy and its
        // cleanup.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent){
                String actionStr = intent.getAction();
                if(actionStr.equals(Intent.ACTION_SCREEN_OFF)) 
                {
                    setLight(false);
                    stopSelf();
                } else if (actionStr.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    // The keypad state is read from the current configuration of the receiving
                    // context, not from the intent.
                    if(context.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
                        setLight(false);
                        stopSelf();
                    }
                } else if (actionStr.equals(Intent.ACTION_CAMERA_BUTTON)) {
                    // Camera button was pressed, exit backflip light
                    setLight(false);
                    stopSelf();
                }
            }
        };
        
        /* Take the wake lock here */
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,TAG);
        // The lock is acquired once per service instance, since onCreate runs once, and released
        // once in onDestroy.
        wakeLock.acquire();
        
        /* Put a icon in toolbar */
        mNotifMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotif = new Notification(R.drawable.stat_light_on,
                                getText(R.string.notif_title),
                                System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the user from clearing the notification, so it is only removed by
        // cancel in onDestroy.
        mNotif.flags = Notification.FLAG_NO_CLEAR;
        
        /* bring up the light activity when notification icon is clicked */
        Intent intent = new Intent(this,BackFlipLight.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        mNotif.setLatestEventInfo(LightMonitorService.this,
                                     getText(R.string.notif_title),
                                     getText(R.string.notif_message),
                                     pIntent);              
        mNotifMgr.notify(LIGHT_NOTIF_ID, mNotif);

        // Start the light timeout timer
        mTimer = new Timer();
        // One-shot task; it cancels the timer when it runs, and onDestroy cancels it too.
        mTimer.schedule(new LightTimerTask(), LIGHT_OFF_TIMER);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        /* Register screen off & camera key action */
        registerReceiver(mReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CAMERA_BUTTON));
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        wakeLock.release();
        mNotifMgr.cancel(LIGHT_NOTIF_ID);
        if (mTimer != null)
            mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){
        // Returning null means the service cannot be bound; it runs only through startService.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Opening the keypad ends the service the same way the receiver's configuration branch
        // does.
        if(getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES ) {
            setLight(false);
            stopSelf();
        }
    }

    /**
     * Unlike the activity's setFlashLight, this only writes the value and keeps no light state or
     * wake lock bookkeeping; errors are logged and swallowed.
     */
    private void setLight(boolean enabled) {
        try {
            FileOutputStream aFile = new FileOutputStream(new File(FLASHLIGHT_PATH));
            try {
                if(true == enabled) {
                    aFile.write(LIGHT_ON_VALUE);
                } else {
                    aFile.write(LIGHT_OFF_VALUE);
                }           
            } catch (java.io.IOException ex){
                Log.e(TAG, "unable to set flashlight\n");
            }
            try {
                aFile.close();
            } catch (java.io.IOException ex){
                Log.e(TAG, "Error to close file\n");
            }
        } catch (java.io.FileNotFoundException ex) {
            Log.e(TAG, "File not found!\n");
        } catch (java.lang.SecurityException ex) {
            Log.e(TAG, "Security exception!\n");
        }        
    }

    /*
     * This TimerTask is scheduled when the monitor service is created.
     * When the timer expires, the flashlight will be turned off and
     * the light monitor service will be stopped.
     */
    public class LightTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's own thread rather than the main thread.
            setLight(false);
            // The task has already run; cancelling the timer ends its thread.
            mTimer.cancel();
            stopSelf();
        }

        // Cancel the running timer task.
        @Override
        public boolean cancel() {
            return super.cancel();
        }
    }
}
