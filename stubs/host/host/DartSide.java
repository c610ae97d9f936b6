/*
 * The start of the program, doing the host's part: Robolectric loads MainActivity through its
 * real life cycle (onCreate -> configureFlutterEngine registers the channels), with the device
 * stand-ins installed, and this class plays the Dart side. Run by the README's start command:
 *   mvn -B -q test -Dtest=DartSide -Dcalls='[["channel","method",{arguments}], ...]'
 * -Dlaunch='{"data":"...","extras":{...},"debuggable":true}' gives the launch intent (printed after start).
 * A string argument "b64:..." is sent as byte[]. Channel "host" acts as the user and the device:
 * lockScreen {secure}, answerPrompt {confirmed}, answerPermission {granted, rationale}, feedAudio {pcm},
 * mediaInfo {durationMs}, playFor {ms}, ttsReady, recognizerInstalled, recognize {text}, newIntent {data, extras}.
 * Each reply is printed as one line.
 */
package host;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DartSide {

    /** A reply as the Dart side receives it. */
    public static final class Reply {
        public boolean replied;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public String toString() {
            if (!replied) return "no reply";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + json(value);
        }
    }

    /** The started activity's controller, through which the system delivers new intents. */
    static ActivityController<MainActivity> controller;

    /** Installs the device stand-ins and starts MainActivity through its life cycle. */
    public static ActivityController<MainActivity> start(Intent intent) {
        AndroidKeyStoreStandIn.install();
        return controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** An intent as the system hands a link over: VIEW with the data, number extras as int, others as text. */
    static Intent intent(Map<String, Object> launch) {
        String data = (String) launch.get("data");
        Intent intent = new Intent(data != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        if (data != null) intent.setData(Uri.parse(data));
        @SuppressWarnings("unchecked")
        Map<String, Object> extras = (Map<String, Object>) launch.get("extras");
        if (extras != null) {
            extras.forEach((key, value) -> {
                if (value instanceof Integer) intent.putExtra(key, (int) value);
                else intent.putExtra(key, String.valueOf(value));
            });
        }
        return intent;
    }

    /** Sends one call, lets the looper and background threads finish, and returns the reply. */
    public static Reply call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        if (channel.equals("host")) {
            reply.value = host(activity, method, arguments);
            reply.replied = true;
            return reply;
        }
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.value = result;
                        reply.replied = true;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.errorCode = errorCode;
                        reply.errorMessage = errorMessage;
                        reply.replied = true;
                    }

                    @Override
                    public void notImplemented() {
                        reply.notImplemented = true;
                        reply.replied = true;
                    }
                });
        // A call that waits on the user (a prompt, a permission request, a recording that has taken
        // all fed samples) returns unanswered; a later host step or call answers it.
        settle(() -> reply.replied || waitsOnUser(activity));
        return reply;
    }

    static boolean waitsOnUser(MainActivity activity) {
        return activity.pendingAuthCallback != null || activity.pendingPermissionResult != null
                || (activity.audioRecord != null && (microphone == null || !microphone.hasRemaining()))
                || activity.speechRecognizer != null || (activity.textToSpeech != null && !activity.ttsReady);
    }

    /** The samples feedAudio gave the microphone. */
    static java.nio.ByteBuffer microphone;

    /** Runs the main looper until the condition holds, or for at most 20 seconds. */
    public static void settle(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    // The host's part: the user and the device answer as a person would. newIntent replies with
    // the data the activity then holds.
    static Object host(MainActivity activity, String step, Map<String, Object> arguments) {
        ShadowActivity shadow = shadowOf(activity);
        switch (step) {
            case "lockScreen":
                shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE))
                        .setIsDeviceSecure(Boolean.TRUE.equals(arguments.get("secure")));
                break;
            case "answerPrompt":
                shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                        Boolean.TRUE.equals(arguments.get("confirmed")) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        null);
                break;
            case "answerPermission": {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                boolean granted = Boolean.TRUE.equals(arguments.get("granted"));
                if (granted) shadow.grantPermissions(request.requestedPermissions);
                // Whether the system would still show a rationale; without one a denial is permanent.
                for (String permission : request.requestedPermissions) {
                    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                            Boolean.TRUE.equals(arguments.get("rationale")));
                }
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The system's permission dialog answers the request it was started for.
                shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            }
            case "feedAudio": {
                // The microphone: the given PCM bytes, then silence until the recording stops.
                java.nio.ByteBuffer samples = microphone = java.nio.ByteBuffer.wrap((byte[]) arguments.get("pcm"));
                ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        int count = Math.min(size, samples.remaining());
                        samples.get(data, offset, count);
                        if (count == 0) java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
                        return count;
                    }
                });
                break;
            }
            case "mediaInfo":
                ShadowMediaPlayer.setMediaInfoProvider(source ->
                        new ShadowMediaPlayer.MediaInfo(((Number) arguments.get("durationMs")).intValue(), 0));
                break;
            case "playFor":
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(((Number) arguments.get("ms")).longValue()));
                break;
            case "ttsReady":
                shadowOf(activity.textToSpeech).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
                break;
            case "recognize": {
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                        new ArrayList<>(java.util.Collections.singletonList((String) arguments.get("text"))));
                shadowOf(activity.speechRecognizer).triggerOnResults(results);
                break;
            }
            case "recognizerInstalled": {
                ResolveInfo service = new ResolveInfo();
                service.serviceInfo = new ServiceInfo();
                service.serviceInfo.packageName = "recognizer";
                service.serviceInfo.name = "Recognizer";
                shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                        new Intent(RecognitionService.SERVICE_INTERFACE), service);
                break;
            }
            case "newIntent":
                controller.newIntent(intent(arguments));
                return activity.getIntent().getDataString();
            default:
                throw new IllegalArgumentException("unknown host step " + step);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        String launch = System.getProperty("launch");
        @SuppressWarnings("unchecked")
        Map<String, Object> launchArguments = (Map<String, Object>) decode(new JSONObject(launch != null ? launch : "{}"));
        if (Boolean.TRUE.equals(launchArguments.get("debuggable"))) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        MainActivity activity = start(launch != null ? intent(launchArguments) : new Intent()).get();
        if (launch != null) System.out.println("launch data -> " + json(activity.getIntent().getDataString()));
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        Map<Reply, String> waiting = new LinkedHashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray c = calls.getJSONArray(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> arguments = (Map<String, Object>) decode(c.optJSONObject(2) != null ? c.get(2) : new JSONObject());
            String label = c.getString(0) + " " + c.getString(1);
            Reply reply = call(activity, c.getString(0), c.getString(1), arguments);
            System.out.println(label + " -> " + (reply.replied ? reply : "waiting for the user"));
            if (!reply.replied) waiting.put(reply, label);
            waiting.entrySet().removeIf(e -> {
                if (e.getKey().replied) System.out.println(e.getValue() + " -> " + e.getKey());
                return e.getKey().replied;
            });
        }
        // Replies that come after the last call, such as a stopped recording.
        settle(() -> waiting.keySet().stream().allMatch(r -> r.replied) || waitsOnUser(activity));
        waiting.forEach((reply, label) -> {
            if (reply.replied) System.out.println(label + " -> " + reply);
        });
    }

    // JSON as the standard codec's values; "b64:..." strings become byte[].
    static Object decode(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(decode(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("b64:")) {
            return Base64.decode(((String) json).substring(4), Base64.DEFAULT);
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String json(Object value) {
        if (value instanceof byte[]) return JSONObject.quote("b64:" + Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(json(item));
            return out.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
