/*
 * A widget receiver that answers every broadcast it receives, whatever the action, and its enable
 * and update callbacks, the same way. It starts RxWidgetService with the ids of all placed widgets
 * of this provider, and that service draws their contents.
 */
package com.elrivo.rxreminder.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RxWidgetProvider extends AppWidgetProvider {
	
    private static final String CLASS_NAME = RxWidgetProvider.class.getName();
    
    /**
     * The explicit intent targets this receiver directly, and onReceive ignores the action, so the
     * custom action only labels the broadcast.
     */
    public static void sendAppWidgetUpdateBroadcast(Context context)
    {
    	Intent widgetIntent = new Intent(context, RxWidgetProvider.class);
		widgetIntent.setAction("rxreminder.action.APPWIDGET_UPDATE");
		
		context.sendBroadcast(widgetIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		update(context, appWidgetManager);
    }

    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        update(context, appWidgetManager);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    private void update(Context context, AppWidgetManager appWidgetManager) {
    	Log.i (CLASS_NAME, "Starting widget update service");
    	
    	ComponentName thisWidget = new ComponentName(context, RxWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        Intent intent = new Intent(context.getApplicationContext(), RxWidgetService.class); 
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
    	context.startService(intent);
    }
}
