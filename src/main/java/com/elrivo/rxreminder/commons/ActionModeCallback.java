/*
 * Declares the three calls a host must offer so other code can start, end and query a contextual
 * action mode.
 */
package com.elrivo.rxreminder.commons;

public interface ActionModeCallback {
    public void startActionMode();
    public void finishActionMode();
    public boolean isInActionMode();

}
