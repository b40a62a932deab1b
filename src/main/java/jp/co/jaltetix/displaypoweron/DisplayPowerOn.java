/*
 * Schedules a repeating wake-up alarm that starts DisplayPowerOnService at fixed minute marks. It
 * uses the settings picked on screen: the interval, how many seconds the screen stays on, dim or
 * full brightness, and an optional finish time. Start saves the settings to SharedPreferences,
 * locks the settings widgets, packs the settings into Intent extras and registers the alarm. The
 * end button, the finish button, the back dialog's yes choice and the timed Runnable all cancel
 * that alarm and the Runnable, then unlock the widgets. appStrTime, chkList and run are shared by
 * start, the time helpers and the stop path.
 */
package jp.co.jaltetix.displaypoweron;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class DisplayPowerOn extends Activity {
	/**
	 * These keys name both the preference entries and the Intent extras. showTime, showBright and
	 * timeFinLong must keep the same strings as the service's own constants, or the values never
	 * reach it.
	 */
	private static final String 	PREF_KEY 	= "pref";
	private static final String 	KEY_ON_TIME 	= "onTime";
	private static final String 	KEY_SHOW_TIME 	= "showTime";
	private static final String 	KEY_SHOW_BRIGHT = "showBright";
	private static final String 	KEY_AUTO_FIN 	= "autoFin";
	private static final String 	KEY_TIME_FIN 	= "timeFin";
	private static final String 	KEY_TIME_FIN_LONG 	= "timeFinLong";
	
    public AlarmManager alarmManager;
    static final String TAG = "DisplayPowerOn";
    
    private Button startButton;
    private Button endButton;
    private Button appFin;
    private Button appFinTime;

    private SharedPreferences.Editor editor;
    private SharedPreferences pref;
    private CheckBox chkAuto;
    
    private RadioGroup radioOn;
    private RadioGroup radioTime;
    private RadioGroup radioBright;
    private RadioButton radioOn01;
    private RadioButton radioOn02;
    private RadioButton radioOn03;
    private RadioButton radioOn04;
    private RadioButton radioTime05;
    private RadioButton radioTime10;
    private RadioButton radioTime15;
    private RadioButton radioBrightDim;
    private RadioButton radioBrightFull;

    /**
     * Minute marks as two-digit strings, rebuilt by setChkList on each start. getNextTime and
     * getNextIndex read it, so a start must come before either runs.
     */
    private ArrayList<String> chkList;

    /**
     * Start moment in ms. getAppFinTime compares its hour and minute with the chosen finish time
     * to decide whether that time falls today or tomorrow.
     */
    private long appStrTime = 0;
    private final Handler handler = new Handler();
    /**
     * The auto-finish task, assigned only when a start has auto-finish checked; endProcess removes
     * it from handler.
     */
    private Runnable run;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);

        startButton = findViewById( R.id.start_button );
        startButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
            	startProcess();
            }
        } );
        
        endButton = findViewById( R.id.end_button );
        endButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
            	endProcess();
            }
        } );
        
        appFin = findViewById( R.id.appFin_button );
        appFin.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
            	appFinProcess();
            }
        } );
        
        appFinTime = findViewById(R.id.time_button);
        appFinTime.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
            	// The button label doubles as the stored finish time in "HH:mm" form. An empty
            	// label falls back to "00:00" so the split below yields two parts.
            	String tmp = appFinTime.getText().toString();
            	if (tmp == null || tmp.equals("")){
            		tmp = "00:00";
            	}
            	String tmpArray[] = tmp.split(":");
            	// Example: "07:30" splits to "07" and "30", giving 7 and 30 as the picker's
            	// starting hour and minute. The final true argument selects 24-hour mode.
            	int initHourOfDay = Integer.parseInt(tmpArray[0]);
            	int initMinute = Integer.parseInt(tmpArray[1]);
            	 new TimePickerDialog(DisplayPowerOn.this,
            			 new TimePickerDialog.OnTimeSetListener() {
	                         @Override
	                         public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		                         // Zero padding keeps the label five characters long, which
		                         // getAppFinTime needs for its substring(0,2) and substring(3,5)
		                         // cuts; for example, 7 and 5 become "07:05".
		                         appFinTime.setText( String.format("%02d:%02d", hourOfDay, minute));
	                         }},
	                         initHourOfDay,
	                         initMinute,
	                         true
            			).show();
            }
        } );
        
        chkAuto = findViewById(R.id.chk_id_auto);
        chkAuto.setOnClickListener( new View.OnClickListener() {
        	public void onClick(View v){
        		if (chkAuto.isChecked()){
        			appFinTime.setEnabled(true);
        		}else {
           			appFinTime.setEnabled(false);
        		}
        	}
        } );
        
        startButton.setEnabled(true);
        endButton.setEnabled(false);
        
        radioOn 	= findViewById(R.id.radiogroup_id_on);
        radioTime 	= findViewById(R.id.radiogroup_id_time);
        radioBright 	= findViewById(R.id.radiogroup_id_bright);
        radioOn01 	= findViewById(R.id.on_id_01);
        radioOn02 	= findViewById(R.id.on_id_02);
        radioOn03 	= findViewById(R.id.on_id_03);
        radioOn04 	= findViewById(R.id.on_id_04);
        radioTime05 	= findViewById(R.id.time_id_05);
        radioTime10 	= findViewById(R.id.time_id_10);
        radioTime15 	= findViewById(R.id.time_id_15);
        radioBrightDim 	= findViewById(R.id.bright_id_dim);
        radioBrightFull 	= findViewById(R.id.bright_id_full);

        // This call must follow every findViewById above, because getPref sets the radio groups,
        // the checkbox and the time button.
        getPref();
        
		// 開始時刻を保存
		appStrTime = System.currentTimeMillis();

    }
    
    /**
     * Restores the saved radio ids, checkbox and label. With nothing saved it selects the
     * 15-minute interval, 10-second display, dim, auto-finish off and "00:00", then enables the
     * time button to match the checkbox.
     */
    protected void getPref() {
    	radioOn.check( pref.getInt(KEY_ON_TIME, R.id.on_id_03)) ;
    	radioTime.check( pref.getInt(KEY_SHOW_TIME, R.id.time_id_10)) ;
    	radioBright.check( pref.getInt(KEY_SHOW_BRIGHT, R.id.bright_id_dim)) ;
    	chkAuto.setChecked(pref.getBoolean(KEY_AUTO_FIN, false));
    	appFinTime.setText(pref.getString(KEY_TIME_FIN, "00:00"));
    	// ONになっているかOFFになっているかをCHECKBOXのチェック状態で判断する
    	if (chkAuto.isChecked()){
    		appFinTime.setEnabled(true);
    	}else {
    		appFinTime.setEnabled(false);
    	}
    }
    
    /**
     * Saves the checked radio ids, the checkbox and the label under the keys getPref reads; commit
     * writes synchronously before startProcess continues.
     */
    protected void setPref(){
		editor = pref.edit();
    	editor.putInt(KEY_ON_TIME, radioOn.getCheckedRadioButtonId()) ;
    	editor.putInt(KEY_SHOW_TIME, radioTime.getCheckedRadioButtonId()) ;
    	editor.putInt(KEY_SHOW_BRIGHT, radioBright.getCheckedRadioButtonId()) ;
    	editor.putBoolean(KEY_AUTO_FIN, chkAuto.isChecked());
    	editor.putString(KEY_TIME_FIN, appFinTime.getText().toString());
    	editor.commit();

    }

    /**
     * Shared exit path for the finish button, the back dialog's yes choice and the auto-finish
     * Runnable: stop scheduling, then close the activity.
     */
    public void appFinProcess() {
    	endProcess();
    	finish();
    }
    
    public synchronized void sleep(long msec) {
        try { wait(msec); } catch(InterruptedException e) {}
    }

    /**
     * Locks (false) or unlocks (true) every settings control. The finish-time button is enabled
     * only when unlocking with auto-finish checked.
     */
    protected void setPrefEnabled(boolean flg){
       	radioOn01.setEnabled(flg);
    	radioOn02.setEnabled(flg);
    	radioOn03.setEnabled(flg);
    	radioOn04.setEnabled(flg);
    	radioTime05.setEnabled(flg);
    	radioTime10.setEnabled(flg);
    	radioTime15.setEnabled(flg);
    	radioBrightDim.setEnabled(flg);
    	radioBrightFull.setEnabled(flg);
    	chkAuto.setEnabled(flg);
    	
    	if (flg){
    		if (chkAuto.isChecked()){
    			appFinTime.setEnabled(true);
    		}else {
    			appFinTime.setEnabled(false);
    		}
    	}else {
			appFinTime.setEnabled(false);
    	}
    }

    /**
     * Order matters here. Settings are saved and chkList is built before anything reads them, and
     * appStrTime is refreshed before getAppFinTime uses it, both for the extras and for the
     * auto-finish delay.
     */
    protected void startProcess() {
    	startButton.setEnabled(false);
     	endButton.setEnabled(true);
    	setPref();
    	setChkList();
    	setPrefEnabled(false);
    	// 開始時刻を保存
    	appStrTime = System.currentTimeMillis();
    	

    	Context context = getBaseContext();
    	Intent intent = new Intent(context, DisplayPowerOnService.class);
    	// 表示する時間
    	if (radioTime.getCheckedRadioButtonId() == R.id.time_id_05){
    		intent.putExtra(KEY_SHOW_TIME, 5);
    	}else if (radioTime.getCheckedRadioButtonId() == R.id.time_id_10){
    		intent.putExtra(KEY_SHOW_TIME, 10);
    	}else if (radioTime.getCheckedRadioButtonId() == R.id.time_id_15){
    		intent.putExtra(KEY_SHOW_TIME, 15);
    	}
    	// 画面の明るさ
    	if (radioBright.getCheckedRadioButtonId() == R.id.bright_id_dim){
    		// The service compares this string with "FULL" to choose a bright wake lock; "DIM"
    		// gets the dim one.
    		intent.putExtra(KEY_SHOW_BRIGHT, "DIM");
    	}else if (radioBright.getCheckedRadioButtonId() == R.id.bright_id_full){
    		intent.putExtra(KEY_SHOW_BRIGHT, "FULL");
    	}
    	// 自動終了の設定
    	if (chkAuto.isChecked()){
    		intent.putExtra(KEY_AUTO_FIN, true);
    		intent.putExtra(KEY_TIME_FIN, appFinTime.getText().toString());
    	}else {
    		intent.putExtra(KEY_AUTO_FIN, false);
    	}
    	// This extra is always sent. getAppFinTime returns 0 when auto-finish is off, and the
    	// service reads 0 as no deadline.
    	intent.putExtra(KEY_TIME_FIN_LONG, getAppFinTime());

    	
    	// endProcess and the service rebuild a PendingIntent with the same request code -1 and the
    	// same service component. That makes theirs match this one for cancel, since extras are
    	// not part of the match. FLAG_UPDATE_CURRENT replaces the stored extras with this run's
    	// settings.
    	PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

  		// 次の時刻から実行
  		long nextTime = getNextTimeNew();

  		// 次回起動タイミングをSET.
  		Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextTime);
        // Calendar months are zero-based, hence the +1 in the y/M/d HH:mm text.
        String toastStr = "自動で画面電源ONの開始時刻は" + " "
        		+ calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " 
        		+ String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)) 
        		+ " " + "です";
        Toast.makeText( this, toastStr, Toast.LENGTH_LONG ).show();
        
        // The alarm first fires at nextTime, then every getRepeatInterval ms; RTC_WAKEUP lets it
        // fire while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime, getRepeatInterval(), pendingIntent);

  		
    	// 自動終了を設定しているときは、Handlerで処理を実行する。
    	if (chkAuto.isChecked()){
    		// 自動終了時刻を表示
  	   		calendar = Calendar.getInstance();
  	   		long nowTime = System.currentTimeMillis();
  	   		long setTime = getAppFinTime();
  	   		// getAppFinTime puts the finish after the start minute, moving it to the next day if
  	   		// needed, so this delay is positive. Example: a start at 22:40 with finish "23:00"
  	   		// gives about 20 minutes.
  	   		long limitTime = setTime - nowTime;
  	        
  	        // Toast出力に使用
  	        calendar.setTimeInMillis(setTime);
  	        toastStr = "自動終了時刻は" + " " 
  	        		+ calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " 
  	        		+ String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE))
  	        		+ " " + "です";
  	  		Toast.makeText( this, toastStr, Toast.LENGTH_LONG ).show();
  	        
    		run = new Runnable(){
    			public void run(){
    				appFinProcess();
    			}
    		};
    		// Runs appFinProcess on this activity's thread after the delay, unless endProcess
    		// removes it first.
    		handler.postDelayed(run, limitTime);
    	}
        
    }
    
    /**
     * Maps the checked interval to ms; for example, on_id_03 gives 15 × 60 × 1000 = 900000. With
     * nothing checked, the one-hour default stays.
     */
    protected long getRepeatInterval(){
    	long ret = 60 * 60 * 1000; 
    	
        int chkId = radioOn.getCheckedRadioButtonId();
    	if (chkId == R.id.on_id_01){	// 1時間おき
    		ret = 60 * 60 * 1000; 
    	}else if (chkId == R.id.on_id_02){	// 30分おき
    		ret = 30 * 60 * 1000; 
    	}else if (chkId == R.id.on_id_03){	// 15分おき
    		ret = 15 * 60 * 1000; 
    	}else if (chkId == R.id.on_id_04){	// 10分おき
    		ret = 10 * 60 * 1000; 
    	}
    	return ret;
    }
    
    /**
     * Takes the minute three minutes from now, finds the chkList segment holding it and returns
     * that segment's upper mark. Past the last mark, or with only "00" in the list, it uses 60,
     * the next hour. Example with marks 00,15,30,45 at 10:22: 10:25 lies in 15–30, so 5 minutes
     * are added to that moment.
     */
    protected long getNextTime(){
    	// アプリ開始時刻から3分後をSET
		Calendar calendar = Calendar.getInstance();
		long setMillis = System.currentTimeMillis() + (3 * 60 * 1000);
		calendar.setTimeInMillis(setMillis);
        // 現在の分を取得
        int nowTime = calendar.get(Calendar.MINUTE);
		
        // 次回起動予定の時刻を取得する
        int nextTime = 0;
        
        for (int i=0; i<chkList.size()-1; i++){
        	int strTime = Integer.parseInt(chkList.get(i));
	        int endTime = Integer.parseInt(chkList.get(i+1));
	        if (strTime <= nowTime && nowTime < endTime){
	        	nextTime = endTime;
	        	break;
	        }
        }
        // 最後のエリアに該当する場合は、次の正時にする。
        if (nextTime == 0){
	        nextTime = 60;
        }
        int addTime = nextTime - nowTime;
        calendar.add(Calendar.MINUTE, addTime);
        // 秒を0にする
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set( 
        		calendar.get(Calendar.YEAR),
        		calendar.get(Calendar.MONTH), 
        		calendar.get(Calendar.DAY_OF_MONTH), 
        		calendar.get(Calendar.HOUR_OF_DAY),
        		calendar.get(Calendar.MINUTE), 0
        		);
        return calendar.getTimeInMillis();
    }
    
    /**
     * Counting from the top of the current hour, picks the first interval mark at least two
     * minutes past the current minute; any closer mark is skipped. Example with the 15-minute
     * interval: 10:13 adds 15 giving 10:15, 10:14 adds 30 giving 10:30, and 10:59 adds 75 giving
     * 11:15.
     */
    protected long getNextTimeNew(){
    	// 現在時刻を取得
		Calendar calendar = Calendar.getInstance();
		long setMillis = System.currentTimeMillis();
		int addTime = 0;
        
		int hour = getHourOfDay(setMillis);
        int minu = getMinute(setMillis);
        // If no interval is checked, addTime stays 0 and the result is the top of the current
        // hour.
        int chkId = radioOn.getCheckedRadioButtonId();
    	if (chkId == R.id.on_id_01){	// 1時間おき
    		if (minu == 59){
    			addTime = 120;
    		}else {
    			addTime = 60;
    		}
    	}else if (chkId == R.id.on_id_02){	// 30分おき
        	if (0 <= minu && minu <= 28){
        		addTime = 30;
        	}else if (29 <= minu && minu <= 58){
        		addTime = 60;
        	}else {
        		addTime = 90;
        	}
    	}else if (chkId == R.id.on_id_03){	// 15分おき
        	if (0 <= minu && minu <= 13){
        		addTime = 15;
        	}else if (14 <= minu && minu <= 28){
        		addTime = 30;
        	}else if (29 <= minu && minu <= 43){
        		addTime = 45;
        	}else if (44 <= minu && minu <= 58){
        		addTime = 60;
        	}else {
        		addTime = 75;
        	}
    	}else if (chkId == R.id.on_id_04){	// 10分おき
        	if (0 <= minu && minu <= 8){
        		addTime = 10;
        	}else if (9 <= minu && minu <= 18){
        		addTime = 20;
        	}else if (19 <= minu && minu <= 28){
        		addTime = 30;
        	}else if (29 <= minu && minu <= 38){
        		addTime = 40;
        	}else if (39 <= minu && minu <= 48){
        		addTime = 50;
        	}else if (49 <= minu && minu <= 58){
        		addTime = 60;
        	}else {
        		addTime = 70;
        	}
    	}
        // 秒を0にする
        Calendar scheduledTime = Calendar.getInstance();
        // Built from the current hour with minutes and seconds zeroed. add then rolls the hour,
        // day, month and year as needed; for example, 23:59 with the 10-minute interval adds 70
        // and lands on 00:10 the next day.
        scheduledTime.set( 
        		calendar.get(Calendar.YEAR),
        		calendar.get(Calendar.MONTH), 
        		calendar.get(Calendar.DAY_OF_MONTH), 
        		hour,
        		0,		// 分は常に0に設定
        		0		// 秒は常に0に設定
        		);
        scheduledTime.add(Calendar.MINUTE, addTime);
        return scheduledTime.getTimeInMillis();
    }

    /**
     * Returns the index of the mark that ends the segment holding the given minute, or 0 past the
     * last mark. With marks 00,15,30,45, minute 20 gives 2 and minute 50 gives 0. Segments do not
     * overlap, so at most one iteration matches.
     */
    protected int getNextIndex(long setTime){
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(setTime);
        // 指定時刻の分を取得
        int min = calendar.get(Calendar.MINUTE);
        
        int ret = 0;
        for (int i=0; i<chkList.size()-1; i++){
        	int tmpStr = Integer.parseInt(chkList.get(i));
        	int tmpEnd = Integer.parseInt(chkList.get(i+1));
        	if (tmpStr <= min && min < tmpEnd){
        		ret = i + 1;
        	}
        }
        return ret;
    }
    
    
    /**
     * Builds the marks for the checked interval, starting with "00". The hourly option, or no
     * choice at all, leaves just that entry.
     */
    protected void setChkList(){
    	int chkId = radioOn.getCheckedRadioButtonId();
    	chkList = new ArrayList<String>();
    	chkList.add("00");
    	if (chkId == R.id.on_id_02){
        	chkList.add("30");
    	}else if (chkId == R.id.on_id_03){
    		chkList.add("15");
        	chkList.add("30");
        	chkList.add("45");
    	}else if (chkId == R.id.on_id_04){
        	chkList.add("10");
        	chkList.add("20");
        	chkList.add("30");
        	chkList.add("40");
        	chkList.add("50");
    	}
    }
    
    /**
     * Re-enables the controls, cancels the alarm through a matching PendingIntent and drops any
     * pending auto-finish task.
     */
    protected void endProcess() {
    	startButton.setEnabled(true);
    	endButton.setEnabled(false);
    	setPrefEnabled(true);
    	
    	Context context = getBaseContext();
    	Intent intent = new Intent(context, DisplayPowerOnService.class);
    	PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
    	handler.removeCallbacks(run);
    }
    
    /**
     * Returns the finish moment in ms, or 0 when auto-finish is off. The label's hour and minute
     * are applied to appStrTime's date, while the second and millisecond stay as they are in
     * appStrTime.
     */
    private long getAppFinTime(){
    	long autFinTime = 0;
    	if (chkAuto.isChecked()){
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(appStrTime);
    	    // 開始時刻を時分の数値(HHmm)で取得
    	    int tmpAppStrTime = (calendar.get(Calendar.HOUR_OF_DAY)) * 100 + calendar.get(Calendar.MINUTE);
    		// Example: "07:30" becomes "0730", parsed as 730, which can be compared with the
    		// start's HHmm value.
    		int tmpAutFinTime = Integer.parseInt(appFinTime.getText().toString().replaceAll(":", ""));
    		String tmpAutFinTimeH = appFinTime.getText().toString().substring(0,2);
    		String tmpAutFinTimeM = appFinTime.getText().toString().substring(3,5);
 
    		calendar.set( 
    	        		calendar.get(Calendar.YEAR),
    	        		calendar.get(Calendar.MONTH), 
    	        		calendar.get(Calendar.DAY_OF_MONTH), 
    	        		Integer.parseInt(tmpAutFinTimeH),
    	        		Integer.parseInt(tmpAutFinTimeM)
    	        		);
    		
    		// A finish at or before the start minute means tomorrow. A start at 23:10 with "01:00"
    		// compares 2310 >= 100 and moves to the next day; equal times also roll over.
    		if (tmpAppStrTime >= tmpAutFinTime){
    			calendar.add(Calendar.DATE, 1);
    		}
    		
    		autFinTime = calendar.getTimeInMillis();
    	}
    	return autFinTime;
    }

    private String getTimeFormat(long TimeMillis){
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeMillis);
		return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
    }
    
    private int getHourOfDay(long TimeMillis){
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeMillis);
		return calendar.get(Calendar.HOUR_OF_DAY);
    }
    
    private int getMinute(long TimeMillis){
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeMillis);
		return calendar.get(Calendar.MINUTE);
    }

    @Override
    public void onBackPressed() {
    	// There are three choices. はい stops everything and finishes, いいえ only closes the dialog,
    	// and ホーム opens the home screen while leaving the alarm and any auto-finish task running.
    	AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
        myDialog.setTitle("確認");
        StringBuffer msg = new StringBuffer();
        msg.append("アプリを終了しますか？\n\n");
        msg.append("『は　い』:アプリを終了\n");
        msg.append("『いいえ』:設定画面に戻る\n");
        msg.append("『ホーム』:アプリを起動したまま\n");
        msg.append("　　　　　 ホームに戻る");
        myDialog.setMessage( msg.toString() );
        myDialog.setPositiveButton("はい",
            new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int which) {
                	appFinProcess();
                 }
            }
        );
        myDialog.setNeutralButton("いいえ",
            new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int which) {
               }
            }
        );
        myDialog.setNegativeButton("ホーム",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });
        
        myDialog.create().show();
    	
    }
    
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
}
