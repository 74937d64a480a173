/*
 * At start-up it turns NOTIFICATION_ENABLED on only when the key was never set, keeping any value
 * stored later.
 */
package com.elrivo.rxreminder;

import android.app.Application;

import com.elrivo.rxreminder.commons.Preferences;

public class RxReminderApp extends Application {
	
	@Override
	public void onCreate() {
        Preferences preferences = new Preferences(getApplicationContext());
		if(!preferences.isKeySet("NOTIFICATION_ENABLED")) {
            preferences.setBoolean("NOTIFICATION_ENABLED", true);
        }
	}
}
