/*
 * Records voice clips from the microphone into one temporary AAC/MPEG-4 file in a "voices" folder
 * and plays recorded or downloaded clips. It also reports timeouts and upload, download and
 * playback results to the game's JavaScript layer. A recording starts with startAudioRecording,
 * which builds a MediaRecorder through initializeMediaRecord when none is held. It ends with
 * stopAudioRecording or the max-duration listener, and both release the recorder and clear the
 * field so the next start rebuilds it. Playback keeps one MediaPlayer at a time in mediaPlayer,
 * and onUploadDone renames or deletes the temporary file, which decides whether a new recording
 * may start during an upload.
 */
package org.cocos2dx.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CustomMediaRecorder {
    public static final int RECORD_ERROR_SUCCESS = 0; /*!< success status */
    public static final int RECORD_ERROR_INITIAL_FAILURE = 1; /*!< initial device failure status */
    public static final int RECORD_ERROR_IN_UPLOADING = 2; /*!< upload in progress, cannot start a new recording */
    public static final int RECORD_ERROR_EXCEPTION = 3; /*!< device error while starting the recording */
    public static final int RECORD_ERROR_PERMISSION = 4; /*!< permission issue */
    public static final int RECORD_ERROR_PARAMETER = 5;  /*!< parameter issue */
    public static final String TEMP_FILE_RECORD="tmp_record";
    public static final String TAG_VOICE_MESSAGE="Plugin Voice Message";
    public static final String FILE_VOICE_EXTEND = ".m4a";

    private String externalDataPath = "";

    /**
     * Root of all voice files, <externalPath>/voices; the temporary recording, uploaded files and
     * deleteFileBefore all work inside it.
     */
    private String voiceStoragePath;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;

    /**
     * Base name without extension of the clip that playLastStoredVoice plays; each start sets it
     * to the temporary name, and it is null before any start.
     */
    private String lastFileRecord;
    private String uid;


    /**
     * Only computes the folder path and creates the folder when absent; the recorder and player
     * are created later, on first use.
     */
    public CustomMediaRecorder(String externalPath) {

        externalDataPath = externalPath;
        voiceStoragePath = externalDataPath + File.separator + "voices";
        File f = new File(voiceStoragePath);
        if (!f.exists())
            f.mkdirs();

    }

    /**
     * When the recorder reaches the limit passed to setMaxDuration, JavaScript is told through the
     * GL thread queue and the recorder is then stopped and released as for a manual stop.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("fr.voiceMessage.onRecorderTimeout()");
                        }
                    });
                    stopAudioRecording();
                    break;

            }
        }
    };

    public void prepareAudioSetting() {

    }

    /**
     * Configures the recorder for speech: 8000 Hz mono AAC at 12000 bit/s in an MPEG-4 container.
     * MediaRecorder needs the source, then the output format, then the encoder settings; a call
     * out of order throws IllegalStateException, which is logged and reported as false. The output
     * file and duration are set later in startAudioRecording.
     */
    public boolean initializeMediaRecord() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            // Init value
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioEncodingBitRate(12000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOnInfoListener(infoListener);

            return true;
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return false;
    }

    public String getStorageLocation(){
        return voiceStoragePath;
    }

    /**
     * timeLimit is in milliseconds, as setMaxDuration takes it, and zero or less disables the
     * limit. Each recording overwrites tmp_record.m4a, so when that file exists and isUploading is
     * true it returns 2 instead of overwriting the clip being uploaded.
     */
    public int startAudioRecording(int timeLimit, final boolean isUploading){
        lastFileRecord = TEMP_FILE_RECORD;
        String saveFile = voiceStoragePath + File.separator + TEMP_FILE_RECORD + FILE_VOICE_EXTEND;
        File file = new File(saveFile);
        if ( file.exists() && isUploading) {
           Log.e(TAG_VOICE_MESSAGE, "startAudioRecording Error: isUploading");
            return RECORD_ERROR_IN_UPLOADING;
        }
        // Short-circuit: initialization runs only when no recorder exists, since
        // stopAudioRecording and a failed start null it.
        if (mediaRecorder == null && !initializeMediaRecord()) {
            mediaRecorder.release();
            mediaRecorder = null;
            return RECORD_ERROR_INITIAL_FAILURE;
        }
        // setMaxDuration must come before prepare. Any exception in this sequence releases the
        // recorder and returns 3, so the next call starts from a new recorder.
        try {
            mediaRecorder.setOutputFile(saveFile);
            mediaRecorder.setMaxDuration(timeLimit);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG_VOICE_MESSAGE, "startAudioRecording Error:" + ex.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return RECORD_ERROR_EXCEPTION;
        }

        return RECORD_ERROR_SUCCESS;
    }

    /**
     * Stops and releases the recorder; with no recorder held it does nothing.
     */
    public int stopAudioRecording(){

        if ( mediaRecorder!=null) {
           try {
               // stop throws a RuntimeException when no valid audio was captured, for example when
               // called right after start, and the file left behind is then not playable.
               mediaRecorder.stop();
               mediaRecorder.release();
               mediaRecorder = null;
           }catch (RuntimeException stopException) {
               //错误
               String streamPath =  voiceStoragePath + File.separator + TEMP_FILE_RECORD + FILE_VOICE_EXTEND;
               //删除错误文件
               File faildFile = new File(streamPath);
               //删除失败的录音文件
               boolean isDel = faildFile.delete();
               Log.d(TAG_VOICE_MESSAGE,"delete failed file: " + isDel);

               // The recorder is released and cleared here too so the next start rebuilds it.
               mediaRecorder.release();
               mediaRecorder = null;
           }
        }
        return RECORD_ERROR_INITIAL_FAILURE;
    }


    /**
     * Plays voices/<lastFileRecord>.m4a, which after a start is the temporary recording unless
     * onUploadDone has since renamed or deleted it.
     */
    public int playLastStoredVoice(){
        String saveFile = voiceStoragePath + File.separator + lastFileRecord + FILE_VOICE_EXTEND;
        return playAudioFile(saveFile);
    }

    /**
     * Returns the clip length in milliseconds, or -1 when the source cannot be opened or prepared
     * (IOException).
     */
    public int playAudioFile(final String fullName) {
        // A new player is created on each call; a player still held in the field is stopped and
        // released first.
        stopAudioPlay();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion isPlaying() is already false, so the player is stopped and
                // released directly.
                stopAudioPlay();
                onPlayCompletion(fullName);
            }
        });

        try {
            // Raises playback loudness on this player's audio session by a target gain of 1500
            // millibels, that is 15 dB.
            LoudnessEnhancer volumeGain=new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
            volumeGain.setTargetGain(1500);
            volumeGain.setEnabled(true);

            mediaPlayer.setDataSource(fullName);
            mediaPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return -1;
        }
        // Duration is read after prepare, when it becomes available.
        int mediaLength = mediaPlayer.getDuration();

        mediaPlayer.start();
        return mediaLength;
    }

    /**
     * Stops only while a clip is playing.
     */
    public void mediaPlayerPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAudioPlay();
        }
    }


    /**
     * The field is cleared so later calls and the completion listener find nothing left to stop.
     */
    public int stopAudioPlay(){
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return RECORD_ERROR_INITIAL_FAILURE;
    }

    /**
     * fullName is placed as is inside a double-quoted JavaScript string and run on the GL thread.
     */
    public void onPlayCompletion(final String fullName) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("fr.voiceMessage.onAudioPlayCompletion(\""+fullName+"\")");
            }
        });
    }

    /**
     * Releases both objects without stopping them first; later start and play calls create new
     * ones.
     */
    public void release(){
        if (mediaRecorder!=null){
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * fileName is a base name, so "abc" gives <voices>/abc.m4a.
     */
    public String getFullFileName(String fileName) {
        return voiceStoragePath + File.separator + fileName + FILE_VOICE_EXTEND;
    }

    /**
     * getMaxAmplitude gives the peak since the previous call, so repeated polling yields a live
     * input level; -1 means no recorder is held.
     */
    public int getVolumeRecording() {
        if (mediaRecorder != null) {
            return mediaRecorder.getMaxAmplitude();
        }

        return -1;
    }

    /**
     * timeMark is in seconds: lastModified milliseconds are divided by 1000 before the strict
     * comparison. A file modified at 1,700,000,500,000 ms becomes 1,700,000,500 s and is deleted
     * when timeMark is 1,700,000,600. Subfolders are skipped, and only successful deletes are
     * counted.
     */
    public int deleteFileBefore(int timeMark) {
        int deleteFile = 0;

        File file = new File(voiceStoragePath);
        if (file.exists()) {
            File[] files = file.listFiles();

            for (int i = 0; i < files.length; i++){
                File voiceFile = files[i];
                if (voiceFile.isDirectory()) {
                    continue;
                }

                long lastModify = voiceFile.lastModified()/1000;
                if (lastModify < timeMark) {
                    boolean rs = voiceFile.delete();
                    if (rs) {
                        deleteFile++;
                    }
                }
            }
        }

        return deleteFile;

    }

    /**
     * On success the temporary recording is renamed to fileName exactly as given, with no .m4a
     * added, unlike getFullFileName; on failure it is deleted. Once the temporary file is gone,
     * startAudioRecording stops refusing on account of an upload, and JavaScript then receives the
     * name and outcome.
     */
    public void onUploadDone(final String fileName, final boolean isSuccess) {
        // move tmp file to uploaded file
        File src = new File(voiceStoragePath, TEMP_FILE_RECORD + FILE_VOICE_EXTEND);
        File target = new File(voiceStoragePath, fileName);

        Log.d(TAG_VOICE_MESSAGE, "upload done: " + fileName);


        if (isSuccess) {
            // rename file to fileName
            if (src.exists())
                src.renameTo(target);
        } else {
            // discard tmp file
            if (src.exists())
                src.delete();
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                String flg = String.valueOf(isSuccess);
                String callValue = "fr.voiceMessage.onUploadFileCompletion(\"" + fileName + "\"," + flg + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + callValue);
                Cocos2dxJavascriptJavaBridge.evalString(callValue);
            }
        });

    }

    /**
     * When isFile is true the clip is played at once, whatever isSuccess says, and JavaScript is
     * then told the path and flag.
     */
    public void onDownloadDone(final String fullName, boolean isFile, final boolean isSuccess) {
        Log.d(TAG_VOICE_MESSAGE, "download done " + fullName);
        if(isFile) {
            playAudioFile(fullName);
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                String trigger = String.valueOf(isSuccess);
                String callValue = "fr.voiceMessage.onDownloadFileCompletion(\"" + fullName + "\"," + trigger + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + callValue);
                Cocos2dxJavascriptJavaBridge.evalString(callValue);
            }
        });
    }

}
