/*
 * Turns an alarm broadcast carrying a message, an id and a title into a status-bar notification
 * that opens UnityPlayerActivity when tapped. Before posting, it looks up the id in the
 * "notifikacijaCancel" preferences, and if that id is flagged true it removes any notification
 * with that id instead.
 */
package com.Quavatec.BBM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * Reads the local notification information and displays the notification on the phone
 */
public class AlarmReceiver extends BroadcastReceiver 
 {
	 /**
	  * Fetched again on every broadcast, so it carries nothing between calls.
	  */
	 NotificationManager nm;
     @Override
     public void onReceive(Context context, Intent intent) 
     {
    	 try {
    		 Log.v("Unity", "  stigla notifikacija");
    		 Bundle bundle = intent.getExtras();
    		 String message = bundle.getString("alarm_message");
    		 // getInt returns 0 when the extra is absent, so broadcasts without an id all share
    		 // slot 0 and replace one another.
    		 int idNotification = bundle.getInt("idNotification");
    		 Log.v("Unity", "  stigla notifikacija"+message);

    		 nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		 CharSequence from = bundle.getString("app_name");

    		 // The key is the id as decimal text, so id 7 is looked up under "7"; a missing key
    		 // reads as false, so notifications show unless their id was explicitly flagged.
    		 SharedPreferences settings = context.getSharedPreferences("notifikacijaCancel", Context.MODE_PRIVATE);
    	     boolean silent = settings.getBoolean(Integer.toString(idNotification), false);
    	     if(!silent){
	    		 Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
	             notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	             // Request code 0 with no flags means every notification from this receiver
	             // resolves to the same PendingIntent, which carries no extras.
	             PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);	             
	             NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
	             // The vibration pattern is no delay, then three 200 ms buzzes separated by 50 ms
	             // pauses; the light blinks blue 1000 ms on, 1000 ms off.
	             Notification notif = notificationBuilder
	                     .setContentIntent(pendingIntent)
	                     .setSmallIcon(R.drawable.ic_launcher)
	                     .setTicker(message)
	                     .setWhen(System.currentTimeMillis())
	                     .setAutoCancel(true)
	                     .setContentTitle(from)
	                     .setContentText(message)
	                     .setVibrate(new long[] { 0, 200, 50, 200, 50, 200 })
	                     .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
	                     .setLights(Color.BLUE, 1000, 1000)
	                     .build();
	             // Posting with an id that is already showing replaces that notification rather
	             // than adding a second one.
	             nm.notify(idNotification, notif);
    	     }else{
    	    	 nm.cancel(idNotification);
    	     }
    		 Log.v("Unity", "ZAvrseno  stigla notifikacija"+message);
    	 }
    	 catch(Exception ex)
    	 {
    		 // Any failure lands here, including a broadcast with no extras (bundle is null), so
    		 // the user gets a toast and no notification is posted.
    		 Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
    		 ex.printStackTrace();
    	 }
     }
 }
