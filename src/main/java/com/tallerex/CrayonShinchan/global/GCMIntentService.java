/*
 * Receives push messages through the GCM base service and shows each one as a status-bar
 * notification that opens ShinChanPluginActivity when tapped. onMessage reads the "message" extra
 * and hands it to dispMessage, which builds and posts the notification. Errors are only logged,
 * and the registration callbacks do nothing. getId looks up resources by name at run time in the
 * app's own package; dispMessage uses it for the icon and the notification id.
 */
package com.tallerex.CrayonShinchan.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;

public class GCMIntentService extends GCMBaseIntentService{

    @Override
    protected void onError(Context context, String error_message){
        Log.d("Unity", "GCMIntentService onError: " + error_message);
    }

    @Override
    protected void onRegistered(Context context, String registration_id){
    }

    @Override
    protected void onUnregistered(Context context, String registration_id){
    }

    @Override
    protected void onMessage(Context context, Intent intent){
        // If the push carries no "message" extra this is null, and the notification then has no
        // ticker or body text.
        String msg = intent.getStringExtra("message");
        Log.d("Unity", "GCMIntentService onMessage = " + msg);
        
        dispMessage( context, msg);
    }

    /**
     * Android's getIdentifier returns 0 when no resource of that name and type exists in the app's
     * package, so callers get 0 rather than an exception.
     */
    public static int getId(Context context, String resourceName, String type){
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

    private void dispMessage( Context context, String message){
        Notification notification;
        NotificationManager manager;
        Notification.Builder builder;
        PendingIntent pendingIntent;
        
        // The intent matches a launcher start of the activity, so tapping the notification opens
        // the app the same way its icon does.
        Intent intent = new Intent( context, ShinChanPluginActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        
        builder = new Notification.Builder( context );
        builder.setContentIntent( pendingIntent )
                .setSmallIcon( getId(context, "app_icon", "drawable"))
                .setTicker( message )
                .setWhen( System.currentTimeMillis() )
                .setAutoCancel( true )
                .setContentTitle("クレヨンしんちゃん 嵐を呼ぶ 炎のカスカベランナー!!")
                .setContentText( message );
        // The defaults, LED fields and flags below are written on the built Notification object,
        // not through the builder.
        notification = builder.getNotification();
        notification.defaults = Notification.DEFAULT_ALL;
        // Blue LED, blinking one second on and one second off.
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        // The id is the resource id of the app_name string, the same for every message, so each
        // new push replaces the previous notification instead of adding another.
        manager.notify( getId(context, "app_name", "string"), notification );
    }
}
