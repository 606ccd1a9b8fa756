/*
 * Checks that Cryptographer turns a secp256k1 public key into coordinates and back without losing
 * leading zero bytes. A point with a short X is built from its 32-byte coordinates, and
 * extractPubKeyCoordinates must give back the same 64 bytes.
 */
package com.jalnonex.library;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.interfaces.ECPublicKey;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptographerTest {

  @Test
  public void publicKeyCoordinatesStay32BytesEachWhenTheyStartWithZero() throws Exception {
    Cryptographer cryptographer = new Cryptographer();
    X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
    // Walks G, 2G, 3G... to a point whose X is below 2^247, which BigInteger gives in 31 bytes.
    ECPoint point = curve.getG();
    while (point.getAffineXCoord().toBigInteger().bitLength() >= 248) {
      point = point.add(curve.getG()).normalize();
    }
    // getEncoded always gives the field size, 32 bytes, so x keeps the leading zero byte that
    // toBigInteger would drop.
    byte[] x = point.getAffineXCoord().getEncoded();
    byte[] y = point.getAffineYCoord().getEncoded();

    ECPublicKey publicKey = (ECPublicKey) cryptographer.generatePubKeyFromCoords(x, y);

    // The expected output is x then y, 64 bytes, so a coordinate shortened to 31 bytes fails the
    // comparison.
    assertArrayEquals(Arrays.concatenate(x, y), cryptographer.extractPubKeyCoordinates(publicKey));
  }
}
