/*
 * Tests CustomMediaRecorder against Robolectric's media shadows in a temporary folder. It covers
 * recording setup and the time-limit stop, recovery after a failed start, refusal while an upload
 * is pending, playback and its completion calls, and upload and download completion. It also
 * checks deleting files older than a given time. The private mediaRecorder and mediaPlayer fields
 * are read or replaced by reflection, and script calls to the game come from
 * FirebaseAnalyticTest.scriptsToTheGame.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.plugin.FirebaseAnalyticTest.scriptsToTheGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomMediaRecorderTest {
    /**
     * A new folder for each test, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CustomMediaRecorder voice;
    private File temp;

    @Before
    public void setUp() {
        voice = new CustomMediaRecorder(folder.getRoot().getPath());
        // The file each recording is written to, as the output-path check shows.
        temp = new File(voice.getStorageLocation(), "tmp_record.m4a");
    }

    private Field field(String name) throws Exception {
        Field field = CustomMediaRecorder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private MediaRecorder recorder() throws Exception {
        // Null whenever no recording is in progress.
        return (MediaRecorder) field("mediaRecorder").get(voice);
    }

    /** A file the device can play, as the recorder or a download would have left it. */
    private static File playable(File file, int durationMs) throws IOException {
        file.createNewFile();
        // Registering a duration lets ShadowMediaPlayer prepare and play the file; the 0 is the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    @Test
    public void recordingIsSetUpForVoiceAndStopsAtTheTimeLimit() throws Exception {
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, voice.startAudioRecording(30000, false));
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // Voice settings: 8 kHz, mono, AAC at 12000 bits per second.
        assertEquals(8000, recorder.getAudioSamplingRate());
        assertEquals(12000, recorder.getAudioEncodingBitRate());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(temp.getPath(), recorder.getOutputPath());
        // The first argument of startAudioRecording becomes the recorder's max duration.
        assertEquals(30000, recorder.getMaxDuration());
        assertTrue(voice.getVolumeRecording() >= 0);

        // Firing the max-duration event releases the recorder, tells the game onRecorderTimeout
        // and makes the volume read -1.
        recorder.getInfoListener().onInfo(recorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(List.of("fr.voiceMessage.onRecorderTimeout()"), scriptsToTheGame());
        assertNull(recorder());
        assertEquals(-1, voice.getVolumeRecording());
    }

    @Test
    public void aRecorderThatFailedToStartIsNotUsedAgain() throws Exception {
        // The replacement recorder fails in prepare, so start returns RECORD_ERROR_EXCEPTION. The
        // next start succeeds with a newly configured recorder, which shows the failed one was
        // dropped.
        field("mediaRecorder").set(voice, new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("microphone busy");
            }
        });
        assertEquals(CustomMediaRecorder.RECORD_ERROR_EXCEPTION, voice.startAudioRecording(30000, false));
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, voice.startAudioRecording(30000, false));
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, shadowOf(recorder()).getAudioSource());
    }

    @Test
    public void recordingIsRefusedWhileTheTempFileIsBeingUploaded() throws Exception {
        temp.createNewFile();
        // An existing temp file with the upload flag true refuses recording and creates no
        // recorder; with false the same file does not block it.
        assertEquals(CustomMediaRecorder.RECORD_ERROR_IN_UPLOADING, voice.startAudioRecording(30000, true));
        assertNull(recorder());
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, voice.startAudioRecording(30000, false));
        voice.stopAudioRecording();
        assertNull(recorder());
    }

    @Test
    public void playingReturnsTheDurationAndTellsTheGameWhenDone() throws Exception {
        voice.startAudioRecording(30000, false);
        voice.stopAudioRecording();
        // The recording is made playable for 1500 ms after stopping.
        playable(temp, 1500);
        assertEquals(1500, voice.playLastStoredVoice());
        // Advancing 1600 ms, past the 1500 ms duration, lets the completion callback reach the
        // game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(List.of("fr.voiceMessage.onAudioPlayCompletion(\"" + temp.getPath() + "\")"), scriptsToTheGame());

        assertEquals(1500, voice.playAudioFile(temp.getPath()));
        MediaPlayer first = (MediaPlayer) field("mediaPlayer").get(voice);
        assertEquals(1500, voice.playAudioFile(temp.getPath()));
        // Starting a second play ends the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        voice.stopAudioPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // After stopAudioPlay no further completion arrives, so the count stays at one.
        assertEquals(1, scriptsToTheGame().size());

        File unreadable = new File(folder.getRoot(), "broken.m4a");
        // setDataSource throws for this path, so playAudioFile returns -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable.getPath()), new IOException("unreadable"));
        assertEquals(-1, voice.playAudioFile(unreadable.getPath()));
    }

    @Test
    public void uploadDoneKeepsOrDiscardsTheRecordingAndTellsTheGame() throws Exception {
        temp.createNewFile();
        // On success the temp file is renamed to the given name; on failure it is deleted and
        // nothing is kept.
        voice.onUploadDone("voice-1.m4a", true);
        assertFalse(temp.exists());
        assertTrue(new File(voice.getStorageLocation(), "voice-1.m4a").exists());

        temp.createNewFile();
        voice.onUploadDone("voice-2.m4a", false);
        assertFalse(temp.exists());
        assertFalse(new File(voice.getStorageLocation(), "voice-2.m4a").exists());
        assertEquals(List.of("fr.voiceMessage.onUploadFileCompletion(\"voice-1.m4a\",true)",
                "fr.voiceMessage.onUploadFileCompletion(\"voice-2.m4a\",false)"), scriptsToTheGame());
    }

    @Test
    public void downloadDonePlaysTheFileAndTellsTheGame() throws Exception {
        String downloaded = playable(new File(voice.getFullFileName("voice-3")), 800).getPath();
        // The game hears of the download at once; with the last argument true the file also plays,
        // and its completion arrives after 800 ms.
        voice.onDownloadDone(downloaded, true, true);
        assertEquals(List.of("fr.voiceMessage.onDownloadFileCompletion(\"" + downloaded + "\",true)"), scriptsToTheGame());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("fr.voiceMessage.onAudioPlayCompletion(\"" + downloaded + "\")", scriptsToTheGame().get(1));
    }

    @Test
    public void deleteFileBeforeDeletesOnlyOlderFiles() throws Exception {
        File old = new File(voice.getStorageLocation(), "old.m4a");
        File recent = new File(voice.getStorageLocation(), "recent.m4a");
        old.createNewFile();
        recent.createNewFile();
        new File(voice.getStorageLocation(), "folder").mkdir();
        // Modification times are in milliseconds.
        old.setLastModified(1000000000000L);
        recent.setLastModified(1000000200000L);

        // The argument is in seconds: 1000000100 s is 1000000100000 ms, between old at
        // 1000000000000 and recent at 1000000200000, so only old is deleted and the count is 1.
        assertEquals(1, voice.deleteFileBefore(1000000100));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
