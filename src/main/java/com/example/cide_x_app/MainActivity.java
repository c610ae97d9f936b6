/*
 * Hosts a Flutter UI and answers calls on three method channels. The security channel runs through
 * one large switch on the method name, and each branch replies through the Flutter Result, usually
 * with a map of an ok flag, a code and values. Several branches open the Android Keystore to
 * create, inspect, use or delete EC P-256 keys. Others read battery, package, clipboard and window
 * state, or pass longer work to new threads, the cached executor or UI-thread tasks. Capability
 * tokens are HMAC-SHA256 values under a random key made per activity instance, and consumed
 * approval ids go into a per-instance set, so both last only as long as this object. Auth-bound
 * signing spans calls: authenticateDeviceCredential stores a callback and starts the credential
 * prompt, onActivityResult hands the outcome to that callback, and the replyOnce helpers keep the
 * Result from being answered twice.
 */
package com.example.cide_x_app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ActivityTask;
import unnamed.AuthCallback;
import unnamed.AuthParamsSupport;
import unnamed.ChannelHandler;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FlagSecureTask;
import unnamed.HexEncoder;
import unnamed.HexFormatter;
import unnamed.KeyValuePair;
import unnamed.ListUtils;
import unnamed.MapFactory;
import unnamed.MtlsHandshakeTask;
import unnamed.MtlsRequestTask;
import unnamed.ObjectUtils;
import unnamed.PackageFlags;
import unnamed.PairFactory;
import unnamed.PermissionChecks;
import unnamed.Pbkdf2Task;
import unnamed.SetUtils;
import unnamed.SignChallengeTask;
import unnamed.StringUtils;
import unnamed.StrongBoxSupport;
import unnamed.TextEncodings;
import unnamed.WindowSecureSupport;

/**
 * Flutter host activity exposing the native security, notification and voice
 * method channels.
 */
public final class MainActivity extends FlutterFragmentActivity {

    public static final int REQUEST_CODE_PLACEHOLDER = 0;

    /**
     * Result of an outstanding RECORD_AUDIO permission request. onRequestPermissionsResult answers
     * it once for request code 41001 and then sets it to null, so a late or repeated callback
     * finds nothing to answer.
     */
    public MethodChannel.Result pendingPermissionResult;
    /**
     * Callback for the one outstanding device-credential prompt. authenticateDeviceCredential sets
     * it and onActivityResult takes it and clears it. If a second prompt starts before the first
     * returns, the earlier callback is answered as cancelled and then replaced.
     */
    public AuthCallback pendingAuthCallback;
    /**
     * The voice resources are volatile so a write on one thread is seen on others. The stop
     * methods copy each field into a local before calling it, and set the field to null only after
     * release.
     */
    public volatile AudioRecord audioRecord;
    public volatile MediaPlayer mediaPlayer;
    /**
     * Audio file behind the current playback. stopVoicePlayback overwrites and deletes it through
     * secureDelete while holding lock, then clears the reference.
     */
    public volatile File playbackFile;
    public volatile TextToSpeech textToSpeech;
    /**
     * Cleared together with textToSpeech in onDestroy, so a reader that sees ttsReady true after
     * teardown is not left pointing at a shut-down engine.
     */
    public volatile boolean ttsReady;
    public volatile SpeechRecognizer speechRecognizer;
    /**
     * stopVoiceRecording sets this before it takes lock, so the flag becomes visible even while
     * another thread still holds the lock.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Monitor held while the recorder, the media player and the playback file are stopped,
     * released and cleared, so two stop calls cannot release the same object at the same time.
     */
    public final Object lock = new Object();
    /**
     * Runs PBKDF2 derivations off the platform thread that delivers method calls. onDestroy calls
     * shutdown, which refuses new tasks but lets already queued derivations finish.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    // Per-instance random key for the native caller capability tokens.
    public final byte[] hmacKey;
    // Approval ids already consumed, to reject replays.
    public final ConcurrentHashMap.KeySetView<String, Boolean> usedApprovalIds;

    /**
     * Each construction draws a fresh 32-byte HMAC key and starts an empty approval-id set. A
     * recreated activity therefore rejects every token minted by an earlier instance, and it
     * forgets which approval ids were already used.
     */
    public MainActivity() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        hmacKey = key;
        // A concurrent key set. Its add returns false when the id is already present, which the
        // two validate branches treat as a replay.
        usedApprovalIds = ConcurrentHashMap.newKeySet();
    }

    /**
     * Prepends a 44-byte RIFF/WAVE header (PCM, mono, 16 kHz, 16-bit) to raw PCM data.
     */
    public static byte[] wrapPcmAsWav(byte[] pcm) {
        // The RIFF size field counts every byte after its own first eight, which is the 44-byte
        // header minus 8 plus the data. For 32000 PCM bytes: 32000 + 36 = 32036.
        int riffSize = pcm.length + 36;
        // Both size fields are split low byte first with shifts and masks. For riffSize 32036 =
        // 125 × 256 + 36 the bytes are 36, 125, 0, 0. The data length is split the same way at the
        // end of the header.
        byte[] header = {82, 73, 70, 70, (byte) (riffSize & 0xff), (byte) (riffSize >> 8 & 0xff),
                (byte) (riffSize >> 16 & 0xff), (byte) (riffSize >> 24 & 0xff), 87, 65, 86, 69, 102, 109, 116, 32,
                16, 0, 0, 0, 1, 0, 1, 0, -128, 62, 0, 0, 0, 125, 0, 0, 2, 0, 16, 0, 100, 97, 116, 97,
                (byte) (pcm.length & 0xff), (byte) (pcm.length >> 8 & 0xff), (byte) (pcm.length >> 16 & 0xff),
                (byte) (pcm.length >> 24 & 0xff)};
        // The output is exactly 44 bytes longer than the input, with the header first and the PCM
        // after it. An empty PCM array yields a bare 44-byte header whose data length is zero.
        byte[] wav = new byte[pcm.length + 44];
        System.arraycopy(header, 0, wav, 0, 44);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        return wav;
    }

    /**
     * Handler of the "cide.wallet/android_voice" channel.
     */
    public static final void handleVoiceMethodCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) throws IOException {
        boolean micGranted = activity.checkSelfPermission("android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED;
        switch (call.method == null ? "" : call.method) {
            case "requestMicrophonePermission":
                if (micGranted) {
                    result.success(MapFactory.mapOf(new KeyValuePair("granted", true),
                            new KeyValuePair("permanentlyDenied", false)));
                } else {
                    // onRequestPermissionsResult answers this Result for request 41001.
                    activity.pendingPermissionResult = result;
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 41001);
                }
                break;
            case "startRecording": {
                if (!micGranted) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("MICROPHONE_PERMISSION_DENIED", "code")));
                    break;
                }
                // 16 kHz mono PCM-16, the format wrapPcmAsWav writes in its header.
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(3200,
                        AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                activity.cancelRequested.set(false);
                activity.audioRecord = recorder;
                recorder.startRecording();
                // The samples are read until stopVoiceRecording sets cancelRequested; this Result
                // is then answered with the recording as WAV.
                new Thread(() -> {
                    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                    byte[] buffer = new byte[3200];
                    while (!activity.cancelRequested.get()) {
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read < 0) break;
                        pcm.write(buffer, 0, read);
                    }
                    byte[] wav = wrapPcmAsWav(pcm.toByteArray());
                    activity.runOnUiThread(() -> result.success(wav));
                }).start();
                break;
            }
            case "stopRecording":
                activity.stopVoiceRecording();
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                break;
            case "playAudio": {
                byte[] wav = call.argument("wavBytes");
                if (wav == null || wav.length == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_AUDIO", "code")));
                    break;
                }
                activity.stopVoicePlayback();
                File file = File.createTempFile("cide_voice_", ".wav", activity.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(wav);
                }
                MediaPlayer player = new MediaPlayer();
                synchronized (activity.lock) {
                    activity.playbackFile = file;
                    activity.mediaPlayer = player;
                }
                // Playback that ends stops the player and wipes the file.
                player.setOnCompletionListener(finished -> activity.stopVoicePlayback());
                player.setDataSource(file.getAbsolutePath());
                player.prepare();
                player.start();
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                break;
            }
            case "stopPlayback":
                activity.stopVoicePlayback();
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                break;
            case "speak": {
                String textRaw = call.argument("text");
                String text = StringUtils.trim(textRaw == null ? "" : textRaw).toString();
                String language = call.argument("language");
                if (text.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_TEXT", "code")));
                    break;
                }
                Runnable speakNow = () -> {
                    TextToSpeech tts = activity.textToSpeech;
                    if (activity.ttsReady && tts != null) {
                        if (language != null) tts.setLanguage(Locale.forLanguageTag(language));
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cide_voice");
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                    } else {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("TTS_UNAVAILABLE", "code")));
                    }
                };
                // The engine is created once; the first text is spoken when it is ready.
                if (activity.textToSpeech == null) {
                    activity.textToSpeech = new TextToSpeech(activity, status -> {
                        activity.ttsReady = status == TextToSpeech.SUCCESS;
                        speakNow.run();
                    });
                } else {
                    speakNow.run();
                }
                break;
            }
            case "startListening": {
                if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("SPEECH_RECOGNITION_UNAVAILABLE", "code")));
                    break;
                }
                String language = call.argument("language");
                AtomicBoolean replied = new AtomicBoolean(false);
                SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                activity.speechRecognizer = recognizer;
                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onResults(Bundle results) {
                        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        replyOnceAndReset(replied, activity, result, MapFactory.mapOf(
                                PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair(texts == null || texts.isEmpty() ? "" : texts.get(0), "text")));
                    }

                    @Override
                    public void onError(int error) {
                        replyOnceAndReset(replied, activity, result, MapFactory.mapOf(
                                PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("SPEECH_RECOGNITION_ERROR", "code"),
                                PairFactory.pair(error, "errorCode")));
                    }

                    @Override
                    public void onReadyForSpeech(Bundle params) {
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                    }
                });
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                if (language != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                recognizer.startListening(intent);
                break;
            }
            case "stopListening": {
                SpeechRecognizer recognizer = activity.speechRecognizer;
                if (recognizer != null) recognizer.stopListening();
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                break;
            }
            case "cleanupVoiceCache":
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                        PairFactory.pair(activity.cleanupVoiceCacheFiles(), "deleted")));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Handler of the "com.cidenetwork.cidex/notifications" channel.
     */
    public static final void handleNotificationMethodCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Integer idRaw = call.argument("id");
        int id = idRaw != null ? idRaw : 0;
        switch (call.method == null ? "" : call.method) {
            case "showNotification": {
                String titleRaw = call.argument("title");
                String title = StringUtils.trim(titleRaw == null ? "" : titleRaw).toString();
                String bodyRaw = call.argument("body");
                String body = StringUtils.trim(bodyRaw == null ? "" : bodyRaw).toString();
                // A notification with neither title nor body shows nothing, so it is refused.
                if (title.length() == 0 && body.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_NOTIFICATION", "code")));
                } else if (!manager.areNotificationsEnabled()) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NOTIFICATIONS_DISABLED", "code")));
                } else {
                    Notification.Builder builder;
                    // From API 26 a notification needs a channel, created here when missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (manager.getNotificationChannel("cide_notifications") == null) {
                            manager.createNotificationChannel(new NotificationChannel("cide_notifications",
                                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                        }
                        builder = new Notification.Builder(activity, "cide_notifications");
                    } else {
                        builder = new Notification.Builder(activity);
                    }
                    manager.notify(id, builder.setSmallIcon(activity.getApplicationInfo().icon)
                            .setContentTitle(title).setContentText(body).setAutoCancel(true).build());
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"), PairFactory.pair(id, "id")));
                }
                break;
            }
            case "cancelNotification":
                manager.cancel(id);
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok")));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Handler of the "cide.wallet/v21_security" channel.
     */
    public static final void handleSecurityMethodCall(MainActivity activity, MethodCall call,
            MethodChannel.Result result) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        String method = call.method;
        // A call without a method name takes the same notImplemented path as an unknown one, so
        // the Dart side sees one kind of failure.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "getOrCreateHardwareDeviceKey": {
                // A missing alias falls back to the auth-bound device key alias.
                // signHardwareDeviceChallengeWithAuth uses the same default, so by default both
                // name the same key.
                String requestedAlias = call.argument("alias");
                String alias = requestedAlias == null ? "cide_hw_auth_bound_device_p256_v2" : requestedAlias;
                // Each character outside letters, digits, underscore and hyphen becomes one
                // underscore: "my.key 1" turns into "my_key_1". The length stays the same, so the
                // check below only catches an empty string passed in by the caller.
                String safeAlias = Pattern.compile("[^a-zA-Z0-9_-]").matcher(alias).replaceAll("_");
                if (safeAlias.length() <= 0) {
                    safeAlias = "cide_hw_auth_bound_device_p256_v2";
                }
                // User authentication is required unless the caller explicitly passes false.
                boolean requireUserAuth = !ObjectUtils.areEqual(call.argument("requireUserAuth"), Boolean.FALSE);
                try {
                    KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                    // When authentication is required and no secure lock screen exists, the branch
                    // replies before touching the keystore, because the keystore will not create a
                    // user-authentication-bound key without a device lock.
                    if (requireUserAuth && !km.isDeviceSecure()) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("DEVICE_LOCK_NOT_CONFIGURED", "errorCode")));
                    } else {
                        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                        // AndroidKeyStore must be loaded, with a null parameter, before aliases
                        // can be queried or entries read.
                        ks.load(null);
                        // Generation happens only when the alias is absent. A key created earlier
                        // keeps its original settings: one made with requireUserAuth true stays
                        // auth-bound even if a later call passes false.
                        if (!ks.containsAlias(safeAlias)) {
                            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                            // StrongBox is tried only on API 28 and above, and only when the
                            // device reports the StrongBox keystore feature. Otherwise the key is
                            // built for the default keystore backend.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.getPackageManager()
                                    .hasSystemFeature("android.hardware.strongbox_keystore")) {
                                try {
                                    generator.initialize(buildKeyGenSpec(safeAlias, requireUserAuth, true));
                                    generator.generateKeyPair();
                                } catch (Exception strongBoxError) {
                                    // StrongBox may reject the key; fall back to a TEE key.
                                    generator.initialize(buildKeyGenSpec(safeAlias, requireUserAuth, false));
                                    generator.generateKeyPair();
                                }
                            } else {
                                generator.initialize(buildKeyGenSpec(safeAlias, requireUserAuth, false));
                                generator.generateKeyPair();
                            }
                        }
                        // The entry is read even for a key that was just generated. A missing or
                        // non-private-key entry leaves privateKey null, which leads to the
                        // HARDWARE_DEVICE_KEY_UNAVAILABLE reply below.
                        KeyStore.Entry rawEntry = ks.getEntry(safeAlias, null);
                        KeyStore.PrivateKeyEntry entry = rawEntry instanceof KeyStore.PrivateKeyEntry
                                ? (KeyStore.PrivateKeyEntry) rawEntry : null;
                        PrivateKey privateKey = entry != null ? entry.getPrivateKey() : null;
                        Certificate certificate;
                        PublicKey rawPublicKey;
                        if (entry != null && (certificate = entry.getCertificate()) != null) {
                            rawPublicKey = certificate.getPublicKey();
                        } else {
                            rawPublicKey = null;
                        }
                        ECPublicKey publicKey = rawPublicKey instanceof ECPublicKey ? (ECPublicKey) rawPublicKey : null;
                        // Both halves are needed: the private key for KeyInfo and the EC public
                        // key for the coordinates. Without either one the reply carries an
                        // errorCode in place of key data.
                        if (privateKey != null && publicKey != null) {
                            // The affine coordinates come from BigInteger and can be 33 bytes with
                            // a sign byte or shorter than 32. toFixed32Bytes brings each to
                            // exactly 32 bytes so the 65-byte point below lines up.
                            byte[] xBytes = toFixed32Bytes(publicKey.getW().getAffineX());
                            byte[] yBytes = toFixed32Bytes(publicKey.getW().getAffineY());
                            // Uncompressed SEC1 point: 0x04 || X || Y.
                            byte[] uncompressed = new byte[65];
                            uncompressed[0] = 4;
                            System.arraycopy(xBytes, 0, uncompressed, 1, 32);
                            System.arraycopy(yBytes, 0, uncompressed, 33, 32);
                            String publicKeyHex = HexEncoder.encode(uncompressed, new HexFormatter(1));
                            // KeyInfo is obtained through a KeyFactory of the key's own algorithm
                            // on the AndroidKeyStore provider. This is how keystore-held keys
                            // report their user-auth binding and hardware placement.
                            KeyInfo keyInfo = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore")
                                    .getKeySpec(privateKey, KeyInfo.class);
                            boolean osUserAuthBound = keyInfo.isUserAuthenticationRequired();
                            String securityLevel = "SOFTWARE";
                            boolean insideSecureHardware;
                            // From API 31 the exact security level is available and is mapped to
                            // SOFTWARE, TEE, STRONGBOX or UNKNOWN_SECURITY_LEVEL. Before that only
                            // isInsideSecureHardware exists, so a StrongBox key is reported as
                            // TEE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                int level = keyInfo.getSecurityLevel();
                                if (level != KeyProperties.SECURITY_LEVEL_SOFTWARE) {
                                    if (level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
                                        securityLevel = "TEE";
                                    } else if (level == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                                        securityLevel = "STRONGBOX";
                                    } else {
                                        securityLevel = "UNKNOWN_SECURITY_LEVEL";
                                    }
                                }
                                // Only TEE and StrongBox count as secure hardware. A level that
                                // maps to UNKNOWN_SECURITY_LEVEL reports false here.
                                insideSecureHardware = keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX
                                        || keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
                            } else {
                                insideSecureHardware = keyInfo.isInsideSecureHardware();
                                if (insideSecureHardware) {
                                    securityLevel = "TEE";
                                }
                            }
                            // nonExportable is true when getEncoded returns null, which is how
                            // keystore private keys refuse to expose their material.
                            result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                    PairFactory.pair(safeAlias, "alias"),
                                    PairFactory.pair("ECDSA_P256_ANDROID_KEYSTORE", "algorithm"),
                                    PairFactory.pair(publicKeyHex, "publicKeyHex"),
                                    PairFactory.pair(privateKey.getEncoded() == null, "nonExportable"),
                                    PairFactory.pair(securityLevel, "securityLevel"),
                                    PairFactory.pair(insideSecureHardware, "insideSecureHardware"),
                                    PairFactory.pair(osUserAuthBound, "osUserAuthBound")));
                        } else {
                            result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                    PairFactory.pair("HARDWARE_DEVICE_KEY_UNAVAILABLE", "errorCode")));
                        }
                    }
                } catch (Exception exception) {
                    // Any failure, including a generation error in the TEE fallback or a KeyInfo
                    // lookup error, ends in this one errorCode with no detail.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("HARDWARE_DEVICE_KEY_INIT_FAILED", "errorCode")));
                }
                break;
            }
            case "signMtlsChallenge": {
                String aliasRaw = call.argument("alias");
                // The alias is passed through StringUtils.trim and, unlike the hardware-key
                // branches, is not filtered by character. A null or blank result falls back to the
                // mTLS device key alias.
                String alias = aliasRaw != null ? StringUtils.trim(aliasRaw).toString() : null;
                if (alias == null) {
                    alias = "";
                }
                if (alias.length() == 0) {
                    alias = "cide_ag4_mtls_device_ec_p256_v1";
                }
                String challengeRaw = call.argument("challengeB64");
                String challengeB64 = challengeRaw != null ? StringUtils.trim(challengeRaw).toString() : null;
                if (challengeB64 == null) {
                    challengeB64 = "";
                }
                // An empty or blank challenge is rejected before the keystore is opened.
                if (challengeB64.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_CHALLENGE", "code")));
                } else {
                    try {
                        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                        ks.load(null);
                        KeyStore.Entry rawEntry = ks.getEntry(alias, null);
                        KeyStore.PrivateKeyEntry entry = rawEntry instanceof KeyStore.PrivateKeyEntry
                                ? (KeyStore.PrivateKeyEntry) rawEntry : null;
                        // This branch never creates a key. A missing alias, or one holding
                        // something other than a private key, returns KEYSTORE_ALIAS_NOT_FOUND.
                        if (entry == null) {
                            result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                    PairFactory.pair("KEYSTORE_ALIAS_NOT_FOUND", "code")));
                        } else {
                            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed
                            // input. The Throwable handler below turns that into
                            // ANDROID_KEYSTORE_SIGN_ERROR with "IllegalArgumentException" as the
                            // detail.
                            byte[] challenge = Base64.decode(challengeB64, Base64.DEFAULT);
                            Signature signature = Signature.getInstance("SHA256withECDSA");
                            signature.initSign(entry.getPrivateKey());
                            signature.update(challenge);
                            // sign() yields a DER-encoded ECDSA signature, which is returned as-is
                            // rather than as raw r and s. NO_WRAP keeps the Base64 text on one
                            // line.
                            String signatureB64 = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                            result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                    PairFactory.pair(alias, "alias"),
                                    PairFactory.pair("SHA256withECDSA", "algorithm"),
                                    PairFactory.pair(signatureB64, "signatureB64"),
                                    PairFactory.pair(Boolean.FALSE, "privateKeyExportable")));
                        }
                    } catch (Throwable t) {
                        // Only the exception's simple class name is returned as detail, not its
                        // message.
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("ANDROID_KEYSTORE_SIGN_ERROR", "code"),
                                PairFactory.pair(t.getClass().getSimpleName(), "detail")));
                    }
                }
                break;
            }
            case "getInstalledAppVersion": {
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    PackageInfo packageInfo;
                    // On API 33 and above the flags come from PackageFlags.defaultFlags(). Older
                    // releases use the int overload with 0.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        packageInfo = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), PackageFlags.defaultFlags());
                    } else {
                        packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    }
                    // A missing versionName is sent as an empty string so the Dart side always
                    // receives a String.
                    String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
                    // On API 28 and above the long version code is used. It can exceed the int
                    // range, which is why the value is sent as a decimal string.
                    long versionCode = sdkInt >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    result.success(MapFactory.mapOf(PairFactory.pair(versionName, "versionName"),
                            PairFactory.pair(String.valueOf(versionCode), "versionCode")));
                } catch (Exception exception) {
                    // Any lookup failure, such as the package not being found, answers null
                    // instead of a map.
                    result.success(null);
                }
                break;
            }
            case "signHardwareDeviceChallengeWithAuth": {
                String requestedAlias = call.argument("alias");
                String alias = requestedAlias == null ? "cide_hw_auth_bound_device_p256_v2" : requestedAlias;
                // Same sanitising and default as getOrCreateHardwareDeviceKey, so by default this
                // signs with the auth-bound key that branch creates.
                String safeAlias = Pattern.compile("[^a-zA-Z0-9_-]").matcher(alias).replaceAll("_");
                if (safeAlias.length() <= 0) {
                    safeAlias = "cide_hw_auth_bound_device_p256_v2";
                }
                String messageRaw = call.argument("messageUtf8");
                String message = (messageRaw != null) ? messageRaw : "";
                String promptTitleRaw = call.argument("title");
                // The default prompt title and subtitle apply only when the caller passes none. An
                // empty string passed in is shown as it is.
                String promptTitle = (promptTitleRaw != null)
                        ? promptTitleRaw : "Cihaz Güvenlik Doğrulaması";
                String promptSubtitleRaw = call.argument("subtitle");
                String promptSubtitle = (promptSubtitleRaw != null)
                        ? promptSubtitleRaw
                        : "Parmak izi, güvenli yüz tanıma, PIN, şifre veya desen ile doğrulayın";
                // An empty message is rejected here, before any prompt appears.
                if (message.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_CHALLENGE_MESSAGE", "errorCode")));
                } else {
                    // The alias, prompt texts, message and Result are handed to SignChallengeTask
                    // on the UI thread. This branch does not reply itself, so the Result is
                    // answered later along that path.
                    activity.runOnUiThread(new SignChallengeTask(safeAlias, activity, promptTitle, promptSubtitle,
                            result, message, 1));
                }
                break;
            }
            case "getDebugAg1LedgerLaunchArgs": {
                // Launch arguments are returned only when the application is debuggable, both tab
                // and url are present and non-blank, and url begins with the loopback prefix.
                boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                Intent intent = activity.getIntent();
                String tab = intent != null ? intent.getStringExtra("ag1_tab") : null;
                String url = intent != null ? intent.getStringExtra("ag1_url") : null;
                // Only debuggable builds may receive launch arguments, and only for a loopback URL.
                if (debuggable && tab != null && !StringUtils.isBlank(tab) && url != null
                        && !StringUtils.isBlank(url) && StringUtils.startsWith(url, "http://127.0.0.1:")) {
                    // The other extras default to empty strings, so a qualifying launch always
                    // yields all six keys.
                    String addr = intent.getStringExtra("ag1_addr");
                    String pool = intent.getStringExtra("ag1_pool");
                    String tx = intent.getStringExtra("ag1_tx");
                    // "now" comes from an int extra, with the fixed default applied when the extra
                    // is absent.
                    result.success(MapFactory.mapOf(PairFactory.pair(tab, "tab"), PairFactory.pair(url, "url"),
                            PairFactory.pair(addr == null ? "" : addr, "addr"),
                            PairFactory.pair(pool == null ? "" : pool, "pool"),
                            PairFactory.pair(tx == null ? "" : tx, "tx"),
                            PairFactory.pair(intent.getIntExtra("ag1_now", 1701700070), "now")));
                } else {
                    // Anything that fails the gate answers null. For example, a debuggable launch
                    // whose url uses the host name localhost fails the prefix test.
                    result.success(null);
                }
                break;
            }
            case "signHardwareDeviceChallenge": {
                String requestedAlias = call.argument("alias");
                // The default alias differs from the auth-bound one. This branch signs without a
                // prompt and never creates the key, so a missing key yields
                // HARDWARE_DEVICE_KEY_NOT_FOUND.
                String alias = requestedAlias == null ? "cide_hw_device_identity_p256_v1" : requestedAlias;
                String safeAlias = Pattern.compile("[^a-zA-Z0-9_-]").matcher(alias).replaceAll("_");
                if (safeAlias.length() <= 0) {
                    safeAlias = "cide_hw_device_identity_p256_v1";
                }
                String messageRaw = call.argument("messageUtf8");
                String message = (messageRaw != null) ? messageRaw : "";
                // An empty message returns early, before the keystore is opened.
                if (message.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("EMPTY_CHALLENGE_MESSAGE", "errorCode")));
                    break;
                }
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    KeyStore.Entry rawEntry = ks.getEntry(safeAlias, null);
                    KeyStore.PrivateKeyEntry entry = rawEntry instanceof KeyStore.PrivateKeyEntry
                            ? (KeyStore.PrivateKeyEntry) rawEntry : null;
                    PrivateKey privateKey = entry != null ? entry.getPrivateKey() : null;
                    if (privateKey == null) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("HARDWARE_DEVICE_KEY_NOT_FOUND", "errorCode")));
                        break;
                    }
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    // The message is signed as its UTF-8 bytes, so the same text gives the same
                    // input as on the Dart side only if both use UTF-8.
                    signature.update(message.getBytes(TextEncodings.UTF_8));
                    byte[] derSignature = signature.sign();
                    // DER: SEQUENCE { INTEGER r, INTEGER s } -> raw r || s
                    if (derSignature.length < 8 || derSignature[0] != 0x30) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("INVALID_DER_SIGNATURE", "errorCode")));
                        break;
                    }
                    // i points at the tag of r. With a short-form length, as in 30 44 02 20 …, the
                    // sequence length sits at index 1 and r's tag at 2. With a long form such as
                    // 0x81, one extra length byte follows, so i = 2 + 1 = 3.
                    int i = 2;
                    if ((derSignature[1] & 0x80) != 0) i = 2 + (derSignature[1] & 0x7f);
                    if (derSignature[i] != 0x02) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("INVALID_DER_R_TAG", "errorCode")));
                        break;
                    }
                    // For a 70-byte signature 30 44 02 20 <32 bytes> 02 20 <32 bytes>: rLen = 32,
                    // rStart = 4, sTagPos = 36 and sStart = 38. If r has a leading zero (02 21 00
                    // …), everything shifts by one.
                    int rLen = derSignature[i + 1] & 0xff;
                    int rStart = i + 2;
                    int sTagPos = rStart + rLen;
                    int sStart = sTagPos + 2;
                    // Before s is read, sStart must lie inside the array and s's tag must be the
                    // INTEGER tag 0x02. This branch does not check that rStart is in range.
                    if (sStart >= derSignature.length || derSignature[sTagPos] != 0x02) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("INVALID_DER_S_TAG", "errorCode")));
                        break;
                    }
                    int sLen = derSignature[sTagPos + 1] & 0xff;
                    // r fills bytes 0–31 and s fills bytes 32–63. Each is right-aligned by
                    // copyDerComponentSecond, so a short integer keeps zero bytes at the front of
                    // its half.
                    byte[] rawRS = new byte[64];
                    copyDerComponentSecond(rStart, rLen, 0, derSignature, rawRS);
                    copyDerComponentSecond(sStart, sLen, 32, derSignature, rawRS);
                    String signatureHex = HexEncoder.encode(rawRS, new HexFormatter(2));
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair("ECDSA_P256_ANDROID_KEYSTORE", "algorithm"),
                            PairFactory.pair(signatureHex, "signatureHex")));
                } catch (Exception signError) {
                    // Exceptions from keystore access or signing, including an index past the end
                    // of a malformed signature, end in HARDWARE_DEVICE_SIGN_FAILED.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("HARDWARE_DEVICE_SIGN_FAILED", "errorCode")));
                }
                break;
            }
            case "getMobileDeviceHealthTelemetry": {
                try {
                    // registerReceiver with a null receiver returns the last sticky battery intent
                    // without registering anything, so nothing needs to be unregistered later.
                    Intent battery = activity.registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = battery != null ? battery.getIntExtra("level", -1) : -1;
                    int scale = battery != null ? battery.getIntExtra("scale", 100) : 100;
                    // 100 is reported when no usable level or scale is present. With level 37 and
                    // scale 50 the value is 37 × 100 / 50 = 74, using integer division.
                    int batteryPercent = 100;
                    if (level >= 0 && scale > 0) {
                        batteryPercent = level * 100 / scale;
                    }
                    int status = battery != null ? battery.getIntExtra("status", -1) : -1;
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL;
                    // The battery extra is in tenths of a degree, so 312 becomes 31.2. The default
                    // 300 gives 30.0 when no battery intent is available.
                    double temperatureCelsius = (battery != null ? battery.getIntExtra("temperature", 300) : 300) / 10.0;
                    Object powerService = activity.getSystemService(Context.POWER_SERVICE);
                    PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
                    // A missing or unexpected power service counts as doze not active.
                    boolean dozeActive = powerManager != null && powerManager.isDeviceIdleMode();
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair(batteryPercent, "batteryPercent"),
                            PairFactory.pair(isCharging, "isCharging"),
                            PairFactory.pair(temperatureCelsius, "temperatureCelsius"),
                            PairFactory.pair(25.0, "cpuUsagePercent"),
                            PairFactory.pair(dozeActive, "isAndroidDozeActive")));
                } catch (Throwable t) {
                    // On any Throwable the reply keeps the same keys but with ok false and fixed
                    // values, so the Dart side still gets every field.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair(0, "batteryPercent"),
                            PairFactory.pair(Boolean.FALSE, "isCharging"),
                            PairFactory.pair(45.0, "temperatureCelsius"),
                            PairFactory.pair(100.0, "cpuUsagePercent"),
                            PairFactory.pair(Boolean.TRUE, "isAndroidDozeActive")));
                }
                break;
            }
            case "probeNativeKeystoreSecurityLevel": {
                String scopeRaw = call.argument("accountScope");
                String scope = scopeRaw == null ? "default" : scopeRaw;
                // The scope is filtered like the hardware aliases. For example, scope "acct 1" on
                // a non-testnet call gives the alias "cide_prod_probe_acct_1_ec".
                String safeScope = Pattern.compile("[^a-zA-Z0-9_-]").matcher(scope).replaceAll("_");
                // Anything other than an explicit false, including a missing argument, selects
                // "testnet".
                String network = !ObjectUtils.areEqual(call.argument("isTestnet"), Boolean.FALSE) ? "testnet" : "prod";
                Boolean deleteAfterRaw = call.argument("deleteAfter");
                boolean deleteAfter = deleteAfterRaw != null && deleteAfterRaw;
                String alias = "cide_" + network + "_probe_" + safeScope + "_ec";
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    // The probe key is created only when absent. It is a sign/verify EC key with
                    // SHA-256 digests and no user-auth binding, so creation works without a lock
                    // screen.
                    if (!ks.containsAlias(alias)) {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                .setDigests(KeyProperties.DIGEST_SHA256).build();
                        generator.initialize(spec);
                        generator.generateKeyPair();
                    }
                    KeyStore.Entry rawEntry = ks.getEntry(alias, null);
                    KeyStore.PrivateKeyEntry entry = rawEntry instanceof KeyStore.PrivateKeyEntry
                            ? (KeyStore.PrivateKeyEntry) rawEntry : null;
                    PrivateKey privateKey = entry != null ? entry.getPrivateKey() : null;
                    // Uses the same getEncoded test as the hardware key branch. With no private
                    // key at all, the expression compares null with null and also yields true.
                    boolean nonExportable = (privateKey != null ? privateKey.getEncoded() : null) == null;
                    String securityLevel = "UNKNOWN";
                    boolean insideSecureHardware;
                    if (privateKey != null) {
                        KeyInfo keyInfo = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore")
                                .getKeySpec(privateKey, KeyInfo.class);
                        String levelName = "SOFTWARE";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int level = keyInfo.getSecurityLevel();
                            if (level != KeyProperties.SECURITY_LEVEL_SOFTWARE) {
                                if (level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) {
                                    levelName = "TEE";
                                } else if (level == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                                    levelName = "STRONGBOX";
                                } else {
                                    levelName = "UNKNOWN_SECURITY_LEVEL";
                                }
                            }
                            insideSecureHardware = keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX
                                    || keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
                        } else {
                            insideSecureHardware = keyInfo.isInsideSecureHardware();
                            if (insideSecureHardware) {
                                levelName = "TEE";
                            }
                        }
                        securityLevel = levelName;
                    } else {
                        insideSecureHardware = false;
                    }
                    // Key details are read before deletion, so a probe with deleteAfter still
                    // reports the level of the key it just removed.
                    if (deleteAfter && ks.containsAlias(alias)) {
                        ks.deleteEntry(alias);
                    }
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair(Boolean.TRUE, "nativeReached"),
                            PairFactory.pair(alias, "alias"),
                            PairFactory.pair(nonExportable, "nonExportable"),
                            PairFactory.pair(securityLevel, "securityLevel"),
                            PairFactory.pair(insideSecureHardware, "insideSecureHardware"),
                            PairFactory.pair(Build.VERSION.SDK_INT, "sdkInt")));
                } catch (Exception exception) {
                    // The failure reply still sets nativeReached true, which tells the caller the
                    // native side answered even though the keystore step failed.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair(Boolean.TRUE, "nativeReached"),
                            PairFactory.pair("KEYSTORE_PROBE_FAILED", "errorCode"),
                            PairFactory.pair("UNAVAILABLE", "securityLevel"),
                            PairFactory.pair(Boolean.FALSE, "insideSecureHardware")));
                }
                break;
            }
            case "executeAndroidKeystoreMtlsRequest": {
                String urlRaw = call.argument("url");
                // Each text argument is passed through StringUtils.trim after a null default. The
                // method is upper-cased in the root locale, so "post" becomes "POST" whatever the
                // device language.
                String url = StringUtils.trim(urlRaw != null ? urlRaw : "").toString();
                String methodRaw = call.argument("method");
                String httpMethod = StringUtils.trim(methodRaw != null ? methodRaw : "GET").toString()
                        .toUpperCase(Locale.ROOT);
                String body = call.argument("body");
                String aliasRaw = call.argument("alias");
                String alias = StringUtils.trim(aliasRaw != null ? aliasRaw : "cide_mtls_device_key").toString();
                String caCertRaw = call.argument("caCertPem");
                String trustedCaCertPem = StringUtils.trim(caCertRaw != null ? caCertRaw : "").toString();
                String clientCertRaw = call.argument("clientCertPem");
                String clientCertPem = StringUtils.trim(clientCertRaw != null ? clientCertRaw : "").toString();
                List<String> revokedFingerprints = call.argument("revokedFingerprints");
                Iterable<String> revokedFingerprintsSafe;
                if (revokedFingerprints == null) {
                    revokedFingerprintsSafe = (Iterable) EmptyLists.EMPTY;
                } else {
                    revokedFingerprintsSafe = revokedFingerprints;
                }
                // Each revoked fingerprint is trimmed and lower-cased in the root locale before it
                // goes into the set. " AB:CD " and "ab:cd" therefore end up as the same entry.
                ArrayList<String> normalized = new ArrayList<>(CollectionUtils.sizeOrDefault(revokedFingerprintsSafe));
                for (String fp : revokedFingerprintsSafe) {
                    normalized.add(StringUtils.trim(fp).toString().toLowerCase(Locale.ROOT));
                }
                Set<String> revokedFpSet = SetUtils.toSet(normalized);

                // Remote requests are only allowed over HTTPS.
                if (!StringUtils.startsWith(url, "https://")) {
                    // The refusal reports statusCode 0 so callers can tell it apart from any real
                    // HTTP status.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair(0, "statusCode"),
                            PairFactory.pair("HTTP_FALLBACK_FORBIDDEN", "code")));
                    break;
                }
                // The request runs on a new thread per call, and MtlsRequestTask is responsible
                // for answering the Result. Nothing here replies once the thread starts.
                new Thread(new MtlsRequestTask(activity, trustedCaCertPem, alias, clientCertPem, url, httpMethod,
                        body, result, revokedFpSet)).start();
                break;
            }
            case "getPasskeyPlatformCapability": {
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                // Support is judged from the API level alone, 28 or higher. No provider is probed.
                boolean credentialManagerSupported = sdkInt >= Build.VERSION_CODES.P;
                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                        PairFactory.pair("ANDROID_CREDENTIAL_MANAGER", "platformApi"),
                        PairFactory.pair(credentialManagerSupported, "credentialManagerSupported"),
                        PairFactory.pair(km.isDeviceSecure(), "deviceLockConfigured"),
                        PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey"),
                        PairFactory.pair(Boolean.FALSE, "smsUsed"),
                        PairFactory.pair(sdkInt, "sdkInt")));
                break;
            }
            case "mintNativeCallerV2Token": {
                String principalRaw = call.argument("callerPrincipal");
                String callerPrincipal = StringUtils.trim(principalRaw == null ? "" : principalRaw).toString();
                String payloadRaw = call.argument("canonicalV2Payload");
                String canonicalPayload = StringUtils.trim(payloadRaw == null ? "" : payloadRaw).toString();
                // A blank principal is denied with the same code as a refused principal, so
                // callers cannot tell the two apart.
                if (callerPrincipal.length() != 0) {
                    String principalLower = callerPrincipal.toLowerCase(Locale.ROOT);
                    // The principal is lower-cased and any occurrence of "ai" denies issuance:
                    // "assistant_ai" is refused and "wallet_ui" passes. The payload must also
                    // begin with the V2 prefix.
                    if (!StringUtils.contains(principalLower, "ai")
                            && StringUtils.startsWith(canonicalPayload, "CIDE-NATIVE-CALLER-V2|")) {
                        // The token is the HMAC of the trimmed payload.
                        // validateNativeSignRequestV2 recomputes it the same way, so the payload
                        // must be sent there unchanged.
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair("CIDE-NATIVE-CALLER-V2", "tokenVersion"),
                                PairFactory.pair(activity.hmacSha256Hex(canonicalPayload), "tokenHex")));
                    } else {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_TOKEN_ISSUANCE_DENIED", "code")));
                    }
                } else {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_V2_TOKEN_ISSUANCE_DENIED", "code")));
                }
                break;
            }
            case "createPasskeyCredential": {
                String rpIdRaw = call.argument("rpId");
                String rpId = StringUtils.trim(rpIdRaw == null ? "" : rpIdRaw).toString();
                String challengeRaw = call.argument("challengeB64");
                String challengeB64 = StringUtils.trim(challengeRaw == null ? "" : challengeRaw).toString();
                String userIdRaw = call.argument("userId");
                String userId = StringUtils.trim(userIdRaw == null ? "" : userIdRaw).toString();
                String userNameRaw = call.argument("userName");
                String userName = StringUtils.trim(userNameRaw == null ? "" : userNameRaw).toString();
                String requestJsonRaw = call.argument("requestJson");
                String requestJson = StringUtils.trim(requestJsonRaw == null ? "" : requestJsonRaw).toString();
                if (rpId.length() == 0 || challengeB64.length() == 0 || userId.length() == 0
                        || userName.length() == 0 || requestJson.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_PASSKEY_REGISTRATION_REQUEST", "code"),
                            PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("ANDROID_CREDENTIAL_MANAGER_REQUIRES_API_28", "code"),
                            PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                } else {
                    try {
                        // Resolved reflectively so the app works without the credentials library.
                        Class<?> managerClass = Class.forName("androidx.credentials.CredentialManager");
                        Class<?> requestClass = Class.forName("androidx.credentials.CreatePublicKeyCredentialRequest");
                        Object manager = managerClass.getMethod("create", Context.class).invoke(null, activity);
                        Object request = requestClass.getConstructor(String.class).newInstance(requestJson);
                        // Even when both classes load and both objects are built, the reply has ok
                        // false with the user-presence code. nativeApiBound only tells whether the
                        // manager and the request were created.
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("CREDENTIAL_MANAGER_DISPATCH_REQUIRES_PHYSICAL_DEVICE_USER_PRESENCE",
                                        "code"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER", "platformApi"),
                                PairFactory.pair(manager != null && request != null, "nativeApiBound"),
                                PairFactory.pair(rpId, "rpId"),
                                PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                    } catch (Throwable t) {
                        // Any reflection failure, such as a missing class, constructor or create
                        // method, answers this fail-closed code.
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER_PROVIDER_UNAVAILABLE_FAIL_CLOSED", "code"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER", "platformApi"),
                                PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                    }
                }
                break;
            }
            case "validateNativeSignRequestV2": {
                String principalRaw = call.argument("callerPrincipal");
                String callerPrincipal = StringUtils.trim(principalRaw == null ? "" : principalRaw).toString();
                String tokenVersionRaw = call.argument("tokenVersion");
                String tokenVersion = StringUtils.trim(tokenVersionRaw == null ? "" : tokenVersionRaw).toString();
                String tokenHexRaw = call.argument("tokenHex");
                String tokenHexTrimmed = StringUtils.trim(tokenHexRaw == null ? "" : tokenHexRaw).toString();
                Locale locale = Locale.ROOT;
                String tokenHex = tokenHexTrimmed.toLowerCase(locale);
                String payloadRaw = call.argument("canonicalV2Payload");
                String canonicalPayload = StringUtils.trim(payloadRaw == null ? "" : payloadRaw).toString();
                String approvalIdRaw = call.argument("approvalId");
                String approvalId = StringUtils.trim(approvalIdRaw == null ? "" : approvalIdRaw).toString();
                String keyPurposeRaw = call.argument("keyPurpose");
                String keyPurpose = StringUtils.trim(keyPurposeRaw == null ? "" : keyPurposeRaw).toString();
                Number expiresRaw = call.argument("expiresAtMs");
                // A missing expiry defaults to 0. The current time is always later than that, so
                // such requests fail as expired.
                long expiresAtMs = expiresRaw != null ? expiresRaw.longValue() : 0L;
                // The expected token is computed up front over the trimmed payload, even for
                // requests that an earlier check will reject.
                String expectedToken = activity.hmacSha256Hex(canonicalPayload);
                // Constant-time comparison of the expected and presented token.
                boolean tokenMatches = tokenHex.length() == 64 && MessageDigest.isEqual(
                        expectedToken.getBytes(TextEncodings.UTF_8), tokenHex.getBytes(TextEncodings.UTF_8));
                // The checks run in a fixed order: version and prefix, AI principal, key purpose,
                // expiry, HMAC, then replay. The first one that fails decides the code.
                if (ObjectUtils.areEqual(tokenVersion, "CIDE-NATIVE-CALLER-V2")
                        && StringUtils.startsWith(canonicalPayload, "CIDE-NATIVE-CALLER-V2|")) {
                    String principalLower = callerPrincipal.toLowerCase(locale);
                    if (StringUtils.contains(principalLower, "ai")) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_AI_FINANCIAL_ACCESS_FORBIDDEN", "code")));
                    } else if (!ObjectUtils.areEqual(keyPurpose, "TX_SIGN_TESTNET")) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_KEY_PURPOSE_REJECTED", "code")));
                    } else if (System.currentTimeMillis() > expiresAtMs) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_TOKEN_EXPIRED_REJECTED", "code")));
                    } else if (!tokenMatches) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_HMAC_MISMATCH_REJECTED", "code")));
                    } else if (approvalId.length() == 0 || !activity.usedApprovalIds.add(approvalId)) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_V2_APPROVAL_REPLAY_REJECTED", "code")));
                    } else {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair("NATIVE_V2_14FIELD_TOKEN_VERIFIED", "code"),
                                PairFactory.pair(Boolean.FALSE, "hardwareBackedEd25519")));
                    }
                } else {
                    // A wrong tokenVersion or a payload without the V2 prefix lands here, before
                    // the principal, purpose, expiry or HMAC is examined.
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("V1_TOKEN_CANNOT_BYPASS_V2_NATIVE_SIGNER_REJECTED", "code")));
                }
                break;
            }
            case "revokeMtlsDeviceKey": {
                String aliasRaw = call.argument("alias");
                // A null or blank alias falls back to the same default as signMtlsChallenge, so
                // revoking without an alias removes the key that signing uses by default.
                String alias = aliasRaw != null ? StringUtils.trim(aliasRaw).toString() : null;
                if (alias == null) {
                    alias = "";
                }
                if (alias.length() == 0) {
                    alias = "cide_ag4_mtls_device_ec_p256_v1";
                }
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    // revoked reports whether the alias existed before deletion. Revoking an
                    // absent alias still answers ok true with revoked false.
                    boolean containsAlias = ks.containsAlias(alias);
                    if (containsAlias) {
                        ks.deleteEntry(alias);
                    }
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair(alias, "alias"), PairFactory.pair(containsAlias, "revoked")));
                } catch (Throwable t) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("ANDROID_KEYSTORE_REVOKE_ERROR", "code")));
                }
                break;
            }
            case "setSensitiveClipboard": {
                String textRaw = call.argument("text");
                // A null text puts an empty plain-text clip on the clipboard rather than leaving
                // it unchanged.
                String text = textRaw == null ? "" : textRaw;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("cide_sensitive", text);
                int sdkInt = Build.VERSION.SDK_INT;
                // The sensitive extra is set only on API 33 and above. Older versions get the clip
                // without it, and the reply reports that through sensitiveFlagApplied.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    // Marks the clip as sensitive so the system hides its preview.
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    clip.getDescription().setExtras(extras);
                }
                clipboard.setPrimaryClip(clip);
                // The reply holds only the one flag entry, with no ok key.
                result.success(Collections.singletonMap("sensitiveFlagApplied",
                        sdkInt >= Build.VERSION_CODES.TIRAMISU));
                break;
            }
            case "validateNativeSignRequest": {
                String principalRaw = call.argument("callerPrincipal");
                // A missing principal defaults to "wallet_ui". A token minted with that principal
                // therefore validates requests that omit callerPrincipal, while the mint branch
                // itself refuses a blank principal.
                String callerPrincipal = StringUtils.trim(principalRaw == null ? "wallet_ui" : principalRaw).toString();
                String tokenRaw = call.argument("capabilityTokenHex");
                String tokenTrimmed = StringUtils.trim(tokenRaw == null ? "" : tokenRaw).toString();
                Locale locale = Locale.ROOT;
                String capabilityTokenHex = tokenTrimmed.toLowerCase(locale);
                String approvalIdRaw = call.argument("approvalId");
                String approvalId = StringUtils.trim(approvalIdRaw == null ? "" : approvalIdRaw).toString();
                Number expiresRaw = call.argument("approvalExpiresAtMs");
                // A missing expiry defaults to Long.MAX_VALUE, so the expiry check below never
                // fails for such a request.
                long approvalExpiresAtMs = expiresRaw != null ? expiresRaw.longValue() : Long.MAX_VALUE;
                long now = System.currentTimeMillis();
                String accountIdRaw = call.argument("accountId");
                String accountId = StringUtils.trim(accountIdRaw == null ? "" : accountIdRaw).toString();
                String keyPurposeRaw = call.argument("keyPurpose");
                String keyPurpose = StringUtils.trim(keyPurposeRaw == null ? "" : keyPurposeRaw).toString();
                String digestRaw = call.argument("digestHex");
                String digestHex = StringUtils.trim(digestRaw == null ? "" : digestRaw).toString();
                String roleRaw = call.argument("callerRole");
                // The role is lower-cased so the "ai" test below matches regardless of case.
                String callerRole = StringUtils.trim(roleRaw != null ? roleRaw : "").toString().toLowerCase(locale);
                Integer accountEpochRaw = call.argument("accountEpoch");
                int accountEpoch = accountEpochRaw != null ? accountEpochRaw.intValue() : 0;
                Integer deviceEpochRaw = call.argument("deviceEpoch");
                int deviceEpoch = deviceEpochRaw != null ? deviceEpochRaw.intValue() : 0;
                Integer sessionEpochRaw = call.argument("sessionEpoch");
                // Like the other epochs, a missing session epoch becomes 0 and is then rejected by
                // the epoch check.
                int sessionEpoch = sessionEpochRaw != null ? sessionEpochRaw : 0;
                // The digest must be exactly 64 hexadecimal characters of either case, for example
                // a SHA-256 hash written out in hex.
                boolean digestValid = digestHex.length() == 64
                        && Pattern.compile("^[0-9a-fA-F]{64}$").matcher(digestHex).matches();
                // The payload has the same layout as in mintNativeCallerCapabilityToken, for
                // example "CIDE-NATIVE-CALLER-V1|wallet_ui|acct-7|3". Any change to principal,
                // account or session epoch gives a different token.
                String expectedToken = activity.hmacSha256Hex(
                        "CIDE-NATIVE-CALLER-V1|" + callerPrincipal + "|" + accountId + "|" + sessionEpoch);
                // Constant-time comparison of the expected and presented token.
                boolean tokenMatches = capabilityTokenHex.length() == 64 && MessageDigest.isEqual(
                        expectedToken.getBytes(TextEncodings.UTF_8), capabilityTokenHex.getBytes(TextEncodings.UTF_8));
                // Both role and principal are screened for "ai". The checks then go purpose,
                // account and digest, the three epochs, HMAC, expiry and replay, and the first
                // failure picks the code.
                if (StringUtils.contains(callerRole, "ai")
                        || StringUtils.contains(callerPrincipal.toLowerCase(locale), "ai")) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_AI_FINANCIAL_ACCESS_FORBIDDEN", "code")));
                } else if (!ObjectUtils.areEqual(keyPurpose, "TX_SIGN_TESTNET")) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_KEY_PURPOSE_REJECTED", "code")));
                } else if (accountId.length() == 0 || !digestValid) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_INVALID_ACCOUNT_OR_DIGEST_REJECTED", "code")));
                } else if (accountEpoch <= 0 || deviceEpoch <= 0 || sessionEpoch <= 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_INVALID_TRIPLE_EPOCH_REJECTED", "code")));
                } else if (!tokenMatches) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_HMAC_CAPABILITY_TOKEN_REJECTED", "code")));
                } else if (now > approvalExpiresAtMs) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_APPROVAL_EXPIRED_REJECTED", "code")));
                } else if (approvalId.length() == 0 || !activity.usedApprovalIds.add(approvalId)) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_APPROVAL_REPLAY_OR_EMPTY_REJECTED", "code")));
                } else {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair("NATIVE_SIGN_REQUEST_VALIDATED", "code"),
                            PairFactory.pair(accountId, "accountId"), PairFactory.pair(keyPurpose, "keyPurpose"),
                            PairFactory.pair(Boolean.FALSE, "hardwareBackedEd25519")));
                }
                break;
            }
            case "getHardwareKeystoreCapabilities": {
                // Reports StrongBox only on API 28 and above when the feature flag is present. No
                // key is created to confirm it.
                boolean strongBoxSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && activity.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore");
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                boolean keyStoreAvailable;
                // Loading the keystore is the whole availability test. Any exception reports it as
                // unavailable and does not fail the call.
                try {
                    KeyStore.getInstance("AndroidKeyStore").load(null);
                    keyStoreAvailable = true;
                } catch (Exception ignored) {
                    keyStoreAvailable = false;
                }
                result.success(MapFactory.mapOf(PairFactory.pair(keyStoreAvailable, "androidKeyStoreAvailable"),
                        PairFactory.pair(strongBoxSupported, "strongBoxSupported"),
                        PairFactory.pair(km.isDeviceSecure(), "deviceLockConfigured"),
                        PairFactory.pair(Build.VERSION.SDK_INT, "sdkInt")));
                break;
            }
            case "generateKeystoreCsr": {
                String aliasRaw = call.argument("alias");
                String alias = StringUtils.trim(aliasRaw != null ? aliasRaw : "cide_mtls_device_key").toString();
                String accountIdRaw = call.argument("accountId");
                String accountId = StringUtils.trim(accountIdRaw == null ? "" : accountIdRaw).toString();
                String deviceIdRaw = call.argument("deviceId");
                String deviceId = StringUtils.trim(deviceIdRaw == null ? "" : deviceIdRaw).toString();
                String challengeIdRaw = call.argument("challengeId");
                String challengeId = StringUtils.trim(challengeIdRaw == null ? "" : challengeIdRaw).toString();
                String nonceRaw = call.argument("nonceHex");
                String nonceHex = StringUtils.trim(nonceRaw == null ? "" : nonceRaw).toString();

                // All four identifiers are required because each becomes a field of the signed
                // payload.
                if (accountId.length() == 0 || deviceId.length() == 0
                        || challengeId.length() == 0 || nonceHex.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_CSR_PARAMS", "code")));
                    break;
                }

                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    // A missing alias gets a sign-only secp256r1 key with SHA-256 digests. An
                    // existing key under that alias is reused whatever its parameters.
                    if (!ks.containsAlias(alias)) {
                        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
                                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .build();
                        keyGen.initialize(spec);
                        keyGen.generateKeyPair();
                    }

                    // The cast assumes a private-key entry. A null or other entry type throws, and
                    // the catch below reports KEYSTORE_CSR_GENERATION_FAILED with the exception
                    // message.
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
                    PublicKey publicKey = entry.getCertificate().getPublicKey();
                    // getEncoded on the certificate's public key gives the X.509
                    // SubjectPublicKeyInfo DER, which is Base64-encoded on one line.
                    String publicKeyDerB64 = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);

                    // The fields are joined with "|" in a fixed order, for example
                    // "CIDE_MTLS_CSR_V1|acct|dev|ch1|ab12|MFkw…". A verifier must rebuild exactly
                    // this string to check the signature.
                    String payload = "CIDE_MTLS_CSR_V1|" + accountId + "|" + deviceId + "|" + challengeId + "|"
                            + nonceHex + "|" + publicKeyDerB64;

                    Signature sig = Signature.getInstance("SHA256withECDSA");
                    sig.initSign(entry.getPrivateKey());
                    sig.update(payload.getBytes(TextEncodings.UTF_8));
                    // The signature covers the UTF-8 bytes of the payload and is returned in DER
                    // form, Base64-encoded.
                    String signatureB64 = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);

                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair(alias, "alias"),
                            PairFactory.pair(publicKeyDerB64, "publicKeyDerB64"),
                            PairFactory.pair(payload, "csrPayload"),
                            PairFactory.pair(signatureB64, "csrSignatureB64"),
                            PairFactory.pair(entry.getPrivateKey().getEncoded() == null, "nonExportable")));
                } catch (Throwable t) {
                    // Some exceptions have no message, so "error" stands in as the detail.
                    String message = t.getMessage();
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("KEYSTORE_CSR_GENERATION_FAILED", "code"),
                            PairFactory.pair(message == null ? "error" : message, "detail")));
                }
                break;
            }
            case "getPasskeyAssertion": {
                String rpIdRaw = call.argument("rpId");
                String rpId = StringUtils.trim(rpIdRaw == null ? "" : rpIdRaw).toString();
                String challengeRaw = call.argument("challengeB64");
                String challengeB64 = StringUtils.trim(challengeRaw == null ? "" : challengeRaw).toString();
                String requestJsonRaw = call.argument("requestJson");
                String requestJson = StringUtils.trim(requestJsonRaw == null ? "" : requestJsonRaw).toString();
                // Only rpId, the challenge and the request JSON are required here. Registration
                // also requires the user fields.
                if (rpId.length() == 0 || challengeB64.length() == 0 || requestJson.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_PASSKEY_ASSERTION_REQUEST", "code"),
                            PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("ANDROID_CREDENTIAL_MANAGER_REQUIRES_API_28", "code"),
                            PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                } else {
                    try {
                        Class<?> managerClass = Class.forName("androidx.credentials.CredentialManager");
                        Class<?> optionClass = Class.forName("androidx.credentials.GetPublicKeyCredentialOption");
                        Object manager = managerClass.getMethod("create", Context.class).invoke(null, activity);
                        Object option = optionClass.getConstructor(String.class).newInstance(requestJson);
                        // As with registration, a successful reflective bind still answers ok
                        // false with the user-presence code. nativeApiBound shows whether the
                        // manager and the option objects were built.
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("CREDENTIAL_MANAGER_ASSERTION_REQUIRES_PHYSICAL_DEVICE_USER_PRESENCE",
                                        "code"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER", "platformApi"),
                                PairFactory.pair(manager != null && option != null, "nativeApiBound"),
                                PairFactory.pair(rpId, "rpId"),
                                PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                    } catch (Throwable t) {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER_PROVIDER_UNAVAILABLE_FAIL_CLOSED", "code"),
                                PairFactory.pair("ANDROID_CREDENTIAL_MANAGER", "platformApi"),
                                PairFactory.pair(Boolean.FALSE, "devicePinOnlyAcceptedAsPasskey")));
                    }
                }
                break;
            }
            case "setFlagSecure": {
                // Only debuggable builds may switch FLAG_SECURE off.
                boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                Boolean enabledRaw = call.argument("enabled");
                // A missing argument counts as enabled, which keeps FLAG_SECURE on.
                boolean enabled = enabledRaw != null ? enabledRaw : true;
                // In a release build flagSecure is always true. In a debuggable build it follows
                // enabled: enabled false gives flagSecure false there, while in release it gives
                // true and blockedInRelease true.
                boolean flagSecure = !debuggable || enabled;
                // Window flags must be changed on the UI thread, so the change goes through
                // FlagSecureTask. The reply is sent right away and does not wait for it.
                activity.runOnUiThread(new FlagSecureTask(flagSecure, activity));
                result.success(MapFactory.mapOf(PairFactory.pair(flagSecure, "flagSecure"),
                        PairFactory.pair(!debuggable && !enabled, "blockedInRelease")));
                break;
            }
            case "mintNativeCallerCapabilityToken": {
                String principalRaw = call.argument("callerPrincipal");
                String callerPrincipal = StringUtils.trim(principalRaw == null ? "" : principalRaw).toString();
                String accountIdRaw = call.argument("accountId");
                String accountId = StringUtils.trim(accountIdRaw == null ? "" : accountIdRaw).toString();
                Integer sessionEpochRaw = call.argument("sessionEpoch");
                // A missing session epoch becomes 0, which the check below refuses, so a token is
                // only issued for a positive epoch.
                int sessionEpoch = sessionEpochRaw != null ? sessionEpochRaw : 0;
                if (callerPrincipal.length() != 0) {
                    String principalLower = callerPrincipal.toLowerCase(Locale.ROOT);
                    // Issuance needs a principal without "ai", a non-empty account and a positive
                    // session epoch. Any failure gives the same denial code.
                    if (!StringUtils.contains(principalLower, "ai") && accountId.length() != 0 && sessionEpoch > 0) {
                        // The payload matches the one validateNativeSignRequest rebuilds. The
                        // principal here is the trimmed caller value, with no default applied.
                        String tokenHex = activity.hmacSha256Hex(
                                "CIDE-NATIVE-CALLER-V1|" + callerPrincipal + "|" + accountId + "|" + sessionEpoch);
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair(tokenHex, "tokenHex")));
                    } else {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("NATIVE_CAPABILITY_TOKEN_ISSUANCE_DENIED", "code")));
                    }
                } else {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("NATIVE_CAPABILITY_TOKEN_ISSUANCE_DENIED", "code")));
                }
                break;
            }
            case "derivePbkdf2HmacSha256": {
                String password = call.argument("password");
                byte[] salt = call.argument("salt");
                Integer iterationsRaw = call.argument("iterations");
                int iterations = iterationsRaw != null ? iterationsRaw : 0;
                Integer bitsRaw = call.argument("bits");
                int bits = bitsRaw != null ? bitsRaw : 256;
                // Accepted arguments: a non-null password, a non-empty salt, iterations from 10000
                // to 2000000 inclusive, and bits exactly 256. 9999 or 2000001 iterations are
                // rejected.
                if (password != null && salt != null && salt.length != 0 && 10000 <= iterations
                        && iterations < 2000001 && bits == 256) {
                    // The derivation runs on the cached executor and Pbkdf2Task answers the
                    // Result. This branch does not reply for valid arguments.
                    activity.executor.execute(new Pbkdf2Task(password, salt, iterations, bits, activity, result));
                } else {
                    // Invalid arguments come back as a channel error rather than a success map, so
                    // the Dart side receives an exception.
                    result.error("INVALID_KDF_ARGS", "Invalid PBKDF2 arguments", null);
                }
                break;
            }
            case "clearClipboard": {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // clearPrimaryClip exists only from API 28. Older versions overwrite the clipboard
                // with an empty plain-text clip instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    clipboard.clearPrimaryClip();
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                }
                result.success(Collections.singletonMap("cleared", Boolean.TRUE));
                break;
            }
            case "performAndroidKeystoreMtlsHandshake": {
                String hostRaw = call.argument("host");
                String host = hostRaw != null ? StringUtils.trim(hostRaw).toString() : null;
                if (host == null) {
                    host = "";
                }
                Integer portRaw = call.argument("port");
                // A missing port defaults to 443.
                int port = portRaw != null ? portRaw.intValue() : 443;
                String caCertRaw = call.argument("caCertPem");
                String trustedCaCertPem = caCertRaw != null ? StringUtils.trim(caCertRaw).toString() : null;
                if (trustedCaCertPem == null) {
                    trustedCaCertPem = "";
                }
                List<String> revokedFingerprints = call.argument("revokedFingerprints");
                Iterable<String> revokedFingerprintsSafe;
                if (revokedFingerprints == null) {
                    revokedFingerprintsSafe = (Iterable) EmptyLists.EMPTY;
                } else {
                    revokedFingerprintsSafe = revokedFingerprints;
                }
                ArrayList<String> normalized = new ArrayList<>(CollectionUtils.sizeOrDefault(revokedFingerprintsSafe));
                for (String fp : revokedFingerprintsSafe) {
                    normalized.add(StringUtils.trim(fp).toString().toLowerCase(Locale.ROOT));
                }
                Set<String> revokedFpSet = SetUtils.toSet(normalized);
                // Fingerprints are normalised first, but host and CA PEM are checked afterwards.
                // An empty value for either stops the call before any thread starts.
                if (host.length() == 0 || trustedCaCertPem.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_MTLS_PARAMS", "code")));
                    break;
                }
                // The handshake runs on a new thread and MtlsHandshakeTask replies. Nothing is
                // sent from this branch on that path.
                new Thread(new MtlsHandshakeTask(trustedCaCertPem, host, port, activity, revokedFpSet, result)).start();
                break;
            }
            case "ensureMtlsDeviceKey": {
                String aliasRaw = call.argument("alias");
                // Only a null alias takes the default. An alias that is blank after trimming
                // becomes empty and is rejected below, while signMtlsChallenge would fall back to
                // its default instead.
                String alias = StringUtils.trim(aliasRaw == null ? "cide_ag4_mtls_device_key_v1" : aliasRaw).toString();
                // Aliases from 1 to 96 characters are accepted. One of length 97 returns
                // INVALID_MTLS_KEY_ALIAS before the keystore is opened.
                if (alias.length() == 0 || alias.length() > 96) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_MTLS_KEY_ALIAS", "code")));
                    break;
                }
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    if (!ks.containsAlias(alias)) {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                        // The key is EC with key size 256, sign/verify purposes and SHA-256
                        // digests. It is created only when the alias is absent.
                        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                .setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256);
                        generator.initialize(builder.build());
                        generator.generateKeyPair();
                    }
                    KeyStore.Entry rawEntry = ks.getEntry(alias, null);
                    KeyStore.PrivateKeyEntry entry = rawEntry instanceof KeyStore.PrivateKeyEntry
                            ? (KeyStore.PrivateKeyEntry) rawEntry : null;
                    Certificate certificate;
                    PublicKey publicKey;
                    byte[] encoded;
                    // Each link, entry, certificate and public key is checked for null in turn.
                    // Any missing link leaves encoded null and leads to
                    // ANDROID_KEYSTORE_ENTRY_UNAVAILABLE.
                    if (entry != null && (certificate = entry.getCertificate()) != null
                            && (publicKey = certificate.getPublicKey()) != null) {
                        encoded = publicKey.getEncoded();
                    } else {
                        encoded = null;
                    }
                    if (entry != null && encoded != null) {
                        boolean hardwareBacked;
                        // A KeyInfo failure only sets hardwareBacked to false. The key is still
                        // returned with ok true.
                        try {
                            KeyInfo keyInfo = KeyFactory.getInstance(entry.getPrivateKey().getAlgorithm(),
                                    "AndroidKeyStore").getKeySpec(entry.getPrivateKey(), KeyInfo.class);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                hardwareBacked = keyInfo.isInsideSecureHardware();
                            } else {
                                hardwareBacked = keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                                        || keyInfo.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX;
                            }
                        } catch (Throwable t) {
                            hardwareBacked = false;
                        }
                        String publicKeySpkiB64 = Base64.encodeToString(encoded, Base64.NO_WRAP);
                        // The fingerprint is SHA-256 over the same SPKI DER bytes sent as
                        // publicKeySpkiB64, so a server can recompute it from that field.
                        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded);
                        String fingerprintHex = HexEncoder.encode(fingerprint, new HexFormatter(3));
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair(alias, "alias"),
                                PairFactory.pair("ANDROID_KEYSTORE", "platformStore"),
                                PairFactory.pair("ECDSA_P256", "algorithm"),
                                PairFactory.pair(publicKeySpkiB64, "publicKeySpkiB64"),
                                PairFactory.pair(fingerprintHex, "publicKeyFingerprintSha256"),
                                PairFactory.pair(hardwareBacked, "hardwareBacked"),
                                PairFactory.pair(Boolean.FALSE, "privateKeyExportable")));
                    } else {
                        result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("ANDROID_KEYSTORE_ENTRY_UNAVAILABLE", "code")));
                    }
                } catch (Throwable t) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("ANDROID_KEYSTORE_MTLS_KEY_ERROR", "code"),
                            PairFactory.pair(t.getClass().getSimpleName(), "detail")));
                }
                break;
            }
            case "getAppIntegrityDigest": {
                boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                // Returns "unavailable" when no signer can be read. The reply still succeeds.
                String signingCert = activity.signingCertSha256();
                String installerPackageName = "unknown";
                try {
                    String installingPackageName;
                    // API 30 and above use the install-source API. Older versions use
                    // getInstallerPackageName.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        installingPackageName = activity.getPackageManager()
                                .getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
                    } else {
                        installingPackageName = activity.getPackageManager()
                                .getInstallerPackageName(activity.getPackageName());
                    }
                    // A null installer, as with a sideloaded APK, or any lookup exception leaves
                    // the value "unknown".
                    if (installingPackageName != null) {
                        installerPackageName = installingPackageName;
                    }
                } catch (Exception ignored) {
                }
                result.success(MapFactory.mapOf(PairFactory.pair(activity.getPackageName(), "packageName"),
                        PairFactory.pair(signingCert, "signingCertSha256"), PairFactory.pair(debuggable, "isDebuggable"),
                        PairFactory.pair(installerPackageName, "installerPackageName")));
                break;
            }
            case "storeEnrolledCertificateChain": {
                String aliasRaw = call.argument("alias");
                String alias = StringUtils.trim(aliasRaw != null ? aliasRaw : "cide_mtls_device_key").toString();
                String clientCertRaw = call.argument("clientCertPem");
                String clientCertPem = StringUtils.trim(clientCertRaw == null ? "" : clientCertRaw).toString();
                String caCertRaw = call.argument("caCertPem");
                String caCertPem = StringUtils.trim(caCertRaw == null ? "" : caCertRaw).toString();
                String accountIdRaw = call.argument("accountId");
                String accountId = StringUtils.trim(accountIdRaw == null ? "" : accountIdRaw).toString();
                String deviceIdRaw = call.argument("deviceId");
                String deviceId = StringUtils.trim(deviceIdRaw == null ? "" : deviceIdRaw).toString();

                // Both PEM strings are required. The account and device ids may be empty and are
                // stored as empty strings.
                if (clientCertPem.length() == 0 || caCertPem.length() == 0) {
                    result.success(MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair("INVALID_CERT_CHAIN", "code")));
                    break;
                }

                // Values are stored under keys built from the alias, for example
                // "cide_mtls_device_key_client_pem". apply() writes asynchronously and replaces
                // any earlier chain for the same alias.
                activity.getSharedPreferences("cide_mtls_enrolled_certs", Context.MODE_PRIVATE).edit()
                        .putString(alias + "_client_pem", clientCertPem)
                        .putString(alias + "_ca_pem", caCertPem)
                        .putString(alias + "_account_id", accountId)
                        .putString(alias + "_device_id", deviceId)
                        .apply();

                result.success(MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"), PairFactory.pair(alias, "alias"),
                        PairFactory.pair(Boolean.FALSE, "privateKeyExportable")));
                break;
            }
            case "getDeviceThreatPosture": {
                boolean isDebuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                // A debugger counts as present when connected or when the process is waiting for
                // one to attach.
                boolean debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
                String tags = Build.TAGS;
                // A build whose TAGS contain "test-keys" is flagged. A null TAGS counts as not
                // detected.
                boolean testKeysDetected = tags != null && StringUtils.contains(tags, "test-keys");
                List<String> suPaths = ListUtils.listOf(new String[]{"/system/xbin/su", "/system/bin/su", "/sbin/su",
                        "/data/local/su"});
                boolean suBinaryDetected = false;
                // The scan stops at the first listed path that exists. Only the existence of these
                // fixed locations is checked.
                for (String path : suPaths) {
                    if (new File(path).exists()) {
                        suBinaryDetected = true;
                        break;
                    }
                }
                // The tapjacking flag is read back from the decor view, where onCreate set it, so
                // it reflects the live window state.
                result.success(MapFactory.mapOf(PairFactory.pair(isDebuggable, "isDebuggable"),
                        PairFactory.pair(debuggerAttached, "debuggerAttached"),
                        PairFactory.pair(testKeysDetected, "testKeysDetected"),
                        PairFactory.pair(suBinaryDetected, "suBinaryDetected"),
                        PairFactory.pair(activity.getWindow().getDecorView().getFilterTouchesWhenObscured(),
                                "tapjackingFilterEnabled"),
                        PairFactory.pair(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S, "hideOverlayWindowsSupported"),
                        PairFactory.pair(Boolean.TRUE, "rootDetectionIsBestEffortNotAbsolute")));
                break;
            }
            default:
                // Names that match no case go to notImplemented, so the Dart side gets a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    /**
     * Converts a DER-encoded ECDSA signature to raw r || s (64 bytes) hex, or null if malformed.
     */
    public static final String extractDerSignatureHex(byte[] sig) throws IOException {
        // The signature must be at least 8 bytes long and start with the SEQUENCE tag 0x30.
        // Otherwise null tells signAfterAuth to reply INVALID_DER_SIGNATURE.
        if (sig.length < 8 || sig[0] != 0x30) return null;
        int i = 2;
        // A set high bit in the length byte marks a long form, whose low bits give how many length
        // bytes follow. 0x81 puts r's tag at index 3.
        if ((sig[1] & 0x80) != 0) i = 2 + (sig[1] & 0x7f);
        int rStart = i + 2;
        // Unlike the inline parser, this checks that rStart lies inside the array before reading
        // r's tag.
        if (rStart >= sig.length || sig[i] != 0x02) return null;
        int rLen = sig[i + 1] & 0xff;
        int sTagPos = rStart + rLen;
        int sStart = sTagPos + 2;
        if (sStart >= sig.length || sig[sTagPos] != 0x02) return null;
        int sLen = sig[sTagPos + 1] & 0xff;

        byte[] raw = new byte[64];
        copyDerComponent(rStart, rLen, 0, sig, raw);
        copyDerComponent(sStart, sLen, 32, sig, raw);
        // The output has the same 64-byte r‖s layout as signHardwareDeviceChallenge, so both
        // signing paths return signatures in one format.
        return HexEncoder.encode(raw, new HexFormatter(4));
    }

    /**
     * Copies a DER integer into a 32-byte slot, dropping leading zero padding.
     */
    public static final void copyDerComponent(int start, int length, int destOffset,
                                              byte[] src, byte[] dst) {
        // Leading zero bytes are dropped only while the integer is longer than 32 bytes. A 33-byte
        // r that starts with 00 loses that byte and is copied whole.
        int len = length;
        int pos = start;
        while (len > 32 && pos < start + length && src[pos] == 0) {
            pos++;
            len--;
        }
        int takeLen = (len > 32) ? 32 : len;
        // The last takeLen bytes go to the right end of the 32-byte slot. A 31-byte s at
        // destOffset 32 lands at 33..63, leaving byte 32 zero.
        System.arraycopy(src, pos + len - takeLen, dst, 32 - takeLen + destOffset, takeLen);
    }

    /**
     * Shows the device credential prompt; the signature is produced in
     * {@link #onActivityResult} through {@link #pendingAuthCallback}.
     */
    public static final void authenticateDeviceCredential(
            MainActivity activity, MethodChannel.Result result,
            String title, String subtitle,
            String message, PrivateKey privateKey,
            AtomicBoolean replied) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen no credential prompt can be shown, so the reply goes out at
        // once through replyOnce.
        if (!km.isDeviceSecure()) {
            replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "DEVICE_LOCK_NOT_CONFIGURED")));
            return;
        }
        // The intent can be null even after the lock check. That case gets its own errorCode
        // instead of reaching startActivityForResult.
        Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
        if (intent == null) {
            replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "DEVICE_CREDENTIAL_PROMPT_UNAVAILABLE")));
            return;
        }
        // A callback still waiting on an earlier prompt is answered as cancelled before it is
        // replaced, so that Dart call does not hang. The new callback is stored before the prompt
        // starts so that onActivityResult can find it under request code 41003.
        if (activity.pendingAuthCallback != null) activity.pendingAuthCallback.invoke(false);
        activity.pendingAuthCallback = new AuthCallback(result, message, privateKey, replied);
        activity.startActivityForResult(intent, 41003);
    }

    public static final void replyOnce(AtomicBoolean replied, MethodChannel.Result result, Map map) {
        // compareAndSet lets only the first of several racing replies through. The Flutter Result
        // may be answered just once, and later attempts are dropped silently.
        if (replied.compareAndSet(false, true)) result.success(map);
    }

    /**
     * Signs the message with the auth-bound key after the user has confirmed the device credential.
     */
    public static final void signAfterAuth(String message, PrivateKey privateKey,
            AtomicBoolean replied, MethodChannel.Result result, Signature signature) {
        try {
            // A caller may pass a Signature that is already initialised. Otherwise one is created
            // and initialised here, which for an auth-bound key only works while the recent
            // authentication is still valid.
            if (signature == null) {
                signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(privateKey);
            }
            signature.update(message.getBytes(TextEncodings.UTF_8));
            // The DER output is turned into raw r‖s hex. A null result means the DER did not match
            // the expected layout.
            String signatureHex = extractDerSignatureHex(signature.sign());

            if (signatureHex == null) {
                replyOnce(replied, result, MapFactory.mapOf(
                        new KeyValuePair("ok", Boolean.FALSE),
                        new KeyValuePair("errorCode", "INVALID_DER_SIGNATURE")));
                return;
            }

            replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.TRUE),
                    new KeyValuePair("algorithm", "ECDSA_P256_ANDROID_KEYSTORE"),
                    new KeyValuePair("signatureHex", signatureHex),
                    new KeyValuePair("osUserAuthBound", Boolean.TRUE)));
        } catch (Exception exception) {
            // Failures such as a lapsed authentication window or a key invalidated after the
            // prompt end here with one errorCode.
            replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "HARDWARE_DEVICE_SIGN_AFTER_AUTH_FAILED")));
        }
    }

    /**
     * Builds the P-256 signing key spec, optionally bound to user authentication and StrongBox.
     */
    public static final KeyGenParameterSpec buildKeyGenSpec(
            String alias, boolean requireUserAuth, boolean strongBox) {
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256);
        if (requireUserAuth) {
            // With user authentication required, the key cannot be used until the device lock or a
            // biometric has been confirmed.
            builder.setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 (R) onward the authentication parameters come from
                // AuthParamsSupport.applyAuthParams.
                AuthParamsSupport.applyAuthParams(builder);
            } else {
                // Before R the key stays usable for 1 second after authentication, so signing has
                // to follow the prompt closely.
                builder.setUserAuthenticationValidityDurationSeconds(1);
            }
            // With this set to false, enrolling a new biometric does not invalidate an existing
            // key.
            builder.setInvalidatedByBiometricEnrollment(false);
        }

        // StrongBox is applied only when requested and on API 28 (P) or above. A key the hardware
        // rejects makes generateKeyPair throw, and the caller then retries without StrongBox.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StrongBoxSupport.applyStrongBox(builder);
        }
        return builder.build();
    }

    public static final void copyDerComponentSecond(int start, int length, int destOffset,
                                                    byte[] src, byte[] dst) {
        int len = length;
        int pos = start;
        // Same result as copyDerComponent: leading zeros are skipped while the integer is longer
        // than 32 bytes, and the last 32 or fewer bytes are right-aligned in the slot.
        while (len > 32 && pos < start + length) {
            if (src[pos] != 0) break;
            pos++;
            len--;
        }
        int takeLen = (len > 32) ? 32 : len;
        System.arraycopy(src, pos + len - takeLen, dst, 32 - takeLen + destOffset, takeLen);
    }

    /**
     * Left-pads or truncates a coordinate to exactly 32 bytes.
     */
    public static final byte[] toFixed32Bytes(BigInteger value) {
        // toByteArray gives the minimal two's-complement form. A coordinate with its top bit set
        // comes out as 33 bytes with a leading zero, and a small one comes out under 32.
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        // A 32-byte value is returned as the array itself, with no copy into out.
        if (raw.length == 32) return raw;
        if (raw.length > 32) {
            // For 33 bytes the last 32 are kept, which drops the leading sign byte.
            System.arraycopy(raw, raw.length - 32, out, 0, 32);
        } else {
            // Shorter values are right-aligned with zeros in front. A 31-byte coordinate starts at
            // index 1.
            System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        }
        return out;
    }

    /**
     * Drops intent data that does not match one of the accepted deep-link forms.
     */
    public static void sanitizeDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        Locale locale = Locale.ROOT;
        // Scheme, host, path and the full URI are compared lower-cased in the root locale, so an
        // upper-case scheme such as "CIDEWALLET" is still accepted.
        String uri = data.toString().toLowerCase(locale);
        String scheme = data.getScheme() != null ? data.getScheme().toLowerCase(locale) : "";
        String host = data.getHost() != null ? data.getHost().toLowerCase(locale) : "";
        String path = data.getPath() != null ? data.getPath().toLowerCase(locale) : "";
        // Accepted: the two app schemes with host exchange or tx; https on the one fixed host with
        // a path starting /wallet or /connect; wc links containing "@2?" and "symkey="; and the
        // app scheme with host wc carrying a wc: uri parameter, plain or percent-encoded.
        boolean walletLink = (scheme.equals("cidewallet") || scheme.equals("cide-qr"))
                && (host.equals("exchange") || host.equals("tx"));
        boolean webLink = scheme.equals("https") && host.equals("wallet-links.example")
                && (path.startsWith("/wallet") || path.startsWith("/connect"));
        boolean walletConnectLink = scheme.equals("wc") && StringUtils.contains(uri, "@2?")
                && StringUtils.contains(uri, "symkey=");
        boolean wrappedWalletConnectLink = scheme.equals("cidewallet") && host.equals("wc")
                && (StringUtils.contains(uri, "uri=wc:") || StringUtils.contains(uri, "uri=wc%3a"));
        if (!walletLink && !webLink && !walletConnectLink && !wrappedWalletConnectLink) {
            // Only the data URI is cleared. Action and extras stay, so a rejected link such as app
            // scheme with host settings still reaches the activity but without its data.
            intent.setData(null);
        }
    }

    /**
     * Overwrites a file (up to 16 MiB) with zeros and deletes it.
     */
    public static void secureDelete(File file) {
        // A null or missing file needs no work.
        if (file == null || !file.exists()) return;
        try {
            long length = file.length();
            // Only files from 1 byte to 16 MiB (16 × 1024 × 1024 = 16777216) are overwritten.
            // Larger or empty files are deleted without zeroing.
            if (length > 0L && length <= 16777216L) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(0L);
                    byte[] zeros = new byte[4096];
                    while (length > 0L) {
                        // Zeros go out in 4096-byte chunks with a shorter last chunk. A 10000-byte
                        // file takes 4096, 4096 and 1808.
                        int chunk = (int) Math.min(length, 4096L);
                        raf.write(zeros, 0, chunk);
                        length -= chunk;
                    }
                    // sync asks the file system to commit the zeros to storage before the file is
                    // removed.
                    raf.getFD().sync();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // The delete sits in finally, so it is attempted even when opening or writing the
                // file failed.
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    public static final void replyOnceAndReset(AtomicBoolean replied, MainActivity activity,
            MethodChannel.Result result, Map map) {
        // Only the first reply runs ActivityTask(19) on the UI thread and then answers. Later
        // calls do neither.
        if (replied.compareAndSet(false, true)) {
            activity.runOnUiThread(new ActivityTask(19, activity));
            result.success(map);
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each channel gets its own ChannelHandler on the same activity, told apart by the integer
        // argument. Calls on the security channel are dispatched from there.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cide.wallet/v21_security")
                .setMethodCallHandler(new ChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.cidenetwork.cidex/notifications")
                .setMethodCallHandler(new ChannelHandler(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cide.wallet/android_voice")
                .setMethodCallHandler(new ChannelHandler(this, 2));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event != null) {
            // A touch flagged as passing through an obscuring window is consumed. Returning true
            // stops it before any view sees it.
            boolean obscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
            // The partial-obscure flag exists only from API 29, so older versions check full
            // obscuring alone.
            boolean partiallyObscured = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
            // Swallow touches delivered through an overlapping window (tapjacking).
            if (obscured || partiallyObscured) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public final String hmacSha256Hex(String data) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException {
        // A new Mac is created per call, so concurrent mint and validate calls never share one Mac
        // instance.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        // The payload is hashed as UTF-8 under the per-instance key. The 32-byte result is
        // hex-encoded and compared against 64-character tokens by the callers.
        byte[] hash = mac.doFinal(data.getBytes(TextEncodings.UTF_8));
        return HexEncoder.encode(hash, new HexFormatter(8));
    }

    /**
     * SHA-256 of the first APK signing certificate, or "unavailable".
     */
    public final String signingCertSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // API 28 and above read the current APK content signers from SigningInfo. Older
            // versions use the GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                android.content.pm.Signature[] signers = signingInfo != null
                        ? signingInfo.getApkContentsSigners() : null;
                if (signers != null && signers.length != 0) {
                    // Only the first signer is hashed, so an APK with several signers is
                    // identified by the first one listed.
                    byte[] hash = digest.digest(signers[0].toByteArray());
                    return HexEncoder.encode(hash, new HexFormatter(6));
                }
            } else {
                android.content.pm.Signature[] signatures = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                if (signatures != null && signatures.length != 0) {
                    byte[] hash = digest.digest(signatures[0].toByteArray());
                    return HexEncoder.encode(hash, new HexFormatter(7));
                }
            }
        } catch (Exception ignored) {
        }
        // Returned for any exception or when no signer is present.
        return "unavailable";
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 41003) {
            // The callback is taken and the field cleared before invoking it, so a repeated result
            // for the same request cannot sign twice.
            AuthCallback callback = this.pendingAuthCallback;
            this.pendingAuthCallback = null;
            if (callback != null) {
                // Any result code other than RESULT_OK, including a cancelled prompt, is passed on
                // as false.
                callback.invoke(resultCode == RESULT_OK);
            }
            return;
        }
        // Other request codes go to the superclass, which routes results to the Flutter side.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debuggable builds launched with an ag1_tab extra run without FLAG_SECURE.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Intent launchIntent = getIntent();
        String ag1Tab = launchIntent != null ? launchIntent.getStringExtra("ag1_tab") : null;
        // FLAG_SECURE is cleared only for a debuggable build launched with a non-blank ag1_tab
        // extra. Every other launch adds it.
        if (debuggable && ag1Tab != null && !StringUtils.isBlank(ag1Tab)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Drop touches that pass through an obscuring window.
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);

        // The extra window setting applies from Android 12 (S). A SecurityException there is
        // ignored so startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                WindowSecureSupport.applySecureWindow(getWindow());
            } catch (SecurityException ignored) {
            }
        }

        // The launch intent is filtered before anything else reads its data, and voice files left
        // from an earlier run are removed.
        sanitizeDeepLinkIntent(getIntent());
        cleanupVoiceCacheFiles();
    }

    @Override
    public final void onDestroy() {
        // Recording stops first and sets the cancel flag. ActivityTask(19) is then queued on the
        // UI thread, and playback is stopped, which deletes the playback file.
        stopVoiceRecording();
        runOnUiThread(new ActivityTask(19, this));
        stopVoicePlayback();
        try {
            executor.shutdown();
        } catch (Throwable ignored) {
        }
        try {
            // textToSpeech is read twice from the volatile field, so a null written between the
            // reads just skips shutdown.
            TextToSpeech tts = this.textToSpeech;
            if (tts != null) tts.stop();
            TextToSpeech ttsToShutdown = this.textToSpeech;
            if (ttsToShutdown != null) ttsToShutdown.shutdown();
            this.textToSpeech = null;
            ttsReady = false;
        } catch (Exception ignored) {
        }
        // A second cache sweep removes voice files written since onCreate.
        cleanupVoiceCacheFiles();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Filtering happens before setIntent, so later getIntent calls and the launch-argument
        // branch see only the filtered data.
        sanitizeDeepLinkIntent(intent);
        setIntent(intent);

        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String ag1NextTab = intent.getStringExtra("ag1_tab");
        // A new intent can only clear FLAG_SECURE, never add it back. A debuggable session that
        // once received ag1_tab stays unprotected until the activity is recreated.
        if (debuggable && ag1NextTab != null && !StringUtils.isBlank(ag1NextTab)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 41001) {
            // An empty grantResults array, as with an interrupted request, counts as not granted.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // A denial without a rationale to show is reported as permanent, which the Dart side
            // can use to point the user to settings.
            boolean permanentlyDenied = !granted
                    && !PermissionChecks.shouldShowRationale(this, "android.permission.RECORD_AUDIO");
            MethodChannel.Result pending = this.pendingPermissionResult;
            this.pendingPermissionResult = null;
            if (pending != null) {
                pending.success(MapFactory.mapOf(
                        new KeyValuePair("granted", granted),
                        new KeyValuePair("permanentlyDenied", permanentlyDenied)));
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final void stopVoicePlayback() {
        // Stop and release are wrapped in separate try blocks, so a failed stop does not prevent
        // release. The field is then cleared and the file wiped while still holding lock.
        synchronized (lock) {
            try {
                MediaPlayer player = this.mediaPlayer;
                if (player != null) player.stop();
            } catch (Exception ignored) {
            }
            try {
                MediaPlayer player = this.mediaPlayer;
                if (player != null) player.release();
            } catch (Exception ignored) {
            }
            this.mediaPlayer = null;
            secureDelete(playbackFile);
            playbackFile = null;
        }
        // Text-to-speech is stopped outside lock. The engine itself stays alive for later speech
        // and is shut down only in onDestroy.
        try {
            TextToSpeech tts = this.textToSpeech;
            if (tts != null) tts.stop();
        } catch (Exception ignored) {
        }
    }

    public final void stopVoiceRecording() {
        // The flag is set before lock is taken, so a recording loop that checks it can end even
        // while the recorder is still being stopped.
        cancelRequested.set(true);
        synchronized (lock) {
            try {
                // Stop and release are in separate try blocks, so a recorder that was never
                // started, and throws on stop, is still released.
                AudioRecord recorder = this.audioRecord;
                if (recorder != null) recorder.stop();
            } catch (Exception ignored) {
            }
            try {
                AudioRecord recorder = this.audioRecord;
                if (recorder != null) recorder.release();
            } catch (Exception ignored) {
            }
            this.audioRecord = null;
        }
    }

    /**
     * Securely deletes leftover "cide_voice_*.wav" files in the cache directory
     * and returns how many were removed.
     */
    public final int cleanupVoiceCacheFiles() {
        File[] files;
        try {
            File cacheDir = getCacheDir();
            // A missing cache directory or an unreadable listing counts as 0 files removed.
            if (cacheDir == null) return 0;
            files = cacheDir.listFiles();
            if (files == null) return 0;
        } catch (Exception e) {
            return 0;
        }
        int deleted = 0;
        try {
            for (File file : files) {
                // Only regular files named cide_voice_*.wav are touched. Other cache contents are
                // left alone.
                if (file.isFile() && file.getName().startsWith("cide_voice_")
                        && file.getName().endsWith(".wav")) {
                    secureDelete(file);
                    // The count goes up for each matching file passed to secureDelete, whether or
                    // not the delete succeeds.
                    deleted++;
                }
            }
        } catch (Exception ignored) {
        }
        return deleted;
    }
}
