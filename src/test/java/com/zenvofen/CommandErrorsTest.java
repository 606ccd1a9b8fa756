/*
 * Checks how runCommand fails. Malformed token maps are rejected through the promise, while wrong
 * keys, unknown tokens and a missing key exchange come back as deviceError events carrying
 * ErrorCode values. Most tests first connect device 1 and exchange keys, then pass the harness
 * constants in swapped roles so that exactly one key is wrong. The last test checks that a second
 * command is refused with DEVICE_BUSY while the first is still running, and that the first still
 * ends.
 */
package com.zenvofen;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.jalnonex.library.ErrorCode;
import com.jalnonex.library.JalnonexError;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules a command rests on: its token map, its keys, the key exchange and one command at a time. */
public class CommandErrorsTest extends ModuleHarness {

  /**
   * Without an exchange the Barrier has no master key and answers any token with its bare
   * exchange-error byte, so every token test here runs one first.
   */
  private void connectAndExchangeKey() {
    connect(NAME);
    module.exchangeKey(1);
    host.idle();
  }

  @Test
  public void tokenMapMissingAFieldOrWithBadBase64IsRejected() {
    connectAndExchangeKey();
    // Built from a full map so that the fields kept are valid Base64; only statusKey is left out.
    WritableMap missing = token(TOKEN, CHALLENGE_KEY, STATUS_KEY);
    WritableMap incomplete = Arguments.createMap();
    incomplete.putString("token", missing.getString("token"));
    incomplete.putString("challengeKey", missing.getString("challengeKey"));
    module.runCommand(1, incomplete, host.promise("missing"));
    WritableMap badBase64 = token(TOKEN, CHALLENGE_KEY, STATUS_KEY);
    // The token holds a value the test expects not to decode as Base64, and the other two fields
    // stay valid.
    badBase64.putString("token", "cmFpc");
    module.runCommand(1, badBase64, host.promise("badBase64"));
    host.idle();

    // Both calls must end as promise rejections, with no resolve and no deviceError.
    assertEquals(2, host.received.stream().filter(received -> received.name.equals("rejected")).count());
    assertNull(host.last("resolved"));
    assertNull(host.last("deviceError"));
  }

  @Test
  public void wrongChallengeKeyEndsInChallengeError() {
    connectAndExchangeKey();

    // With STATUS_KEY given as the challenge key, the HMAC answer is wrong, so the Barrier reports
    // a challenge error in a status signed with its real status key.
    runCommand(TOKEN, STATUS_KEY, STATUS_KEY);
    host.idle();

    assertEquals(ErrorCode.CHALLENGE_ERROR.toCode(), lastError());
    assertNull(host.last("deviceState"));
  }

  @Test
  public void wrongStatusKeyEndsInSignStatusError() {
    connectAndExchangeKey();

    // The challenge answer is right, so the Barrier accepts and signs its status with STATUS_KEY;
    // checking that signature with CHALLENGE_KEY must then fail.
    runCommand(TOKEN, CHALLENGE_KEY, CHALLENGE_KEY);
    host.idle();

    assertEquals(ErrorCode.SIGN_STATUS_ERROR.toCode(), lastError());
    assertNull(host.last("deviceState"));
  }

  @Test
  public void unknownTokenEndsInStatusUnsigned() {
    connectAndExchangeKey();

    // The Barrier doesn't know this token, so it answers with a status whose eight signature bytes
    // stay zero.
    runCommand(bytes("not issued"), CHALLENGE_KEY, STATUS_KEY);
    host.idle();

    assertEquals(ErrorCode.STATUS_UNSIGNED.toCode(), lastError());
  }

  @Test
  public void tokenBeforeAnyKeyExchangeEndsInKeyNotSet() {
    connect(NAME);

    runCommand(TOKEN, CHALLENGE_KEY, STATUS_KEY);
    host.idle();

    assertEquals(ErrorCode.KEY_NOT_SET.toCode(), lastError());
  }

  @Test
  public void secondCommandWhileOneRunsIsRefusedAndTheFirstStillEnds() {
    connectAndExchangeKey();
    runCommand(TOKEN, CHALLENGE_KEY, STATUS_KEY);

    // The second call swaps the keys, so if it ran it would end in a deviceError. No host.idle()
    // runs between the two calls, so the first command is still waiting for its challenge.
    module.runCommand(1, token(TELEMETRY_TOKEN, STATUS_KEY, CHALLENGE_KEY), host.promise("second"));
    host.idle();

    Map<String, Object> rejected = host.last("rejected");
    assertEquals("second", rejected.get("call"));
    assertEquals(ErrorCode.DEVICE_BUSY, ((JalnonexError) rejected.get("error")).getErrorCode());
    assertNotNull(host.last("deviceState"));
    assertNull(host.last("deviceError"));
  }
}
