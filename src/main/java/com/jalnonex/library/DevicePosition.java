/*
 * Maps a numeric position code to a constant by ordinal; numbers outside 0 to 5 throw
 * ArrayIndexOutOfBoundsException.
 */
package com.jalnonex.library;

public enum DevicePosition {
    LOWERED,
    LOWERING,
    RAISING,
    RAISED,
    JAMMED,
    UNKNOWN;

    static private DevicePosition[] cachedValues = null;
    static DevicePosition fromNumber(int number){
        if(cachedValues == null){
            cachedValues = values();
        }
        return cachedValues[number];
    }
}
