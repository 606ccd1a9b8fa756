/*
 * Supplies key material and message authentication for a secp256k1 key exchange. Key pairs come
 * from the Bouncy Castle provider, a peer's raw coordinates are rebuilt into a PublicKey, ECDH
 * with the local private key gives a master key, and the master key plus the device id give a
 * 16-byte fingerprint. A shared key then signs challenges and checks status messages with
 * truncated HMAC-SHA256, turning failures into JalnonexError. Both signing methods reinitialise
 * the one Mac field with their own key before each use.
 */
package com.jalnonex.library;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

final class Cryptographer {
    private static final byte FINGERPRINT_BYTE_LENGTH = 16;
    private static final int CHALLENGE_SIGNATURE_BYTE_LENGTH = 16;
    private static final int STATUS_SIGNATURE_BYTE_LENGTH = 8;
    private static final byte COORDINATE_BYTE_SIZE = 32;
    private static final byte DEVICE_ID_SIZE = 6;
    private static final String SECRET_KEY_FUNCTION = "HmacSHA256";
    private static final byte NUMBER_OF_FINGERPRINT_ITERATIONS = 10;
    private static final String curveName = "secp256k1";
    /**
     * Mac.getInstance can throw NoSuchAlgorithmException, which is why the constructor declares
     * it.
     */
    private final Mac hmac256 = Mac.getInstance(SECRET_KEY_FUNCTION);

    Cryptographer() throws NoSuchAlgorithmException {}

    public KeyPair generateKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        // Needs a provider registered under the name BC; otherwise getInstance throws
        // NoSuchProviderException.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        ECGenParameterSpec ecSpec = new ECGenParameterSpec(curveName);
        keyPairGenerator.initialize(ecSpec);

        return keyPairGenerator.generateKeyPair();
    }

    public byte[] generateMasterKey(PrivateKey localPrivateKey, PublicKey peerPublicKey) throws NoSuchAlgorithmException, InvalidKeyException {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        keyAgreement.init(localPrivateKey);
        keyAgreement.doPhase(peerPublicKey, true);

        // The raw ECDH secret is hashed 50 times with SHA-256, so the master key is always 32
        // bytes.
        return generateIteratedHash(keyAgreement.generateSecret(), 50);
    }

    public byte[] extractPubKeyCoordinates(ECPublicKey publicKey){
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, which gives 33
        // bytes for a 32-byte coordinate, and drops leading zero bytes, which gives fewer than 32.
        byte[] xCoordBytes = publicKey.getW().getAffineX().toByteArray();
        byte[] yCoordBytes = publicKey.getW().getAffineY().toByteArray();

        // Drop the leading sign byte that BigInteger adds
        if (xCoordBytes.length > COORDINATE_BYTE_SIZE)
            xCoordBytes = Arrays.copyOfRange(xCoordBytes, 1, xCoordBytes.length);

        if (yCoordBytes.length > COORDINATE_BYTE_SIZE)
            yCoordBytes = Arrays.copyOfRange(yCoordBytes, 1, yCoordBytes.length);

        // Each coordinate is left-padded with zeros to 32 bytes, so the result is always 64 bytes,
        // X followed by Y.
        byte[] coordinateSizedBytes = new byte[2 * COORDINATE_BYTE_SIZE];

        // For example, an X of 31 bytes is copied starting at offset 1, leaving byte 0 as the zero
        // pad.
        System.arraycopy(xCoordBytes, 0, coordinateSizedBytes, COORDINATE_BYTE_SIZE - xCoordBytes.length, xCoordBytes.length);
        System.arraycopy(yCoordBytes, 0, coordinateSizedBytes, 2 * COORDINATE_BYTE_SIZE - yCoordBytes.length, yCoordBytes.length);

        return coordinateSizedBytes;
    }


    public PublicKey generatePubKeyFromCoords(byte[] x, byte[] y) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("ECDH");

        // Signum 1 reads each array as an unsigned big-endian number, so the zero-padded halves
        // produced by extractPubKeyCoordinates decode unchanged.
        ECPoint ecPoint = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        ECNamedCurveParameterSpec ecNamedCurveParameterSpec = ECNamedCurveTable.getParameterSpec(curveName);
        // Converts the Bouncy Castle named-curve parameters into the standard spec form that
        // ECPublicKeySpec accepts.
        ECNamedCurveSpec params = new ECNamedCurveSpec(curveName, ecNamedCurveParameterSpec.getCurve(), ecNamedCurveParameterSpec.getG(), ecNamedCurveParameterSpec.getN(), ecNamedCurveParameterSpec.getH(), ecNamedCurveParameterSpec.getSeed());

        ECPublicKeySpec ecPubKeySpec = new ECPublicKeySpec(ecPoint, params);
        return factory.generatePublic(ecPubKeySpec);
    }

    public byte[] generateSharedSecretFingerprint(byte[] masterKey, String deviceId) throws  NoSuchAlgorithmException {
        // Takes the last six characters of the device id: "Gate-12" gives "ate-12".
        // Shorter strings throw StringIndexOutOfBoundsException.
        byte[] secretKey = deviceId.substring(deviceId.length() - DEVICE_ID_SIZE).getBytes();
        byte[] buffer = new byte[masterKey.length + secretKey.length];
        System.arraycopy(masterKey, 0, buffer, 0, masterKey.length);
        System.arraycopy(secretKey, 0, buffer, masterKey.length, secretKey.length);
        // With a 32-byte master key and six ASCII characters the buffer is 38 bytes; ten hash
        // rounds give 32 bytes, of which the first 16 are returned.
        byte[] sharedFingerPrint = generateIteratedHash(buffer, NUMBER_OF_FINGERPRINT_ITERATIONS);

        return Arrays.copyOfRange(sharedFingerPrint, 0, FINGERPRINT_BYTE_LENGTH);
    }

    private byte[] signChallenge(byte[] key, byte[] challenge) throws InvalidKeyException {
        SecretKeySpec hmacKey = new SecretKeySpec(key, SECRET_KEY_FUNCTION);
        hmac256.init(hmacKey);
        final byte[] mac = hmac256.doFinal(challenge);

        // Only the first 16 of the 32 HMAC bytes form the challenge response.
        return Arrays.copyOfRange(mac, 0, CHALLENGE_SIGNATURE_BYTE_LENGTH);
    }

    private byte[] signStatus(byte[] key, byte[] status) throws InvalidKeyException {
        SecretKeySpec hmacKey = new SecretKeySpec(key, SECRET_KEY_FUNCTION);
        hmac256.init(hmacKey);
        final byte[] mac = hmac256.doFinal(status);

        // Keeps just the first 8 HMAC bytes, so the status passed to statusReceived must be 8
        // bytes long to compare equal.
        return Arrays.copyOfRange(mac, 0, STATUS_SIGNATURE_BYTE_LENGTH);
    }

    private byte[] generateIteratedHash(byte[] input, int iterationCount) throws NoSuchAlgorithmException  {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // Each round hashes the previous digest, and digest() resets the MessageDigest for the
        // next round; a count of zero returns the input array itself.
        for (int i = 0; i < iterationCount; i++) {
            messageDigest.update(input);
            input = messageDigest.digest();
        }
        return input;
    }

    /**
     * An invalid key surfaces as SIGN_CHALLENGE_ERROR instead of a checked exception.
     */
    byte[] challengeReceived(byte[] sharedKey, byte[] challenge) throws JalnonexError {
        try{
            byte[] signature = signChallenge(sharedKey, challenge);

            if (signature.length == 0) throw new JalnonexError(ErrorCode.SIGN_CHALLENGE_ERROR);

            return signature;
        }
        catch (InvalidKeyException e){
            throw new JalnonexError(ErrorCode.SIGN_CHALLENGE_ERROR);
        }
    }

    /**
     * Recomputes the 8-byte signature over data and throws SIGN_STATUS_ERROR unless it matches
     * status byte for byte; returning normally means the status is accepted.
     */
    void statusReceived(byte[] sharedKey, byte[] data, byte[] status) throws JalnonexError {
       try{
           byte[] signature = signStatus(sharedKey, data);

           if(signature.length == 0 || !isStatusSignatureValid(signature, status))
               throw new JalnonexError(ErrorCode.SIGN_STATUS_ERROR);
       }
       catch (InvalidKeyException e){
           throw new JalnonexError(ErrorCode.SIGN_STATUS_ERROR);
       }
    }

    private boolean isStatusSignatureValid(byte[] signature1, byte[] signature2) {
        return Arrays.equals(signature1, signature2);
    }
}
