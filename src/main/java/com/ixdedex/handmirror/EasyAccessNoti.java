/*
 * Schedules six daily repeating alarms and keeps each alarm's JSON description in a
 * SharedPreferences file keyed by request code. On each alarm broadcast it may post or clear a
 * notification that opens the app's launcher activity. registerAll builds the schedules, and
 * setAlarm registers each one with AlarmManager and stores it. unregisterAll reads the stored
 * entries back and cancels the matching PendingIntents. setAlarm, loadAll and cancelAlarm share a
 * static lock, and onReceive finds the alarm by the request code carried in the intent action,
 * falling back to the JSON extra.
 */
package com.ixdedex.handmirror;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class EasyAccessNoti extends BroadcastReceiver {
    public static final String TAG = "EasyAccessNoti";
    public static final String PREFS_NAME = "easyaccessnotidb";
    public static final String EXTRA_INFO = "easyaccessnotiinfo";
    /**
     * Every notification uses this one id, so a new one replaces the previous one and an odd-coded
     * alarm can cancel it.
     */
    static final int NOTIFICATION_ID = 100;

    static final Object LOCK = new Object();

    public static class RepeatAlarm {
        public static final String DATE_PATTERN = "yyyyMMddHHmmss";
        /**
         * One formatter is shared by every instance, and each constructor sets its zone to GMT
         * before use. Stored fire times are therefore written and read as GMT wall-clock strings.
         */
        public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
        public int reqCode = 0;
        public Calendar fireTime = null;
        public long interval = 0;

        // 첫 알람 울릴 시간
        // GMT 기준
        public RepeatAlarm(final int requestCode, final Calendar firstFireTime, final long repeatInterval) {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.reqCode = requestCode;
            this.fireTime = firstFireTime;
            this.interval = repeatInterval;
        }

        /**
         * Failures are swallowed, so the fields after the failing one keep their defaults. For
         * example, a bad firetime string leaves fireTime at the current time and interval at 0.
         */
        public RepeatAlarm(final JSONObject jobj) {
            try {
                DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                this.reqCode = jobj.getInt("reqcode");
                this.fireTime = Calendar.getInstance();
                this.fireTime.setTime(DATE_FORMAT.parse(jobj.getString("firetime")));
                this.interval = jobj.getLong("interval");
            } catch (Exception e) {
            }
        }

        /**
         * Uses the same three keys that the JSON constructor reads, so an entry written here can
         * be read back. A null fireTime throws inside the try, and the object then holds only
         * reqcode.
         */
        public JSONObject toJson() {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("reqcode", this.reqCode);
                jobj.put("firetime", DATE_FORMAT.format(this.fireTime.getTime()));
                jobj.put("interval", this.interval);
            } catch (Exception e) {
            }
            return jobj;
        }        
    }

    /**
     * Works from the stored entries rather than from AlarmManager, so an alarm whose entry was
     * removed cannot be cancelled here.
     */
    public static void unregisterAll(final Context context) {
        for (RepeatAlarm item : loadAll(context)) {
            Logger.debug(TAG, "unregisterLocalRepeatPushes : " + item.reqCode);
            cancelAlarm (context, item.reqCode);
        }       
    }
    
    static  void removeFromDb(Context context, final int reqcode) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
        try {
            SharedPreferences.Editor editor = pref.edit();
            // Entries are keyed by the decimal request code, which is the same string setAlarm
            // puts in the intent action.
            editor.remove(""+reqcode);
            editor.commit();
        } catch (Exception e) {
            Logger.error(TAG, "removeFromDb error", e);
        }        
    }
      
    private static void scheduleRepeat(Context context, final int notidx,  Calendar firstFire, long repeatInterval) {
        setAlarm(context, new RepeatAlarm(notidx, firstFire, repeatInterval));
    }

    static void saveToDb(Context context, final RepeatAlarm item) {
        if (item == null) return;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(""+item.reqCode, item.toJson().toString());
            editor.commit();
        } catch (Exception e) {
            Logger.error(TAG , "addToDb error", e);
        }
    }

    /**
     * Returns null when no entry exists. A stored string that is not valid JSON is deleted, and
     * null is returned.
     */
    static RepeatAlarm getFromDb(Context context, final int reqcode) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
        String data = pref.getString(""+reqcode, null);
        RepeatAlarm item = null;
        if (data != null) {
            try {
                item = new RepeatAlarm(new JSONObject(data));
            } catch(Exception e) {
                Logger.error(TAG, "getFromDb parsing error");
                removeFromDb(context, reqcode);
            }
        }
        return item;
    }

    public static void registerAll(Context context) {
        // The array index becomes the request code, so codes run from 0 to 5. Given the parity
        // check in onReceive, the alarms at even indexes (7, 12, 18) show the notification and
        // those at odd indexes (9, 14, 20) clear it.
        final int[] notiSchedule = { 7, 9, 12, 14, 18, 20 }; // Noti schedule list

        Calendar rc = Calendar.getInstance();
        for (int cnt = 0; cnt < notiSchedule.length; ++cnt) {
            Calendar firstSchedule = Calendar.getInstance();
            firstSchedule.set(Calendar.HOUR_OF_DAY, notiSchedule[cnt]);
            firstSchedule.set(Calendar.MINUTE, 0);
            firstSchedule.set(Calendar.SECOND, 0);
            // A time that has already passed today moves to tomorrow. At 13:30, for example, the
            // 7, 9 and 12 o'clock alarms first fire the next day, while 14, 18 and 20 fire today.
            if (firstSchedule.before(rc)) firstSchedule.add(Calendar.DAY_OF_MONTH, 1);
            // The interval is one day in milliseconds, 24*60*60*1000 = 86,400,000, and the L makes
            // the product a long.
            scheduleRepeat(context, cnt, firstSchedule, 24* 60 * 60 * 1000L);
        }
    }

    // 알람 등록
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, RepeatAlarm item) {
        synchronized (LOCK) {
            Intent alarmIntent = new Intent(context, EasyAccessNoti.class);
            alarmIntent.putExtra(EXTRA_INFO, item.toJson().toString());
            alarmIntent.setAction(""+item.reqCode); // Filterable 하려면 호출시의 request code를 구분 가능한 action을 넣어줘야 한다. 
            // FLAG_UPDATE_CURRENT replaces the extra of an existing PendingIntent with the same
            // request code and action. Registering the same code again therefore updates the alarm
            // rather than adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(context, item.reqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            saveToDb(context, item);
            
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // setInexactRepeating lets the system shift delivery, so an alarm may arrive some time
            // after its hour. RTC_WAKEUP uses wall-clock time and wakes the device.
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, item.fireTime.getTimeInMillis(), item.interval, sender);
        }
    }

    // Alarm Db로 부터 알람 로드
    private static ArrayList<RepeatAlarm> loadAll(Context context) {
        ArrayList<RepeatAlarm> items = new ArrayList<RepeatAlarm>();
        synchronized(LOCK) {
            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
            Map<String, ?> keys = pref.getAll();
            for (Map.Entry<String, ?> item : keys.entrySet()) {
                try {
                    // The cast assumes every value in this preferences file is a String. Any other
                    // value, or text that is not JSON, is logged and skipped.
                    items.add(new RepeatAlarm(new JSONObject((String) item.getValue())));
                } catch (Exception e) {
                    Logger.error(TAG, "Parsing error", e);
                }
            }
        }
        return items;
    }

    // 알람 언등록
    private static void cancelAlarm(Context context, final int reqcode) {
        synchronized (LOCK) {
             RepeatAlarm removed = getFromDb(context, reqcode);
            if (removed != null) {
                Intent alarmIntent = new Intent(context, EasyAccessNoti.class);
                alarmIntent.setAction(""+reqcode); // 필터링에 걸리려면 기존 intent의 action도 동일 값 세팅해야 한다.
                // The PendingIntent matches the registered one because the component, action and
                // request code are equal. Extras play no part in PendingIntent matching, so none
                // are needed here.
                PendingIntent sender = PendingIntent.getBroadcast(context, reqcode, alarmIntent, 0);
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);    
                mgr.cancel(sender);
                removeFromDb(context, reqcode);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent param) {
        final String reqCode = param.getAction(); // 액션으로 넣어둔 알람 등록시 requestcode string.
        int repeatidx= -1;
        try {
            // A missing or non-numeric action leaves repeatidx at -1, which has no stored entry,
            // so the extra is tried next.
            repeatidx = Integer.parseInt(reqCode);
        } catch (Exception e) {
        }
        RepeatAlarm item = getFromDb(context, repeatidx);
        if (item == null) { // db에 없으면 pendingintent에 extra로 세팅한 데이터 살펴 본다.
            String data = param.getStringExtra(EXTRA_INFO);
            if (data != null) {
                try {
                    item = new RepeatAlarm(new JSONObject(data));
                    repeatidx = item.reqCode;
                } catch(Exception e) {
                    Logger.error(TAG, "parse error ", e);
                }                
            }
        }

        if (item != null) {
            Log.i(TAG, "onReceive "+ item.toJson().toString());
        } else {
            Log.i(TAG, "onReceive item = null");
        }
        
        try {
            final int smallIcon = context.getApplicationInfo().icon;
            
            // A repeating alarm keeps its entry, so unregisterAll can still find and cancel it.
            if (item == null || item.interval <= 0)
                removeFromDb(context, repeatidx);

            // Tapping the notification opens the app's launcher intent, and CLEAR_TOP with
            // SINGLE_TOP brings an existing instance forward instead of stacking a new one.
            Intent pushIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pushIntent.setAction(Intent.ACTION_MAIN);

            if (item != null) {
                pushIntent.putExtra(EXTRA_INFO, item.toJson().toString()); // 클릭했을 때 받을 인텐트에 다시 보내는 데이터
            }

            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 is shared by every alarm. FLAG_CANCEL_CURRENT drops the previous
            // PendingIntent, so the attached extra describes the latest alarm.
            PendingIntent sender = PendingIntent.getActivity(context, 0, pushIntent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
            
            final String title = context.getString(R.string.app_name);
            
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder (context);
            // Only the default lights are requested, with no default sound or vibration.
            mBuilder.setSmallIcon(smallIcon)
                    .setAutoCancel(true) // 사용자가 click 액션으로 알림을 열어 본 경우 자동으로 삭제
                    .setContentTitle(title)
                    .setTicker(title)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(sender); // 클릭되었을 때 동작시킬 pendingintent
            mBuilder.setSmallIcon(smallIcon);

            // Nothing is posted or cleared unless notificationsEnabled is true, and initServices
            // sets it to false.
            if (AppConfig.notificationsEnabled) {
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                // 일,토요일는 오전 11시 부터
                if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                    // On weekends the 7 and 9 o'clock alarms return here without posting or
                    // clearing anything.
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 11) return;
                }

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if ((item.reqCode % 2) == 0) {
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                } else { // reqCode가 홀수인 경우 noti 감춘다.
                    notificationManager.cancel(NOTIFICATION_ID);
                }
            }
        } catch (Exception e) {  // 알림 등록 중 예외 방어.
            Logger.error(TAG, "",  e);
        }
    }
}
