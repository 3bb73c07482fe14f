/*
 * Shows a home-screen button that starts or stops the GPS tracking service and mirrors whether
 * that service is running. A tap sends the WIDGET_BUTTON_START_STOP broadcast back to this
 * provider, and onReceive routes it to updateTrackerState, which toggles the service.
 * WIDGET_REINIT, onEnabled and onUpdate only redraw from the current service state. Each redraw
 * builds fresh RemoteViews, sets the icon and label, reattaches the click and pushes the result to
 * every instance of this provider at once.
 */
package com.prineren.gps.tracker.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.GpsEnableDialogActivity;
import com.prineren.gps.tracker.library.gps.GpsUtility;
import com.prineren.gps.tracker.library.utils.ServiceUtils;
import com.prineren.gps.tracker.service.GPSStarter;
import com.prineren.gps.tracker.service.GpsService;

import java.util.Arrays;

public class SimpleWidget extends AppWidgetProvider {
 private static final String LOG_TAG =  "widgetLog";
 /**
  * Action carried by the button's PendingIntent; onReceive matches it to tell a tap apart from the
  * standard widget broadcasts.
  */
 public static final String WIDGET_BUTTON_START_STOP = "com.prineren.gps.tracker.widgets.WIDGET_BUTTON_START_STOP";
 private static final String WIDGET_REINIT = "com.prineren.gps.tracker.widgets.WIDGET_REINIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget actions into onUpdate, onEnabled, onDeleted and
        // onDisabled calls; the custom actions below reach none of those.
        super.onReceive(context, intent);

        if (WIDGET_BUTTON_START_STOP.equals(intent.getAction())) {
            updateTrackerState(context);
        }

        if (WIDGET_REINIT.equals(intent.getAction())) {
            initTrackerState(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.e(LOG_TAG, "onEnabled");
        initTrackerState(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.e(LOG_TAG, "onUpdate" + Arrays.toString(appWidgetIds));
        initTrackerState(context);

        // These views hold only the click handler, so the partial update merges it in without
        // replacing the icon and label that initTrackerState pushed.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        //button
        setButtonClick(context, widgetView);
		//update all, keeping the state that initTrackerState has just set
        for (int widgetId : appWidgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(widgetId, widgetView);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.e(LOG_TAG, "onDeleted" + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.e(LOG_TAG, "onDisabled");
    }


    private void updateTrackerState(Context context){
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        // A running service is stopped and the button flips to "start"; otherwise tracking starts
        // only if GPS is on.
        if (ServiceUtils.isMyServiceRunning(GpsService.class, context)){
            context.stopService(new Intent(context, GpsService.class));
                    widgetView.setImageViewResource(R.id.wButtonBackground, R.drawable.ic_start);
                    widgetView.setTextViewText(R.id.wButtonText, context.getResources().getString(R.string.start));

        }else{
            boolean gps = GpsUtility.checkGps((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
            if (gps){
                GPSStarter.start(context);
                widgetView.setImageViewResource(R.id.wButtonBackground, R.drawable.ic_stop);
                widgetView.setTextViewText(R.id.wButtonText, context.getResources().getString(R.string.stop));
            }else {
                // With GPS off the dialog activity is opened and no icon or text is set, so the
                // update below carries just the click handler.
                enableGps(context);
            }
        }
        setButtonClick(context, widgetView);
        // Addressing the provider's ComponentName rather than one widget id updates every placed
        // instance, so they all show the same state.
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, SimpleWidget.class), widgetView);
    }

    /**
     * Reads the service state without changing it, so it can run on any redraw as often as needed.
     */
    private void initTrackerState(Context context){
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.simple_widget);

        if (ServiceUtils.isMyServiceRunning(GpsService.class, context)){
            widgetView.setImageViewResource(R.id.wButtonBackground, R.drawable.ic_stop);
            widgetView.setTextViewText(R.id.wButtonText, context.getResources().getString(R.string.stop));
        }else {
            widgetView.setImageViewResource(R.id.wButtonBackground, R.drawable.ic_start);
            widgetView.setTextViewText(R.id.wButtonText, context.getResources().getString(R.string.start));
        }
        setButtonClick(context, widgetView);
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, SimpleWidget.class), widgetView);

    }



    /**
     * A full update replaces the views the host shows, so each one carries the button's click. The
     * broadcast names this package, as one for a manifest receiver must from Android O on.
     */
    private void setButtonClick(Context context, RemoteViews widgetView){
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
        // PendingIntent, shared by all instances.
        widgetView.setOnClickPendingIntent(R.id.wButtonBackground, PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_BUTTON_START_STOP).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void enableGps(Context context){
        Intent showIntent = new Intent(context, GpsEnableDialogActivity.class);
        // The context here is not an activity, so the dialog must be launched in a new task or
        // startActivity throws.
        showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(showIntent);
    }
}
