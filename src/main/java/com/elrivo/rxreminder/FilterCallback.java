package com.elrivo.rxreminder;

/**
 * Told the filter picked in the action bar (the stored value of the filters array).
 */
public interface FilterCallback {
	void filter(int type);
}
