/*
 * Shared base for the module tests. Before each test it builds a new Host and takes the
 * JalnonexBluetoothProtocolModule registered there. It gives the tests fixed names, tokens and
 * keys, Base64 helpers for the maps JavaScript sends and the data it receives, and a barrier
 * factory that issues both tokens. connect, runCommand and lastError wrap the module calls and
 * event lookups that the tests repeat, always for device id 1.
 */
package com.zenvofen;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.jalnonex.stubs.Barrier;
import com.jalnonex.stubs.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Boots the app through Host and reaches the module as JavaScript does, a barrier beside it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleHarness {
  static final String NAME = "Gate-7";
  static final String ADDRESS = "AA:BB:CC:00:11:22";
  static final byte[] TOKEN = bytes("raise gate 7");
  static final byte[] TELEMETRY_TOKEN = bytes("telemetry gate 7");
  /**
   * Both tokens share the challenge and status keys, so a test makes a key wrong by passing the
   * other constant in its place.
   */
  static final byte[] CHALLENGE_KEY = bytes("challenge key of gate 7");
  static final byte[] STATUS_KEY = bytes("status key of gate 7");

  Host host;
  JalnonexBluetoothProtocolModule module;
  Barrier barrier;

  @Before
  public void boot() {
    // The listener given to Host does nothing; tests read events afterwards through host.received
    // and host.last.
    host = new Host(received -> {});
    module = (JalnonexBluetoothProtocolModule) host.module(JalnonexBluetoothProtocolModule.NAME);
  }

  static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static byte[] decode(Object base64) {
    return Base64.decode((String) base64, Base64.DEFAULT);
  }

  static WritableMap token(byte[] token, byte[] challengeKey, byte[] statusKey) {
    WritableMap map = Arguments.createMap();
    map.putString("token", Base64.encodeToString(token, Base64.DEFAULT));
    map.putString("challengeKey", Base64.encodeToString(challengeKey, Base64.DEFAULT));
    map.putString("statusKey", Base64.encodeToString(statusKey, Base64.DEFAULT));
    return map;
  }

  Barrier barrier(String name, String address, String version) {
    Barrier barrier = new Barrier(name, address, version);
    // Telemetry is false for TOKEN and true for TELEMETRY_TOKEN, which decides whether the Barrier
    // answers an accepted command with a status or a telemetry package.
    barrier.issue(TOKEN, CHALLENGE_KEY, STATUS_KEY, false);
    barrier.issue(TELEMETRY_TOKEN, CHALLENGE_KEY, STATUS_KEY, true);
    return barrier;
  }

  /** A barrier of that name in range, and device 1 created and connected to it. */
  void connect(String name) {
    barrier = barrier(name, ADDRESS, "2.1.0");
    module.create(1, name);
    module.connect(1);
    host.idle();
  }

  void runCommand(byte[] token, byte[] challengeKey, byte[] statusKey) {
    // The promise is named runCommand, which tests match against the call of a resolved or
    // rejected entry.
    module.runCommand(1, token(token, challengeKey, statusKey), host.promise("runCommand"));
  }

  int lastError() {
    // host.last gives null when no deviceError was recorded, so the test then fails here with a
    // NullPointerException.
    return (Integer) host.last("deviceError").get("code");
  }
}
