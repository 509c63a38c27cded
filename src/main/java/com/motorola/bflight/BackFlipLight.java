/*
 * Toggles a flashlight LED by writing to a sysfs brightness file, and keeps the screen dimly awake
 * with a wake lock while the light is on. lightOnFlag mirrors the last successful write and
 * decides the button icon and hint text; wakeFlag records whether the wake lock is held, so
 * acquire and release stay paired. On resume the real light state is read back from the file. If
 * the hardware keypad is open, the light is switched off and a warning dialog is shown; a first
 * launch shows a license dialog instead, and its acceptance is stored in shared preferences. When
 * the activity stops with the light on, LightMonitorService takes over, and the next onStart stops
 * it again.
 */
package com.motorola.bflight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BackFlipLight extends Activity {
    private ImageButton iButton = null;
    private TextView iText = null;
    private boolean  lightOnFlag =false;
    
    private WakeLock wakeLock = null;
    private boolean wakeFlag = false;
    private boolean keypadDlgOn = false;
    
    private static final String FLASHLIGHT_PATH="/sys/class/leds/flashlight/brightness";
    private static final byte[] LIGHT_OFF_VALUE = { 0x30 };         // "0"
    private static final byte[] LIGHT_ON_VALUE  = { 0x31, 0x30, 0x30 }; //"100"
    private static final String LOG_TAG = "BFLIGHT";
    private static final boolean LOGON = false;
    
    private static final String PREFS_NAME = "BFLightPrefs";    

    private static final int DLG_ID_END_USER_LICENSE_AGREEMENT = 0;
    private static final int DLG_ID_CLOSE_KEYPAD = DLG_ID_END_USER_LICENSE_AGREEMENT + 1;

    private static final String ACT_SAVED_DIALOG_TAG = "android:savedDialogs";
    
    private BroadcastReceiver mReceiver = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Removing the key under which Activity stores its managed dialogs keeps super.onCreate
    	// from restoring them after a restart, so onResume alone decides which dialog, if any, to
    	// show.
    	if(savedInstanceState != null && savedInstanceState.containsKey(ACT_SAVED_DIALOG_TAG)) {
    		savedInstanceState.remove(ACT_SAVED_DIALOG_TAG);
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        iButton = (ImageButton) findViewById(R.id.android_button);
        iText = (TextView) findViewById(R.id.light_set_hint);

        /* start with the light flag off */
        lightOnFlag = false;

        // setFlashLight changes lightOnFlag only if the write succeeds; the icon then follows
        // the flag.
        iButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setFlashLight(!lightOnFlag);
                if (lightOnFlag == false) {
                    iButton.setImageDrawable(getResources().getDrawable(R.drawable.off));
                    iText.setText(R.string.set_light_on); 
                } else {
                   iButton.setImageDrawable(getResources().getDrawable(R.drawable.on));
                   iText.setText(R.string.set_light_off); 
                }

            }
        });

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the screen on but dimmed; it is only acquired while the light is
        // on, and wakeFlag records whether it is held.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,LOG_TAG);
        wakeFlag = false;
        
        keypadDlgOn = false;
        
        /* Register screen off receiver for ACT */
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String aStr = intent.getAction();
                
                // The icon is not redrawn here; onResume redraws it later from the state read out
                // of the file.
                if((true == lightOnFlag) && (aStr.equals(Intent.ACTION_SCREEN_OFF))) {
                    /* setFlashLight(false) follow UI thread */
                    setFlashLight(false);
                }
            }
        };
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        /* Stop the notification monitor service */
        Intent intLight = new Intent(this, LightMonitorService.class);
        // Stopping the service first means only the activity drives the light while it is visible.
        // The service's teardown does not write to the light file, so a light left on by the
        // service stays on and is picked up again in onResume.
        stopService(intLight);

        /* Register broadcast receiver here */
        registerReceiver(mReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        /* Check if first used the application */
        if(isFirstUseTheApp() == true) {
        	showDialog(DLG_ID_END_USER_LICENSE_AGREEMENT);
        } else {
        	// The file is read again because the service, the timer or a screen-off may have
        	// changed the light while the activity was in the background.
        	lightOnFlag = getFlashLight();
        	/* Check keypad */
        	if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ) {
        		if(lightOnFlag == true) {
        			iButton.setImageDrawable(getResources().getDrawable(R.drawable.on));
        			iText.setText(R.string.set_light_off);
        			// The wakeFlag guard prevents a second acquire when the lock is already held,
        			// for example after setFlashLight(true) in an earlier session.
        			if(wakeFlag == false) {
        				wakeLock.acquire();
        				wakeFlag = true;
        			}
        		} else {
        			iButton.setImageDrawable(getResources().getDrawable(R.drawable.off));
        			iText.setText(R.string.set_light_on);
        		}
        	} else {
        		if(lightOnFlag == true) {
        			// With the keypad open the light is switched off, which also releases the wake
        			// lock, before the warning is shown; cancelling the warning finishes the
        			// activity.
        			setFlashLight(false);
        		}
        		keypadDlgOn = true;
        		showDialog(DLG_ID_CLOSE_KEYPAD);
        	}
        }        
    }

    @Override
    protected void onStop() {
        /* If the light is on, start the monitor service */
        if (lightOnFlag == true) {
            Intent intLight = new Intent(this, LightMonitorService.class);
            startService(intLight);
        }
        if(wakeFlag == true) {
            wakeLock.release();
            wakeFlag = false;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver that onStart registered.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog aDialog = null;

        switch (id) {
            case DLG_ID_END_USER_LICENSE_AGREEMENT:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if(builder == null) {
                    aDialog = null;
                    break;
                }
                
                View view = View.inflate(this, R.layout.eulaview, null);
                builder.setTitle(R.string.EndUserLicenseTitle);
                builder.setView(view);           

                builder.setPositiveButton(R.string.EndUserLicense_iAgree, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// Once this flag is stored, later onResume calls take the normal path. The
                		// keypad is checked here because that path was skipped while the license
                		// dialog was up.
                		setTheAppBeUsed();
                		if(getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES ) {
                    		keypadDlgOn = true;
                    		showDialog(DLG_ID_CLOSE_KEYPAD);
                    	}
                        
                    }
                });
              
                // Declining the license and backing out of the dialog (the cancel listener below)
                // both end the activity.
                builder.setNegativeButton(R.string.EndUserLicense_iDontAgree, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					finish();					
    				}
                	
                });
                
                aDialog = builder.create();
                break;
            case DLG_ID_CLOSE_KEYPAD:
                // This plain dialog has no buttons. It leaves the screen either by being
                // cancelled, which finishes the activity, or through removeDialog in
                // onConfigurationChanged once the keypad is closed.
                aDialog = new Dialog(this);
                aDialog.setContentView(R.layout.keypad_warning);
                aDialog.setTitle(R.string.keypad_warning_title);
                aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });             
                break;
        }
        
        return aDialog;
    }
    
    // Configuration change handler; reacts to the keypad being opened or closed.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the keypad opens, the light is forced off. When it closes, only the warning is
        // dismissed; the light is not switched back on.
        if ((newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES)) {
            // keypad is not hidden: turn the light off and show the warning
            if(true == lightOnFlag) {
                setFlashLight(false);
            }
            keypadDlgOn = true;
            showDialog(DLG_ID_CLOSE_KEYPAD);
        } else {
        	// The flag ensures removeDialog runs only if this activity showed the warning.
        	// Removing the dialog also drops the cached instance, so the next show builds a fresh
        	// one.
        	if(keypadDlgOn ) {
        		keypadDlgOn = false;
        		removeDialog(DLG_ID_CLOSE_KEYPAD);
        	}     	
        }
                
        // lightOnFlag may have just been cleared above, so the icon is redrawn from it here.
        if (lightOnFlag == true) {
			iButton.setImageDrawable(getResources().getDrawable(R.drawable.on));
		} else {
			iButton.setImageDrawable(getResources().getDrawable(R.drawable.off));
		}
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * The file is opened fresh on every call. For on, the wake lock is taken before writing; for
     * off, it is released before writing. lightOnFlag changes only after write returns without an
     * exception. A missing file or a SecurityException is logged and swallowed, leaving the flag
     * unchanged.
     */
    private void setFlashLight(boolean value) {
        try {
            FileOutputStream aFile = new FileOutputStream(new File(FLASHLIGHT_PATH));
            try {
                if(true == value) {
                    if(wakeFlag == false) {
                        wakeLock.acquire();
                        wakeFlag = true;
                    }
                    aFile.write(LIGHT_ON_VALUE);
                    lightOnFlag = true;        
                } else {
                    if(wakeFlag == true) {
                        wakeLock.release();
                        wakeFlag = false;
                    }
                    aFile.write(LIGHT_OFF_VALUE);
                    lightOnFlag = false;
                }
            } catch (java.io.IOException ex){
                    Log.e(LOG_TAG,"unable to set flashlight\n");
            }
            try {
                aFile.close();
            } catch (java.io.IOException ex){
                Log.e(LOG_TAG,"Error to close file\n");
            }
        } catch (java.io.FileNotFoundException ex) {
            Log.e(LOG_TAG,"File not found!\n");
        } catch (java.lang.SecurityException ex) {
            Log.e(LOG_TAG,"Security exception!\n");
        }        
    }
    
    /**
     * At most 5 bytes are read. The light counts as on whenever the first byte differs from the
     * single off byte; for example, a file holding the on value yields true. An empty read leaves
     * bf[0] at zero, which also yields true. Any failure to open or read returns false.
     */
    private boolean getFlashLight() {
        try {
            FileInputStream aFile = new FileInputStream(new File(FLASHLIGHT_PATH));
            try {
                byte[] bf = new byte[5];
                aFile.read(bf);
                if(bf[0] != LIGHT_OFF_VALUE[0]) {
                    return true;
                } else {
                    return false;
                }
            } catch (java.io.IOException ex){
                Log.e(LOG_TAG,"fail to read value!\n");
            } finally {
                try {
                    aFile.close();
                } catch (java.io.IOException ex){
                    Log.e(LOG_TAG,"Error to close file\n");
                }
            }
        } catch (java.io.FileNotFoundException ex) {
            Log.e(LOG_TAG,"File not found!\n");
        } catch (java.lang.SecurityException ex) {
            Log.e(LOG_TAG,"Security exception!\n");
        }
        return false;
    }
    
    private boolean isFirstUseTheApp(){
    	SharedPreferences h_Prefs = null;
    	boolean isFirstUse = true;
    	
    	h_Prefs = this.getSharedPreferences(PREFS_NAME, MODE_WORLD_WRITEABLE);
    	
    	// "IsDebut" defaults to true, so the app counts as first-used until setTheAppBeUsed stores
    	// false under this key.
    	isFirstUse = h_Prefs.getBoolean("IsDebut", true);
    	
    	return isFirstUse;
    }
    
    private void setTheAppBeUsed() {
    	SharedPreferences h_Prefs = null;
    	SharedPreferences.Editor h_Editor = null;

    	h_Prefs = this.getSharedPreferences(PREFS_NAME, MODE_WORLD_WRITEABLE);
    	
    	h_Editor = h_Prefs.edit();
    	h_Editor.putBoolean("IsDebut", false);
    	// commit writes synchronously, so the flag is stored before the click handler goes on.
    	h_Editor.commit();
    }
}
