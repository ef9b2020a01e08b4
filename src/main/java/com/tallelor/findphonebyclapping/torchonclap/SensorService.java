/*
 * Listens to the microphone as a started service and, when a peak passes the threshold, toggles
 * the camera torch and a looping ringtone as the stored settings allow. onStartCommand sets up the
 * preferences, camera, wake lock and recorder holder. startRecording then opens a recorder that
 * writes nowhere and schedules SoundLevelChecker, which samples the peak every 300 ms and reposts
 * itself. onDestroy releases the shared camera, player, lock and recorder and cancels the pending
 * posts.
 */
package com.tallelor.findphonebyclapping.torchonclap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SensorService extends Service {

    int sampleCount = 1;
    /**
     * Reloaded on every start command; the checker reads the flash, sound, volume and ringtone
     * settings from it each time a peak crosses the threshold.
     */
    static SharedPreferences prefs;
    /**
     * Bound to the thread that constructs the service, so the checker runs there, between the
     * lifecycle callbacks.
     */
    Handler handler = new Handler();
    Camera camera;
    Camera.Parameters cameraParams;
    boolean hasFlash;
    /**
     * Whether the last toggle turned the torch on; the next loud peak uses it to pick the opposite
     * mode.
     */
    boolean torchOn = false;
    boolean ringing = false;
    Runnable soundChecker = new SoundLevelChecker();
    RecorderState recorderState;
    /**
     * Compared with the peak divided by 2700, so a raw peak must exceed 8 times 2700 = 21600 to
     * count.
     */
    int threshold;
    // Was the service started?
    boolean started = false;
    PowerManager.WakeLock wakeLock;
    /**
     * Filled each time the checker starts a ringtone and not cleared here, so the stored ringtone
     * index is resolved against the entries appended first.
     */
    List ringtoneTitles = new ArrayList();
    List<Uri> ringtoneUris = new ArrayList();
    Runnable recordRestarter = new RecordRestarter();
    static MediaPlayer player;

    @Override
    public void onDestroy() {
        //lets do some cleaning here
        if (camera != null) {
            camera.release();
            camera = null;
        }
        //make sure we don't leave the ringtone playing
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Cancelling the posts first ends the 300 ms loop, which would otherwise keep reposting
        // itself after the service is gone.
        handler.removeCallbacks(recordRestarter);
        handler.removeCallbacks(soundChecker);
        if (recorderState.recorder != null) {
            recorderState.recorder.stop();
            recorderState.recorder.release();
            recorderState.recorder = null;
        }
        started = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        PackageManager pm = getApplicationContext().getPackageManager();
        hasFlash = pm
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (recorderState == null) {
            recorderState = new RecorderState();
        }
        PowerManager powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        if (wakeLock == null) {
            // A screen-dim lock keeps the screen on, dimmed, while it is held.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NoiseAlert");
        }
        // get the camera
        if (camera == null) {
            // Camera.open throws when the camera is busy or absent, leaving camera null; a null
            // result fails on getParameters into the same catch.
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
        // This call runs on every start command, as does the guarded call below on the first start;
        // each replaces the pending poll, so one checker loop runs however often it is started.
        startRecording();
        threshold = 8;
        if (!started) {
            started = true;
            startRecording();
        }
        // Sticky: the system restarts the service after killing it and calls this again with a
        // null intent, which is not read here.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Polls the recorder's peak amplitude and reacts to loud peaks; it always ends by posting
     * itself again.
     */
    final class SoundLevelChecker implements Runnable {
        public final void run() {
            // Any peak above the threshold flips the current torch and sound state, so a second
            // loud sound turns them off again.
            // scaled peak microphone level since the last poll
            double amplitude = recorderState.recorder != null
                    ? recorderState.recorder.getMaxAmplitude() / 2700.0 : 0.0;
            // Worked case: a raw peak of 27000 gives 10.0 and triggers; 21600 gives exactly 8.0
            // and does not, as the test is strict.
            if (amplitude > threshold) {
                if (prefs.getBoolean(PreferenceKeys.flashKey,
                        PreferenceKeys.flashDefault)) {
                    if (torchOn) {
                        if (torchOn && camera != null && cameraParams != null) {

                            cameraParams = camera.getParameters();
                            cameraParams
                                    .setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(cameraParams);
                            // Preview is stopped with the torch off and started with it on,
                            // keeping the two in step.
                            camera.stopPreview();
                            torchOn = false;
                        }
                    } else {
                        if (!torchOn && camera != null && cameraParams != null) {

                            cameraParams = camera.getParameters();
                            cameraParams
                                    .setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(cameraParams);
                            camera.startPreview();
                            torchOn = true;
                        }
                    }
                }
                if (prefs.getBoolean(PreferenceKeys.soundKey,
                        PreferenceKeys.soundDefault)) {
                    if (ringing) {
                        player.stop();
                        player.release();
                        player = null;
                        ringing = false;
                    } else {
                        RingtoneManager ringtoneMgr = new RingtoneManager(
                                SensorService.this);
                        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
                        Cursor alarmCursor = ringtoneMgr.getCursor();
                        // Cursor columns 0, 1 and 2 are the ringtone id, title and base URI; base
                        // URI, slash and id give the content URI.
                        while (alarmCursor.moveToNext()) {
                            String notificationTitle = alarmCursor.getString(1);
                            String notificationUri = alarmCursor.getString(2)
                                    + "/" + alarmCursor.getString(0);
                            ringtoneUris.add(Uri.parse(notificationUri));
                            ringtoneTitles.add(notificationTitle);
                        }
                        AudioManager audioManager = (AudioManager)
                                getSystemService(Context.AUDIO_SERVICE);
                        // Music stream volume is set to the stored value, or the stream's maximum
                        // when none is stored, with no volume UI shown.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                prefs.getInt(PreferenceKeys.volumeKey,
                                        audioManager
                                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                                0);
                        try {
                            int selectedRintoneInt = prefs.getInt(
                                    PreferenceKeys.ringtoneKey, -1);
                            // Index -1 means the system default ringtone; an index beyond the list
                            // throws, the catch below only prints it and nothing rings.
                            Uri endSound = selectedRintoneInt == -1 ? RingtoneManager
                                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                                    : ringtoneUris
                                    .get(selectedRintoneInt);
                            // MediaPlayer.create returns null on failure; setLooping then throws
                            // into the catch, so ringing stays false.
                            if (player == null) {
                                player = MediaPlayer.create(
                                        getApplicationContext(), endSound);
                                player.setLooping(true);
                                player.start();
                                ringing = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reposted on every run whether or not a peak was loud, keeping a steady 300 ms poll.
            handler.postDelayed(soundChecker, 300L);
        }
    }

    final class RecordRestarter implements Runnable {
        public final void run() {
            startRecording();
        }
    }

    /**
     * Creates the recorder only if none exists, then makes sure the wake lock is held and
     * schedules a poll in place of any pending one.
     */
    private void startRecording() {
        try {
            if (recorderState.recorder == null) {
                recorderState.recorder = new MediaRecorder();
                recorderState.recorder
                        .setAudioSource(MediaRecorder.AudioSource.MIC);
                recorderState.recorder
                        .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorderState.recorder
                        .setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Output goes to /dev/null; only getMaxAmplitude is read from the recording.
                recorderState.recorder.setOutputFile("/dev/null");
                try {
                    // Prepare errors are only printed; start then throws on an unprepared
                    // recorder, and the outer catch releases it.
                    recorderState.recorder.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recorderState.recorder.start();

                recorderState.amplitude = 0;

            }
        } catch (Exception ex) {
            // recorder unavailable; it is dropped, so polling goes on and reads silence
            if (recorderState.recorder != null) {
                recorderState.recorder.release();
                recorderState.recorder = null;
            }
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Removing first keeps a single pending poll, so calling this twice does not double the
        // polling rate.
        handler.removeCallbacks(soundChecker);
        handler.postDelayed(soundChecker, 300L);
    }

}
