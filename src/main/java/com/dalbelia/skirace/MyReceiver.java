/*
 * Schedules and shows reminder notifications for the game. add and add1 each register six
 * RTC_WAKEUP alarms at about 19:00 on chosen day offsets. Each alarm broadcasts back to this
 * receiver with an "id" extra. onReceive then posts a notification with a random message that
 * opens MainActivity when tapped. todayZero supplies the base time for both schedulers, and
 * cancelAll clears posted notifications and alarms for request codes 0 to 6.
 */
package com.dalbelia.skirace;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Written by todayZero to record which branch it took: true when the base is today's midnight,
     * false when it is the next day's.
     */
    private static boolean before19;
    /**
     * Pool of reminder texts, and onReceive picks one uniformly at random for each notification.
     */
    static public String[] text=new String[]{
                "New challenge is waiting for you!","Whatever the weather is,Ski Master is always waiting here!","Play Ski Master and have a relax!","Hi master, ready for today's challenge?"};
    /**
     * Day offsets from the base midnight. add reads entries 1 to 6 (0, 1, 2, 3, 6, 13 days), and
     * add1 reads entries 0 to 5 (0, 0, 1, 2, 3, 6 days).
     */
    static int []days=new int[]{0,0,1,2,3,6,13};

    /**
     * Returns the midnight that schedules count from, so reminders near 19:00 never fall in the
     * past on the first day.
     */
    static long todayZero(){
        Calendar instance=Calendar.getInstance();
        instance.setTime(new Date());
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        // At 20:15 the base becomes the coming midnight, while at 18:59 it stays at this morning's
        // midnight.
        if(hour>=19){
            before19=false;
            // The lenient Calendar rolls hour 24 over to 00:00 of the following day.
            instance.set(Calendar.HOUR_OF_DAY,24);
        }else {
            before19=true;
            instance.set(Calendar.HOUR_OF_DAY,0);
        }
        instance.set(Calendar.MINUTE,0);
        instance.set(Calendar.SECOND,0);
        instance.set(Calendar.MILLISECOND,0);
        return instance.getTime().getTime();
    }


    String channelID = "my_channel_01";
    String channelName = "TearItDownChannelName";
    String ColorStr="#53c95b";


    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
       // Android O and later need a channel before posting, and creating a channel whose id
       // already exists has no further effect.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建 Notification Channel
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);


            Notification.Builder builder = new Notification.Builder(context, channelID);

            // Every notification uses request code 0 here, so they all share one content
            // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
            PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // The id comes from the alarm's extra and defaults to 0, and posting again with the
            // same id replaces the earlier notification.
            int id=intent.getIntExtra("id",0);
            String title = context.getResources().getString(R.string.app_name);
            Random random = new Random();
           String message = text[random.nextInt(text.length)];
            builder.setSmallIcon(R.drawable.app_icon_mipmap)
                   .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                    .setContentIntent(pi).setContentTitle(title).setContentText(message);
            notificationManager.notify(id, builder.build());
            Log.i("Notification","onReceive"+message);
        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            int id=intent.getIntExtra("id",0);

            String title = context.getResources().getString(R.string.app_name);
            Random random = new Random();

            String message = text[random.nextInt(text.length)];
            // Lollipop and later get the mipmap small icon plus a large icon, while older versions
            // use app_icon as the small icon only.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.app_icon_mipmap)
                     .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                      .setContentIntent(pi).setContentTitle(title).setContentText(message);
                notificationManager.notify(id, builder.build());
            }else {
                builder.setSmallIcon(R.drawable.app_icon)
                        .setContentIntent(pi).setContentTitle(title).setContentText(message);
                notificationManager.notify(id, builder.build());
            }
            Log.i("Notification","onReceive"+message);
        }
    }
    /**
     * Like add, but the first alarm (i == 0) lands at 19:00 plus hour tenths of an hour instead of
     * a random offset. isTomorrow shifts all six alarms by one day.
     */
    public static void add1(Context context,boolean isTomorrow ,int hour){
        try {
            Random random = new Random();
            long todayZero =MyReceiver.todayZero();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < 6; i++) {
                long triTime =0;
                //时间单位为 0.1 小时：190 即 19:00，240 即一天
                if(i==0) {
                     // With hour = 5 and isTomorrow = true, the offset is (5 + 190 + 240) * 360000
                     // ms, which is base plus 43.5 hours.
                     triTime = todayZero + (hour + 190 +(isTomorrow?1:0)*240 + days[i] * 240) * 3600 * 100;
                }else {
                    triTime = todayZero + (random.nextInt(10) + 190 +(isTomorrow?1:0)*240 + days[i] * 240) * 3600 * 100;
                }
                Intent intent = new Intent(context, MyReceiver.class).setAction(MainActivity.class.getName());
                intent.putExtra("id", i + 1);
                // Alarms differ only by request code here, because PendingIntent matching ignores
                // extras, so calling again with the same i replaces that alarm. The notification
                // id is i + 1.
                PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, triTime, pi);
                Log.i("Notification", "send notify id=" + i + "  Notification Time : " + new Date(triTime)+":dayoffset:"+(isTomorrow?1:0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Schedules six reminders with ids 1 to 6, each at 19:00 plus 0 to 54 random minutes, on days
     * 0, 1, 2, 3, 6 and 13 after the base.
     */
    public static void add(Context context){
        try {
            Random random = new Random();
            long todayZero =MyReceiver.todayZero();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 1; i <= 6; i++) {
                // The units are tenths of an hour (360000 ms). For i = 6 with random 9, this gives
                // (9 + 190 + 3120) * 360000, which is 1,194,840,000 and still fits in int before
                // it is added to the long.
                long triTime = todayZero + (random.nextInt(10) + 190 + days[i] * 240) * 3600 * 100;
                Intent intent = new Intent(context, MyReceiver.class).setAction(MainActivity.class.getName());
                intent.putExtra("id", i);
                PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, triTime, pi);
                Log.i("Notification", "send notify id=" + i+"  Notification Time : "+new Date(triTime));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //取消之前添加的通知
    public static void cancelAll(Context context){
        try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Request codes 0 to 6 cover both add1 (0 to 5) and add (1 to 6). The intent built
                // here matches theirs by action and component.
                for (int i = 0; i < 7; i++) {
                    alarmManager.cancel(makePendingIntent(context, i, PendingIntent.FLAG_CANCEL_CURRENT));
                    Log.i("Notification", "cancel notify id="+i);
                }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    /**
     * Builds the same broadcast intent as the schedulers, using pendingId as both the request code
     * and the "id" extra.
     */
    public static PendingIntent makePendingIntent(Context context, int pendingId, int flags) {
        Intent intent = new Intent(context, MyReceiver.class).setAction(MainActivity.class.getName()).putExtra("id",pendingId);
        return PendingIntent.getBroadcast(context, pendingId, intent, flags);
    }
}
