/*
 * Runs once per alarm firing on IntentService's worker thread. If the finish moment in the extras
 * has passed, it cancels the repeating alarm and ends the process. Otherwise it wakes the screen
 * with a dim or bright wake lock, holds it for the requested seconds and then releases it.
 */
package jp.co.jaltetix.displaypoweron;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class DisplayPowerOnService extends IntentService {
	private static final String 	KEY_SHOW_TIME 	= "showTime";
	private static final String 	KEY_SHOW_BRIGHT = "showBright";
	private static final String 	KEY_TIME_FIN_LONG 	= "timeFinLong";

    private PowerManager.WakeLock wakeLock;

    static final String TAG = "DisplayPowerOnService";

    public DisplayPowerOnService() {
          super("DisplayPowerOnService");
    }
    @Override
     protected void onHandleIntent(Intent intent) {
    	// get intent value
    	int showTime = intent.getIntExtra(KEY_SHOW_TIME, 10);
    	String showBright = intent.getStringExtra(KEY_SHOW_BRIGHT);
    	// 0 means no deadline, which is what the activity sends when auto-finish is off.
    	long appFinTime =intent.getLongExtra(KEY_TIME_FIN_LONG, 0);
 
    	long nowTime = System.currentTimeMillis();
    	// 自動終了時刻の判定
    	if (appFinTime != 0){
    		if (nowTime > appFinTime){
    			// 終了時刻を越えているので、終了
            	Context context = getBaseContext();
            	// Uses the same component and request code as the activity, so cancel matches the
            	// registered alarm.
            	PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            	alarmManager.cancel(pendingIntent);
            	// The process ends here, so the wake lock below is not taken.
            	android.os.Process.killProcess(android.os.Process.myPid());
    		}
    	}

    	int level = PowerManager.SCREEN_DIM_WAKE_LOCK;
    	if (showBright.equals("FULL")){
    		level = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
    	}

    	PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
    	wakeLock = pm.newWakeLock(
    			level | 
    			PowerManager.ACQUIRE_CAUSES_WAKEUP |
    			PowerManager.ON_AFTER_RELEASE, TAG);
    	wakeLock.acquire();
    	sleep(showTime * 1000);
    	wakeLock.release();
    }
    
    public synchronized void sleep(long msec) {
        try {
        wait(msec);
        } catch(InterruptedException e) {}
    }

}
