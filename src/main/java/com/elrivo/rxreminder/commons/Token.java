/*
 * Integer codes, 1 to 5, naming save, delete, load, snooze and missed.
 */
package com.elrivo.rxreminder.commons;

public class Token {

    public static final int SAVE = 1;
    public static final int DELETE = 2;
    public static final int LOAD = 3;
    public static final int SNOOZE = 4;
    public static final int MISSED = 5;

}
