/*
 * Checks the codes that the module reports as deviceError events when scanning, connecting or the
 * link fails, each expected code written as a plain number. Robolectric shadows set up each
 * failure: denied location permissions, location switched off, no Barrier in range, a link dropped
 * by the Barrier, a connection left unanswered, and a refused descriptor write. Two tests also
 * check what follows: a connect retried after a timeout, and a software read after disconnect.
 */
package com.zenvofen;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The errors that connecting ends in, as JavaScript receives them. */
public class ConnectionErrorsTest extends ModuleHarness {

  @Test
  public void scanWithoutLocationPermissionIsRefused() {
    shadowOf(host.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

    connect(NAME);

    assertEquals(10, lastError());
    assertNull(host.last("deviceConnected"));
  }

  @Test
  public void scanWithLocationOffIsRefused() {
    shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

    connect(NAME);

    assertEquals(50, lastError());
  }

  @Test
  public void noBarrierInRangeFailsOnceTheScanPeriodIsOver() {
    // No Barrier is built in this test, so nothing advertises.
    module.create(1, NAME);
    module.connect(1);
    // Fourteen seconds on the main looper must not yet end the scan; the error is expected only
    // after host.idle() has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertNull(host.last("deviceError"));

    host.idle();

    assertEquals(11, lastError());
  }

  @Test
  public void linkLostOnItsOwnIsReported() {
    connect(NAME);

    // drop reports a disconnection on the current GATT without the app asking for it, so code 16
    // is expected instead of the deviceDisconnected event that a requested disconnect gives.
    barrier.drop();
    host.idle();

    assertEquals(16, lastError());
    assertNull(host.last("deviceDisconnected"));
  }

  @Test
  public void disconnectWithoutLinkIsRefused() {
    module.create(1, NAME);

    // The device is only created, never connected, and code 17 is expected without any
    // host.idle(), so the refusal has to come back before disconnect returns.
    module.disconnect(1);

    assertEquals(17, lastError());
  }

  @Test
  public void noLinkWithinTheConnectionTimeoutFails() {
    barrier = barrier(NAME, ADDRESS, "2.1.0");
    // The barrier advertises but does not answer the connection.
    ((ShadowBluetoothDevice) Shadow.extract(barrier.scanResult().getDevice())).setGattConnectionInterceptor(gatt -> {});
    module.create(1, NAME);
    module.connect(1);

    host.idle();

    assertEquals(51, lastError());
    assertNull(host.last("deviceConnected"));

    // The barrier answers again, and the next connect reaches it.
    barrier = barrier(NAME, ADDRESS, "2.1.0");
    // The same device id is reused, so a timeout must leave the device able to connect again.
    module.connect(1);
    host.idle();
    assertNotNull(host.last("deviceConnected"));
  }

  @Test
  public void refusedNotificationWriteIsReportedInsteadOfConnected() {
    barrier = barrier(NAME, ADDRESS, "2.1.0");
    // Robolectric's stack refuses a descriptor write whose characteristic it can't resolve.
    BluetoothGattCharacteristic communication = ReflectionHelpers.getField(barrier, "communication");
    ReflectionHelpers.setField(communication.getDescriptors().get(0), "mCharacteristic", null);
    module.create(1, NAME);
    module.connect(1);

    host.idle();

    // The test expects code 20 and no deviceConnected, so connected is reported only after the
    // notification descriptor write succeeds.
    assertEquals(20, lastError());
    assertNull(host.last("deviceConnected"));
  }

  @Test
  public void readSoftwareAfterDisconnectIsIgnored() {
    connect(NAME);
    module.disconnect(1);
    host.idle();

    module.readSoftware(1);
    host.idle();

    // Only the absence of a version event is checked; whether an error is reported is left open.
    assertNull(host.last("deviceSoftwareVersion"));
  }
}
