/*
 * Watches system Bluetooth state broadcasts and forwards on and off changes to an OnStateChanged
 * listener. The constructor registers the receiver on the application context straight away, so
 * callbacks can arrive as soon as it returns; each broadcast passes an action check, then its
 * EXTRA_STATE value is mapped to a callback.
 */
package com.jalnonex.library;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class BluetoothStateListener {
    interface OnStateChanged{
        void onBluetoothEnabled();
        void onBluetoothDisabled();
    }

    private OnStateChanged stateChangedListener;

    BluetoothStateListener(OnStateChanged listener){
        stateChangedListener = listener;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextProvider.getAppContext().registerReceiver(bluetoothStateReceiver, filter);
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkIsIntentBluetoothRelated(intent);
        }
    };

    private void checkIsIntentBluetoothRelated(Intent intent){
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int bluetoothState = getBluetoothState(intent);
            resolveBluetoothState(bluetoothState);
        }
    }

    private int getBluetoothState(Intent intent){
        // Falls back to BluetoothAdapter.ERROR when the extra is absent, which matches no case
        // below and is ignored.
        return intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    }

    private void resolveBluetoothState(int bluetoothState){
        // Only the settled OFF and ON states trigger callbacks; the turning-on and turning-off
        // transitions are ignored.
        switch(bluetoothState) {
            case BluetoothAdapter.STATE_OFF:
                stateChangedListener.onBluetoothDisabled();
                break;
            case BluetoothAdapter.STATE_ON:
                stateChangedListener.onBluetoothEnabled();
                break;
        }
    }
}
