/*
 * Robolectric tests that drive the security channel through its method names and check the
 * replies. They cover hardware device keys, auth-bound signing through the prompt, the keystore
 * probe and capabilities, and the mTLS key with CSR, challenge signature and revocation. Calls run
 * through the map and args helpers of SecurityChannelTest and through DartSide, whose host channel
 * sets the lock screen and answers prompts. Signatures are verified with the platform's own EC
 * classes, independent of the activity code.
 */
package com.example.cide_x_app;

import android.util.Base64;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import static com.example.cide_x_app.SecurityChannelTest.CHANNEL;
import static com.example.cide_x_app.SecurityChannelTest.args;
import static com.example.cide_x_app.SecurityChannelTest.map;
import static com.example.cide_x_app.SecurityChannelTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The key jobs, on the AndroidKeyStore device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {

    // Verifies a raw r || s hex signature over message with an uncompressed 04 || X || Y point.
    static boolean verifies(String publicKeyHex, String signatureHex, String message) throws Exception {
        // P-256 parameters for building the public key from its raw coordinates.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // A 130-character key is 04 plus 64 hex for X and 64 for Y. substring(2, 66) is X and
        // substring(66) is Y, each read as a positive base-16 number.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(publicKeyHex.substring(2, 66), 16), new BigInteger(publicKeyHex.substring(66), 16)),
                parameters.getParameterSpec(ECParameterSpec.class)));
        // P1363 format expects the raw 64-byte r followed by s, 32 bytes each, not DER.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initVerify(key);
        signature.update(message.getBytes("UTF-8"));
        byte[] raw = new byte[64];
        // Two hex characters per byte, 128 in all. "ff" parses to 255 and the cast keeps it as
        // byte -1.
        for (int i = 0; i < 64; i++) raw[i] = (byte) Integer.parseInt(signatureHex.substring(2 * i, 2 * i + 2), 16);
        return signature.verify(raw);
    }

    @Test
    public void deviceKeySignsChallengesThatVerify() throws Exception {
        MainActivity activity = start();
        // Signing before any key exists must fail, so the following success proves the key call
        // created it.
        assertEquals("HARDWARE_DEVICE_KEY_NOT_FOUND",
                map(activity, "signHardwareDeviceChallenge", "messageUtf8", "hello").get("errorCode"));
        // requireUserAuth false makes a key that signs without a prompt.
        Map<?, ?> key = map(activity, "getOrCreateHardwareDeviceKey", "alias", "cide_hw_device_identity_p256_v1",
                "requireUserAuth", false);
        String publicKeyHex = (String) key.get("publicKeyHex");
        // 130 = 2 for the 04 prefix plus 2 × 64 hex digits for X and Y.
        assertEquals(130, publicKeyHex.length());
        // Under Robolectric the key reports the SOFTWARE level.
        assertEquals("SOFTWARE", key.get("securityLevel"));
        assertEquals(Boolean.FALSE, key.get("osUserAuthBound"));
        Map<?, ?> signed = map(activity, "signHardwareDeviceChallenge", "messageUtf8", "hello");
        assertTrue(verifies(publicKeyHex, (String) signed.get("signatureHex"), "hello"));
        // An empty message is refused before any signing.
        assertEquals("EMPTY_CHALLENGE_MESSAGE",
                map(activity, "signHardwareDeviceChallenge", "messageUtf8", "").get("errorCode"));
    }

    @Test
    public void authBoundKeySignsOnlyAfterAConfirmedPrompt() throws Exception {
        MainActivity activity = start();
        // With no arguments, key creation asks for an auth-bound key, which needs a secure lock
        // screen first.
        assertEquals("DEVICE_LOCK_NOT_CONFIGURED", map(activity, "getOrCreateHardwareDeviceKey").get("errorCode"));
        // Turns on a secure lock screen through the host channel, so the same call can now
        // succeed.
        DartSide.call(activity, "host", "lockScreen", args("secure", true));
        Map<?, ?> key = map(activity, "getOrCreateHardwareDeviceKey");
        assertEquals(Boolean.TRUE, key.get("osUserAuthBound"));

        DartSide.Reply confirmed = DartSide.call(activity, CHANNEL, "signHardwareDeviceChallengeWithAuth",
                args("messageUtf8", "pay 1"));
        // The call is left pending while the prompt is open. Nothing is answered before the user
        // responds.
        assertFalse(confirmed.replied);
        DartSide.call(activity, "host", "answerPrompt", args("confirmed", true));
        // The value is only filled once answerPrompt has confirmed.
        Map<?, ?> signed = (Map<?, ?>) confirmed.value;
        assertTrue(verifies((String) key.get("publicKeyHex"), (String) signed.get("signatureHex"), "pay 1"));

        DartSide.Reply cancelled = DartSide.call(activity, CHANNEL, "signHardwareDeviceChallengeWithAuth",
                args("messageUtf8", "pay 2"));
        // A declined prompt answers the pending call with the cancellation code instead of a
        // signature.
        DartSide.call(activity, "host", "answerPrompt", args("confirmed", false));
        assertEquals("DEVICE_CREDENTIAL_CANCELLED", ((Map<?, ?>) cancelled.value).get("errorCode"));
        // A missing alias fails before any prompt opens, so the reply comes at once.
        assertEquals("HARDWARE_DEVICE_KEY_NOT_FOUND", map(activity, "signHardwareDeviceChallengeWithAuth",
                "alias", "absent", "messageUtf8", "x").get("errorCode"));
    }

    @Test
    public void probeAndCapabilitiesReportTheDeviceWithoutStrongBox() {
        MainActivity activity = start();
        Map<?, ?> probe = map(activity, "probeNativeKeystoreSecurityLevel", "accountScope", "acct 1",
                "isTestnet", false, "deleteAfter", true);
        // The alias is built from the arguments: the space in "acct 1" becomes an underscore, and
        // isTestnet false gives prod, giving cide_prod_probe_acct_1_ec.
        assertEquals("cide_prod_probe_acct_1_ec", probe.get("alias"));
        assertEquals("SOFTWARE", probe.get("securityLevel"));
        // deleteAfter true removed the probe key, so revoking it finds nothing and reports false.
        assertEquals(Boolean.FALSE, map(activity, "revokeMtlsDeviceKey", "alias", "cide_prod_probe_acct_1_ec")
                .get("revoked"));
        Map<?, ?> capabilities = map(activity, "getHardwareKeystoreCapabilities");
        assertEquals(Boolean.TRUE, capabilities.get("androidKeyStoreAvailable"));
        // The keystore is reported available while StrongBox is not, matching the SOFTWARE level
        // above.
        assertEquals(Boolean.FALSE, capabilities.get("strongBoxSupported"));
    }

    @Test
    public void mtlsKeyGivesAVerifiableCsrAndSignaturesUntilRevoked() throws Exception {
        MainActivity activity = start();
        Map<?, ?> key = map(activity, "ensureMtlsDeviceKey", "alias", "cide_mtls_device_key");
        Map<?, ?> csr = map(activity, "generateKeystoreCsr", "accountId", "acct", "deviceId", "dev",
                "challengeId", "ch1", "nonceHex", "ab12");
        // The CSR carries the same SPKI public key that ensureMtlsDeviceKey returned.
        assertEquals(key.get("publicKeySpkiB64"), csr.get("publicKeyDerB64"));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode((String) csr.get("publicKeyDerB64"), Base64.DEFAULT)));
        // Plain SHA256withECDSA takes DER-encoded signatures, unlike the raw r || s form in
        // verifies.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey);
        signature.update(((String) csr.get("csrPayload")).getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.decode((String) csr.get("csrSignatureB64"), Base64.DEFAULT)));
        // Without deviceId, challengeId and nonceHex the CSR call answers INVALID_CSR_PARAMS.
        assertEquals("INVALID_CSR_PARAMS", map(activity, "generateKeystoreCsr", "accountId", "acct").get("code"));

        Map<?, ?> signed = map(activity, "signMtlsChallenge", "alias", "cide_mtls_device_key",
                "challengeB64", Base64.encodeToString("nonce".getBytes("UTF-8"), Base64.NO_WRAP));
        // initVerify is called again to reset the Signature before checking a second message.
        signature.initVerify(publicKey);
        signature.update("nonce".getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.decode((String) signed.get("signatureB64"), Base64.DEFAULT)));

        // After revocation the alias is gone, so signing under it reports
        // KEYSTORE_ALIAS_NOT_FOUND.
        assertEquals(Boolean.TRUE, map(activity, "revokeMtlsDeviceKey", "alias", "cide_mtls_device_key").get("revoked"));
        assertEquals("KEYSTORE_ALIAS_NOT_FOUND", map(activity, "signMtlsChallenge", "alias", "cide_mtls_device_key",
                "challengeB64", "AA==").get("code"));
    }
}
