/*
 * Drives the home-screen widget: on each update it attaches a click broadcast to the widget
 * button. Its static helpers build that broadcast and push a RemoteViews layout to the widget, and
 * MyWidgetIntentReceiver uses both when it changes the button image.
 */
package com.lorlalin.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_demo);

		// No image is set here, so the button shows the layout's own image.
		view.setOnClickPendingIntent(R.id.widget_button, buildButtonPendingIntent(context));
		pushWidgetUpdate(context, view);
	}
	
	public static PendingIntent buildButtonPendingIntent(Context context) {
		Log.e("ONRECIVE", "EVERY TIME");
		Intent intent = new Intent();
		intent.setAction("com.lorlalin.flashlight.intent.action.CHANGE_PICTURE");
		// Request code 0 and the fixed action give one shared PendingIntent for all widgets.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void pushWidgetUpdate(Context context, RemoteViews view) {
		// Updating by ComponentName applies the view to every placed widget of this provider.
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, view);
	}
	

}
