/*
 * Exercises the security channel's methods that need no keystore, calling each one through the
 * DartSide host on a freshly started MainActivity. args turns alternating keys and values into the
 * argument map, value asserts that a reply has arrived and returns it, and map casts that reply.
 * The other test classes import these helpers. The tests cover version and integrity facts,
 * PBKDF2, both capability-token schemes with their replay and expiry rules, the sensitive
 * clipboard, FLAG_SECURE in release and debuggable builds, battery telemetry, threat posture and
 * passkey answers.
 */
package com.example.cide_x_app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.view.WindowManager;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The security channel's jobs that need no keystore, through the channel as the program joins it. */
@RunWith(RobolectricTestRunner.class)
public class SecurityChannelTest {

    static final String CHANNEL = "cide.wallet/v21_security";

    /**
     * Pairs the entries as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value, which MtlsTest
     * relies on to override defaults.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Object value(MainActivity activity, String method, Object... keysAndValues) {
        DartSide.Reply reply = DartSide.call(activity, CHANNEL, method, args(keysAndValues));
        // Some replies arrive only after a later host event, as the voice tests show. This helper
        // is for methods that answer at once, and it fails the test otherwise.
        assertTrue(method + " replied", reply.replied);
        return reply.value;
    }

    static Map<?, ?> map(MainActivity activity, String method, Object... keysAndValues) {
        return (Map<?, ?>) value(activity, method, keysAndValues);
    }

    /**
     * A plain launch intent with no data and no extras.
     */
    static MainActivity start() {
        return DartSide.start(new Intent()).get();
    }

    @Test
    public void versionComesFromTheManifestAndUnknownMethodsAreNotImplemented() {
        MainActivity activity = start();
        Map<?, ?> version = map(activity, "getInstalledAppVersion");
        assertEquals("1.0.0", version.get("versionName"));
        // The version code comes back as a string, not a number.
        assertEquals("1", version.get("versionCode"));
        assertTrue(DartSide.call(activity, CHANNEL, "noSuchMethod", args()).notImplemented);
    }

    @Test
    public void integrityDigestNamesThePackage() {
        Map<?, ?> digest = map(start(), "getAppIntegrityDigest");
        assertEquals("com.example.cide_x_app", digest.get("packageName"));
        assertEquals(Boolean.FALSE, digest.get("isDebuggable"));
        // With no recorded installer, the reply reports unknown.
        assertEquals("unknown", digest.get("installerPackageName"));
    }

    @Test
    public void pbkdf2MatchesTheJdkAndRefusesWeakArguments() throws Exception {
        MainActivity activity = start();
        byte[] salt = "salt-salt".getBytes("UTF-8");
        byte[] derived = (byte[]) value(activity, "derivePbkdf2HmacSha256", "password", "pw", "salt", salt,
                "iterations", 10000, "bits", 256);
        // The JDK's own PBKDF2 with the same password, salt, 10000 iterations and 256 bits serves
        // as the reference.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 10000, 256)).getEncoded();
        assertArrayEquals(expected, derived);
        // 9999 iterations, one below the 10000 accepted above, gets an error reply instead of a
        // map.
        DartSide.Reply weak = DartSide.call(activity, CHANNEL, "derivePbkdf2HmacSha256",
                args("password", "pw", "salt", salt, "iterations", 9999));
        assertEquals("INVALID_KDF_ARGS", weak.errorCode);
    }

    @Test
    public void capabilityTokenValidatesOnceAndItsRulesRejectInOrder() {
        MainActivity activity = start();
        // The principal padded with spaces is still accepted.
        Map<?, ?> minted = map(activity, "mintNativeCallerCapabilityToken", "callerPrincipal", " wallet_ui ",
                "accountId", "acct-7", "sessionEpoch", 3);
        assertEquals(Boolean.TRUE, minted.get("ok"));
        // The upper-cased token still validates below, so the hex is matched without regard to
        // case.
        String token = ((String) minted.get("tokenHex")).toUpperCase();
        String digest = "ab".repeat(32);
        // Index 13 holds the sessionEpoch value and the last index holds the approvalId; the edits
        // below rely on this layout.
        Object[] request = {"capabilityTokenHex", token, "accountId", "acct-7", "keyPurpose", "TX_SIGN_TESTNET",
                "digestHex", digest, "accountEpoch", 1, "deviceEpoch", 1, "sessionEpoch", 3, "approvalId", "a1"};
        assertEquals("NATIVE_SIGN_REQUEST_VALIDATED", map(activity, "validateNativeSignRequest", request).get("code"));
        // The same approval id a second time is refused as a replay.
        assertEquals("NATIVE_APPROVAL_REPLAY_OR_EMPTY_REJECTED",
                map(activity, "validateNativeSignRequest", request).get("code"));
        // A fresh id, a2, avoids the replay rule. sessionEpoch 4 no longer matches the epoch 3 the
        // token was minted for, so the token itself is rejected.
        request[request.length - 1] = "a2";
        request[13] = 4;
        assertEquals("NATIVE_HMAC_CAPABILITY_TOKEN_REJECTED",
                map(activity, "validateNativeSignRequest", request).get("code"));
        // An AI caller role with a signing key purpose is refused with its own code, even though
        // no token is supplied.
        assertEquals("NATIVE_AI_FINANCIAL_ACCESS_FORBIDDEN", map(activity, "validateNativeSignRequest",
                "callerRole", "AI_agent", "keyPurpose", "TX_SIGN_TESTNET").get("code"));
        // Minting is denied for an AI principal.
        assertEquals("NATIVE_CAPABILITY_TOKEN_ISSUANCE_DENIED", map(activity, "mintNativeCallerCapabilityToken",
                "callerPrincipal", "assistant_ai", "accountId", "acct-7", "sessionEpoch", 3).get("code"));
    }

    @Test
    public void v2TokenValidatesOnceAndItsRulesRejectInOrder() {
        MainActivity activity = start();
        // The payload starts with the V2 marker; a payload starting with the V1 marker is refused
        // at minting, as the last assertion shows.
        String payload = "CIDE-NATIVE-CALLER-V2|acct-7|digest";
        Map<?, ?> minted = map(activity, "mintNativeCallerV2Token", "callerPrincipal", "wallet_ui",
                "canonicalV2Payload", payload);
        assertEquals("CIDE-NATIVE-CALLER-V2", minted.get("tokenVersion"));
        // Index 3 is the tokenVersion value and the last index is expiresAtMs, set one minute
        // ahead.
        Object[] request = {"callerPrincipal", "wallet_ui", "tokenVersion", "CIDE-NATIVE-CALLER-V2",
                "tokenHex", minted.get("tokenHex"), "canonicalV2Payload", payload, "approvalId", "b1",
                "keyPurpose", "TX_SIGN_TESTNET", "expiresAtMs", System.currentTimeMillis() + 60000};
        assertEquals("NATIVE_V2_14FIELD_TOKEN_VERIFIED",
                map(activity, "validateNativeSignRequestV2", request).get("code"));
        assertEquals("NATIVE_V2_APPROVAL_REPLAY_REJECTED",
                map(activity, "validateNativeSignRequestV2", request).get("code"));
        // expiresAtMs 1 lies in the past. Approval b1 has already been used, yet the code reports
        // expiry, so expiry is checked before replay.
        request[request.length - 1] = 1L;
        assertEquals("NATIVE_V2_TOKEN_EXPIRED_REJECTED",
                map(activity, "validateNativeSignRequestV2", request).get("code"));
        // Declaring V1 now wins over both expiry and replay, so the version check comes first.
        request[3] = "CIDE-NATIVE-CALLER-V1";
        assertEquals("V1_TOKEN_CANNOT_BYPASS_V2_NATIVE_SIGNER_REJECTED",
                map(activity, "validateNativeSignRequestV2", request).get("code"));
        assertEquals(Boolean.FALSE, map(activity, "mintNativeCallerV2Token", "callerPrincipal", "wallet_ui",
                "canonicalV2Payload", "CIDE-NATIVE-CALLER-V1|x").get("ok"));
    }

    @Test
    public void clipboardHoldsASensitiveClipUntilCleared() {
        MainActivity activity = start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Boolean.TRUE, map(activity, "setSensitiveClipboard", "text", "seed words").get("sensitiveFlagApplied"));
        assertEquals("seed words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The sensitivity mark travels as the IS_SENSITIVE extra on the clip description.
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras()
                .getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals(Boolean.TRUE, map(activity, "clearClipboard").get("cleared"));
        // Clearing leaves no primary clip at all.
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void flagSecureCannotBeSwitchedOffInARelease() {
        MainActivity activity = start();
        // In a non-debuggable build the request to turn FLAG_SECURE off is refused: the reply
        // keeps the flag on and says it was blocked, and the window flag stays set.
        Map<?, ?> reply = map(activity, "setFlagSecure", "enabled", false);
        assertEquals(Boolean.TRUE, reply.get("flagSecure"));
        assertEquals(Boolean.TRUE, reply.get("blockedInRelease"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void debuggableBuildSwitchesFlagSecureAndGivesLoopbackLaunchArgs() {
        // The application is marked debuggable before the activity starts, which changes the
        // window setup and makes the debug launch method answer.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent().putExtra("ag1_tab", "ledger").putExtra("ag1_url", "http://127.0.0.1:8080/");
        MainActivity activity = DartSide.start(intent).get();
        // A debuggable build starts without FLAG_SECURE.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Map<?, ?> launch = map(activity, "getDebugAg1LedgerLaunchArgs");
        assertEquals("ledger", launch.get("tab"));
        // With no address extra, the reply holds an empty string.
        assertEquals("", launch.get("addr"));
        assertEquals(1701700070, launch.get("now"));
        // Replacing the loopback IP with the name localhost makes the method return null.
        activity.getIntent().putExtra("ag1_url", "http://localhost:8080/");
        assertNull(value(activity, "getDebugAg1LedgerLaunchArgs"));
        // In a debuggable build the request to switch the flag off is honoured.
        assertEquals(Boolean.FALSE, map(activity, "setFlagSecure", "enabled", false).get("flagSecure"));
    }

    @Test
    public void telemetryReadsTheStickyBatteryIntent() {
        MainActivity activity = start();
        // A sticky broadcast stays readable after it is sent, which is how this battery state
        // reaches the method.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37)
                .putExtra("scale", 50).putExtra("status", BatteryManager.BATTERY_STATUS_FULL)
                .putExtra("temperature", 312));
        Map<?, ?> telemetry = map(activity, "getMobileDeviceHealthTelemetry");
        // 37 on a scale of 50 gives 74 percent.
        assertEquals(74, telemetry.get("batteryPercent"));
        // A full battery counts as charging.
        assertEquals(Boolean.TRUE, telemetry.get("isCharging"));
        // Temperature arrives in tenths of a degree, so 312 becomes 31.2.
        assertEquals(31.2, telemetry.get("temperatureCelsius"));
    }

    @Test
    public void threatPostureReportsTheLiveWindow() {
        Map<?, ?> posture = map(start(), "getDeviceThreatPosture");
        // Reflects the window set up at start, where touches are filtered while it is obscured.
        assertEquals(Boolean.TRUE, posture.get("tapjackingFilterEnabled"));
        assertEquals(Boolean.TRUE, posture.get("hideOverlayWindowsSupported"));
        assertEquals(Boolean.FALSE, posture.get("suBinaryDetected"));
    }

    @Test
    public void passkeysFailClosedWithoutAProvider() {
        MainActivity activity = start();
        // Credential Manager is reported as supported, yet with no provider both creating and
        // getting a passkey are refused.
        assertEquals(Boolean.TRUE, map(activity, "getPasskeyPlatformCapability").get("credentialManagerSupported"));
        assertEquals("ANDROID_CREDENTIAL_MANAGER_PROVIDER_UNAVAILABLE_FAIL_CLOSED", map(activity,
                "createPasskeyCredential", "rpId", "rp", "challengeB64", "c", "userId", "u", "userName", "n",
                "requestJson", "{}").get("code"));
        // A request that gives only rpId gets the invalid-request code instead.
        assertEquals("INVALID_PASSKEY_REGISTRATION_REQUEST",
                map(activity, "createPasskeyCredential", "rpId", "rp").get("code"));
        assertEquals("ANDROID_CREDENTIAL_MANAGER_PROVIDER_UNAVAILABLE_FAIL_CLOSED", map(activity,
                "getPasskeyAssertion", "rpId", "rp", "challengeB64", "c", "requestJson", "{}").get("code"));
    }
}
