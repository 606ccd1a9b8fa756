/*
 * Drives each JavaScript-facing call of JalnonexBluetoothProtocolModule against a Barrier through
 * Robolectric's Bluetooth shadows, and checks the events and promise outcomes that the host
 * records. Each test starts from the fresh host and module that ModuleHarness builds. Most tests
 * connect device 1 through connect, run exchangeKey before any command, and call host.idle() so
 * that queued Bluetooth callbacks run before the asserts. The last test skips the module and
 * drives JalnonexDevice directly with a listener that records each call.
 */
package com.zenvofen;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.jalnonex.jalnonex746237.MainApplication;
import com.jalnonex.library.DevicePosition;
import com.jalnonex.library.JalnonexDevice;
import com.jalnonex.library.JalnonexEventListener;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each call that JavaScript makes, through the module, answered by the barrier stand-in. */
public class JalnonexBluetoothProtocolModuleTest extends ModuleHarness {

  @Test
  public void startHandsTheModuleToTheHostAndNamesTheComponent() {
    // The host boots the real MainApplication, so the Bouncy Castle provider that its onCreate
    // installs is in place for every exchange.
    assertTrue(host.application instanceof MainApplication);
    assertEquals("JalnonexBluetoothProtocol", module.getName());
    assertEquals("JalnonexConnect", host.activity.getTitle().toString());
  }

  @Test
  public void connectFindsTheBarrierByNameAndReportsItsAdvertisement() {
    connect(NAME);

    // Indexes 0 and 1 fix the order: the advertisement seen during the scan is reported before the
    // connection, and its data is the Barrier's four state bytes.
    assertEquals("advertisementData", host.received.get(0).name);
    assertArrayEquals(barrier.state(), decode(host.received.get(0).params.get("data")));
    assertEquals("deviceConnected", host.received.get(1).name);
    assertEquals(1, host.received.get(1).params.get("id"));
  }

  @Test
  public void readSoftwareReportsTheVersionOfTheBarrierOfThatName() {
    // A second Barrier with another name, address and version also advertises, so getting 2.1.0
    // shows that the module reads from the barrier named at create, not from any barrier in range.
    barrier("Gate-8", "AA:BB:CC:00:11:99", "0.0.1");
    connect(NAME);

    // No host.idle() follows, so the test expects the version event to be recorded by the time
    // readSoftware returns.
    module.readSoftware(1);

    assertEquals("2.1.0", host.last("deviceSoftwareVersion").get("version"));
  }

  @Test
  public void exchangeKeyWithAJalnonexBarrierEndsAtTheMasterKey() {
    // A name containing Jalnonex makes the Barrier answer with its public key alone and skip the
    // fingerprint step, so no signatures exist and an empty signature is expected.
    connect("JalnonexGate-7");

    module.exchangeKey(1);
    host.idle();

    Map<?, ?> masterKey = (Map<?, ?>) host.last("masterKey").get("masterKey");
    assertArrayEquals(barrier.masterKey(), decode(masterKey.get("key")));
    assertEquals(0, decode(masterKey.get("signature")).length);
  }

  @Test
  public void exchangeKeyWithAnotherBarrierBringsItsTwoSignatures() {
    connect(NAME);

    module.exchangeKey(1);
    host.idle();

    Map<?, ?> masterKey = (Map<?, ?>) host.last("masterKey").get("masterKey");
    byte[] key = decode(masterKey.get("key"));
    assertArrayEquals(barrier.masterKey(), key);
    // The Barrier sends two 64-byte signatures over the master key; the test checks the first
    // under signature and the second under the field named publicKey, both against the Barrier's
    // key.
    assertTrue(verifies(decode(masterKey.get("signature")), key, barrier.publicKey()));
    assertTrue(verifies(decode(masterKey.get("publicKey")), key, barrier.publicKey()));
    // A check over 32 zero bytes must fail, which shows that verifies doesn't accept every input.
    assertFalse(verifies(decode(masterKey.get("signature")), new byte[32], barrier.publicKey()));
  }

  /**
   * Checks an ECDSA signature given as r then s, 32 unsigned bytes each, over one SHA-256 of the
   * message against a 64-byte secp256k1 key X then Y; this matches Barrier.sign, which hashes the
   * master key once.
   */
  private static boolean verifies(byte[] signature, byte[] message, byte[] publicKey) {
    X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
    ECDSASigner verifier = new ECDSASigner();
    verifier.init(false, new ECPublicKeyParameters(curve.getCurve().createPoint(
        new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32)), new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64))),
        new ECDomainParameters(curve)));
    byte[] digest = new byte[32];
    SHA256Digest sha256 = new SHA256Digest();
    sha256.update(message, 0, message.length);
    sha256.doFinal(digest, 0);
    return verifier.verifySignature(digest,
        new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)), new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
  }

  @Test
  public void runCommandAnswersTheChallengeAndReportsTheNewState() {
    connect(NAME);
    module.exchangeKey(1);
    host.idle();

    runCommand(TOKEN, CHALLENGE_KEY, STATUS_KEY);
    host.idle();

    assertEquals("runCommand", host.last("resolved").get("call"));
    byte[] state = decode(host.last("deviceState").get("state"));
    assertArrayEquals(barrier.state(), state);
    // The Barrier starts LOWERED and toggles on each accepted command, so after this one command
    // byte 0 holds RAISED's ordinal.
    assertEquals(DevicePosition.RAISED.ordinal(), state[0]);
    assertNull(host.last("deviceError"));
  }

  @Test
  public void telemetryCommandDeliversTheDataOfTheBarriersPackage() {
    connect(NAME);
    module.exchangeKey(1);
    host.idle();

    runCommand(TELEMETRY_TOKEN, CHALLENGE_KEY, STATUS_KEY);
    host.idle();

    // The 224 data bytes alone, without header, IV or signature; the barrier's start with the
    // number of commands it accepted.
    byte[] telemetry = decode(host.last("telemetryData").get("data"));
    assertEquals(224, telemetry.length);
    // The Barrier puts its commandsAccepted counter first as a big-endian int, and one command has
    // run, so the value is 1; its 258-byte package is 10 header bytes, 224 data, 16 IV and 8
    // signature.
    assertEquals(1, ByteBuffer.wrap(telemetry).getInt());
  }

  @Test
  public void disconnectAndDestroyTakeTheLinkDown() {
    connect(NAME);
    module.disconnect(1);
    host.idle();
    assertEquals("deviceDisconnected", host.received.get(host.received.size() - 1).name);

    // After the disconnect the same device id connects again, so destroy is tested on a live link.
    module.connect(1);
    host.idle();
    module.destroy(1);
    host.idle();

    assertEquals("deviceDisconnected", host.received.get(host.received.size() - 1).name);
    BluetoothDevice device = ((BluetoothManager) host.application.getSystemService(Context.BLUETOOTH_SERVICE))
        .getAdapter().getRemoteDevice(ADDRESS);
    // Every GATT that Robolectric recorded for the address, from both connections, must be
    // disconnected after destroy.
    for (BluetoothGatt gatt : ((ShadowBluetoothDevice) Shadow.extract(device)).getBluetoothGatts()) {
      assertFalse(((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected());
    }
  }

  @Test
  public void bluetoothTurnedOffIsReportedAsUnavailable() {
    connect(NAME);

    host.bluetooth(false);
    host.idle();

    assertEquals(9, lastError());
  }

  @Test
  public void libraryEntryConnectsFromAScanResultWithoutScanning() throws Exception {
    barrier = barrier(NAME, ADDRESS, "2.1.0");
    List<String> calls = new ArrayList<>();
    JalnonexEventListener listener = (JalnonexEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {JalnonexEventListener.class}, (proxy, method, args) -> calls.add(method.getName()));

    // The ScanResult is handed in directly, so the device connects without scanning and the
    // recorded calls must be onDeviceConnected alone.
    new JalnonexDevice(listener, NAME, barrier.scanResult()).connect();
    host.idle();

    assertEquals(Arrays.asList("onDeviceConnected"), calls);
  }
}
