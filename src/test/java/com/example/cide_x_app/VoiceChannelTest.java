/*
 * Drives the voice channel on Robolectric's shadows, using the DartSide host's own calls to play
 * the system's asynchronous events: answerPermission, feedAudio, mediaInfo, playFor, ttsReady,
 * recognizerInstalled and recognize. Several channel calls reply only after such an event, so call
 * returns the raw Reply and tests read its value once the event has been fed. The activity's
 * audioRecord, mediaPlayer, textToSpeech, speechRecognizer and playbackFile fields are inspected
 * directly to check that each job releases what it used.
 */
package com.example.cide_x_app;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import static com.example.cide_x_app.SecurityChannelTest.args;
import static com.example.cide_x_app.SecurityChannelTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice channel on Robolectric's audio, media, TTS and speech shadows. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChannelTest {

    static final String CHANNEL = "cide.wallet/android_voice";

    /**
     * Returns the raw Reply so a test can hold a deferred answer and read its value later.
     */
    static DartSide.Reply call(MainActivity activity, String method, Object... keysAndValues) {
        return DartSide.call(activity, CHANNEL, method, args(keysAndValues));
    }

    static Map<?, ?> map(MainActivity activity, String method, Object... keysAndValues) {
        return (Map<?, ?>) call(activity, method, keysAndValues).value;
    }

    @Test
    public void permissionIsAskedAndAnswered() {
        MainActivity activity = start();
        // Without the permission, recording is refused at once.
        assertEquals("MICROPHONE_PERMISSION_DENIED", map(activity, "startRecording").get("code"));
        DartSide.Reply denied = call(activity, "requestMicrophonePermission");
        // The permission request goes out with request code 41001.
        assertEquals(41001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial without a rationale is reported as permanent.
        DartSide.call(activity, "host", "answerPermission", args("granted", false, "rationale", false));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) denied.value).get("permanentlyDenied"));
        DartSide.Reply granted = call(activity, "requestMicrophonePermission");
        // There is no answer until the permission result comes in.
        assertNull(granted.value);
        DartSide.call(activity, "host", "answerPermission", args("granted", true));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) granted.value).get("granted"));
        // Once the permission is granted, the call answers immediately.
        assertEquals(Boolean.TRUE, map(activity, "requestMicrophonePermission").get("granted"));
    }

    @Test
    public void recordingReturnsTheFedSamplesAsWav() {
        MainActivity activity = start();
        shadowOf(activity).grantPermissions("android.permission.RECORD_AUDIO");
        byte[] pcm = new byte[7000];
        // The bytes cycle through i*7 modulo 256, so a reordered or truncated copy would not
        // compare equal.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        // The samples are queued before recording starts.
        DartSide.call(activity, "host", "feedAudio", args("pcm", pcm));
        DartSide.Reply recording = call(activity, "startRecording");
        assertEquals(Boolean.TRUE, map(activity, "stopRecording").get("ok"));
        // The recording call answers only after stopRecording; settle waits until it has.
        DartSide.settle(() -> recording.replied);
        assertArrayEquals(MainActivity.wrapPcmAsWav(pcm), (byte[]) recording.value);
        // Stopping releases the recorder and clears the field.
        assertNull(activity.audioRecord);
    }

    @Test
    public void playbackWritesThenWipesItsCacheFile() {
        MainActivity activity = start();
        assertEquals("EMPTY_AUDIO", map(activity, "playAudio", "wavBytes", new byte[0]).get("code"));
        // The fake media reports a duration of 500 ms, so playing for 600 ms runs past the end.
        DartSide.call(activity, "host", "mediaInfo", args("durationMs", 500));
        // 16000 zero bytes of PCM, wrapped as WAV.
        assertEquals(Boolean.TRUE, map(activity, "playAudio", "wavBytes", MainActivity.wrapPcmAsWav(new byte[16000]))
                .get("ok"));
        File file = activity.playbackFile;
        assertTrue(file.getName().startsWith("cide_voice_") && file.exists());
        assertTrue(activity.mediaPlayer.isPlaying());
        DartSide.call(activity, "host", "playFor", args("ms", 600));
        // Completion deletes the cache file and releases the player.
        assertFalse(file.exists());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void speechIsSpokenAndRecognitionReturnsTheFedText() {
        MainActivity activity = start();
        assertEquals("EMPTY_TEXT", map(activity, "speak", "text", " ").get("code"));
        DartSide.Reply spoken = call(activity, "speak", "text", "Merhaba", "language", "tr-TR");
        // speak answers only once the engine reports ready.
        DartSide.call(activity, "host", "ttsReady", args());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) spoken.value).get("ok"));
        assertEquals("Merhaba", shadowOf(activity.textToSpeech).getLastSpokenText());

        // Listening is refused until a recognizer is installed.
        assertEquals("SPEECH_RECOGNITION_UNAVAILABLE", map(activity, "startListening").get("code"));
        DartSide.call(activity, "host", "recognizerInstalled", args());
        DartSide.Reply heard = call(activity, "startListening", "language", "tr-TR");
        DartSide.call(activity, "host", "recognize", args("text", "iki yüz"));
        assertEquals("iki yüz", ((Map<?, ?>) heard.value).get("text"));
        // The recognizer is released once a result has arrived.
        assertNull(activity.speechRecognizer);
    }

    @Test
    public void cleanupCountsTheWipedVoiceFiles() throws Exception {
        MainActivity activity = start();
        File stale = new File(activity.getCacheDir(), "cide_voice_old.wav");
        assertTrue(stale.createNewFile());
        assertTrue(new File(activity.getCacheDir(), "other.wav").createNewFile());
        // Only files with the same name prefix as the playback file are counted, so one file is
        // deleted and the other WAV is kept.
        assertEquals(1, map(activity, "cleanupVoiceCache").get("deleted"));
        assertFalse(stale.exists());
        assertTrue(Arrays.asList(activity.getCacheDir().list()).contains("other.wav"));
    }
}
