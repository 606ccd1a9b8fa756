/*
 * Checks the deviceError codes from failed key exchanges and oversized packages, mostly by making
 * the Barrier answer one write with a crafted package through answerNextWith. Where answerNextWith
 * is called matters. Called before exchangeKey, it replaces the answer to the public-key write.
 * Called after exchangeKey but before host.idle(), it replaces the answer to the next write, the
 * fingerprint, as the signature-length test requires. packageOf builds packages just past the
 * lengths each test name gives.
 */
package com.zenvofen;

import android.bluetooth.BluetoothGatt;

import com.jalnonex.library.ErrorCode;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Exchange errors and packages longer than their length, as JavaScript receives them. */
public class ExchangeErrorsTest extends ModuleHarness {

  /**
   * Zero-filled package of the given length with the header at its start; a header longer than the
   * length throws. packageOf(260, 0, 4) gives 260 bytes starting 0, 4, the same first bytes as the
   * Barrier's telemetry package.
   */
  private static byte[] packageOf(int length, byte... header) {
    byte[] packet = new byte[length];
    System.arraycopy(header, 0, packet, 0, header.length);
    return packet;
  }

  @Test
  public void wrongFingerprintReachesJavaScriptAsItsCode() {
    connect(NAME);

    module.exchangeKey(1);
    barrier.answerNextWith(new byte[] {7, 9});
    host.idle();

    // The answer is 7 then 9, and the expected code is 37 + 9 = 46, so an exchange value is
    // expected to come out as 37 plus itself.
    assertEquals(37 + 9, lastError());
    assertNull(host.last("masterKey"));
  }

  @Test
  public void unknownExchangeValueIsUnknown() {
    connect(NAME);
    // Set before exchangeKey, so this replaces the answer to the public-key write; the value 12
    // must give UNKNOWN.
    barrier.answerNextWith(new byte[] {7, 12});

    module.exchangeKey(1);
    host.idle();

    assertEquals(ErrorCode.UNKNOWN.toCode(), lastError());
  }

  @Test
  public void publicKeyOffTheCurveIsReportedAndTheNextExchangeRuns() {
    connect(NAME);
    barrier.answerNextWith(packageOf(64, (byte) 1));

    module.exchangeKey(1);
    host.idle();
    assertEquals(ErrorCode.EXCHANGE_ECC_SHARED_SECRET.toCode(), lastError());
    assertNull(host.last("masterKey"));

    // The Barrier answers normally this time, so a failed exchange must not block the next one.
    module.exchangeKey(1);
    host.idle();
    assertNotNull(host.last("masterKey"));
  }

  @Test
  public void refusedFingerprintWriteIsReported() {
    connect(NAME);
    List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) Shadow.extract(barrier.scanResult().getDevice())).getBluetoothGatts();

    module.exchangeKey(1);
    ((ShadowBluetoothGatt) Shadow.extract(gatts.get(gatts.size() - 1))).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
    host.idle();

    assertEquals(ErrorCode.WRITE_CHARACTERISTIC_ERROR.toCode(), lastError());
  }

  @Test
  public void publicKeyLongerThan64BytesIsReported() {
    connect(NAME);
    // These 70 bytes reach the app as four notifications of 20, 20, 20 and 10 bytes.
    barrier.answerNextWith(packageOf(70));

    module.exchangeKey(1);
    host.idle();

    assertEquals(ErrorCode.INVALID_PUBLIC_KEY_LENGTH.toCode(), lastError());
  }

  @Test
  public void signaturesLongerThan128BytesAreReported() {
    connect(NAME);

    module.exchangeKey(1);
    // Replaces the answer to the fingerprint write: 130 bytes where two 64-byte signatures, 128
    // bytes, are expected.
    barrier.answerNextWith(packageOf(130));
    host.idle();

    assertEquals(ErrorCode.INVALID_MASTER_KEY_SIGNATURE_LENGTH.toCode(), lastError());
    assertNull(host.last("masterKey"));
  }

  @Test
  public void telemetryLongerThan258BytesIsReported() {
    connect(NAME);
    module.exchangeKey(1);
    host.idle();

    runCommand(TELEMETRY_TOKEN, CHALLENGE_KEY, STATUS_KEY);
    // Set after runCommand, so it replaces the answer to the challenge response: the Barrier's
    // 258-byte telemetry becomes 260 bytes with the same first two bytes.
    barrier.answerNextWith(packageOf(260, (byte) 0, (byte) 4));
    host.idle();

    assertEquals(ErrorCode.INVALID_TELEMETRY_LENGTH.toCode(), lastError());
    assertNull(host.last("telemetryData"));
  }
}
