package com.elrivo.rxreminder.contentprovider;

/**
 * 
 *Interface for Content Observers. 
 */
public interface ContentObserverListener {
    public void dataChangeNotification();
}
