/*
 * Forwards content-change callbacks to a listener held only weakly, so registering the observer
 * does not keep the listener alive. Once the listener has been collected, changes are silently
 * dropped.
 */
package com.elrivo.rxreminder.contentprovider;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 
 *Content observer that forwards changes to a weakly held listener. 
 */
public class ContentProviderObserver extends ContentObserver {
    
    private WeakReference<ContentObserverListener> _observer;
    
    /**
     * The handler decides which thread onChange runs on.
     */
    public ContentProviderObserver(Handler handler, ContentObserverListener observer) {
        super(handler);
        _observer = new WeakReference<ContentObserverListener>(observer);
    }
    
    @Override
    public void onChange(boolean selfChange) {
        
        // The reference is cleared once the listener is collected, so callers must keep their own
        // strong reference for notifications to arrive.
        if (_observer != null) {
            ContentObserverListener observer = _observer.get();
            if(observer != null)
                observer.dataChangeNotification();
        }
    }
}
