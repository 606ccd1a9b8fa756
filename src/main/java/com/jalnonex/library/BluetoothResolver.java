/*
 * Looks up the system BluetoothAdapter and turns a lookup failure or a null or disabled adapter
 * into a JalnonexError with BLUETOOTH_UNAVAILABLE; getAdapter returns null until
 * initializeBluetoothAdapter has run.
 */
package com.jalnonex.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

final class BluetoothResolver {
    private BluetoothAdapter bluetoothAdapter = null;

    void initializeBluetoothAdapter(){
        try{
            final BluetoothManager bluetoothManager = (BluetoothManager)ContextProvider.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            checkAvailability();
        }
        catch (RuntimeException e){
            throw new JalnonexError(ErrorCode.BLUETOOTH_UNAVAILABLE);
        }
    }

    BluetoothAdapter getAdapter(){
        return bluetoothAdapter;
    }

    void checkAvailability() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            throw new JalnonexError(ErrorCode.BLUETOOTH_UNAVAILABLE);
        }
    }
}
