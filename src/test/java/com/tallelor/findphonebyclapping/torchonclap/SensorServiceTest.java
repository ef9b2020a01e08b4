/*
 * Drives SensorService under Robolectric with the Device microphone shadow: each test saves the
 * flash, sound, ringtone and volume preferences, starts the service, then sets one peak level per
 * poll and advances the main looper so the service's own polling reads it. Assertions check the
 * camera's flash mode, the static player, the wake lock, the recorder and the handler's queued
 * checker.
 */
package com.tallelor.findphonebyclapping.torchonclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Microphone.class)
public class SensorServiceTest {
    /**
     * One above 8 * 2700, the peak that quietChangesNothing shows is ignored.
     */
    private static final int CLAP = 8 * 2700 + 1;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.addRingtones(app, "Bells", "Chime", "Marimba");
        // The player and the busy flag are static, so each test clears what an earlier one left
        // behind.
        SensorService.player = null;
        Device.Microphone.busy = false;
    }

    private SensorService start(boolean flash, boolean sound, int ringtone) {
        // Preferences are committed before the service is built so it finds them when it runs;
        // volume is always 9.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean(PreferenceKeys.flashKey, flash)
                .putBoolean(PreferenceKeys.soundKey, sound)
                .putInt(PreferenceKeys.ringtoneKey, ringtone)
                .putInt(PreferenceKeys.volumeKey, 9).commit();
        return Robolectric.buildService(SensorService.class).create().startCommand(0, 1).get();
    }

    /**
     * Sets the level the next getMaxAmplitude returns; the shadow zeroes it after one read, so
     * each call counts as one sound. The 300 ms advance gives one read, as the repeat-start test
     * checks.
     */
    private static void poll(int peak) {
        Device.Microphone.peak = peak;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String flashMode(SensorService service) {
        return service.camera.getParameters().getFlashMode();
    }

    @Test
    public void clapTogglesTorchAndRingtone() {
        SensorService service = start(true, true, 1);
        poll(CLAP);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(service));
        MediaPlayer player = SensorService.player;
        // Position 1 is Chime; Device numbers ids from 1, so its uri ends in 2.
        assertEquals(Device.sound(app, Device.ringtoneUri(1)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The saved volume of 9 reaches the music stream when the ringtone starts.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second clap reverses the first: torch off, player released and the static cleared.
        poll(CLAP);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(service));
        assertNull(SensorService.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void quietChangesNothing() {
        SensorService service = start(true, true, 1);
        // Exactly 8 * 2700, one below CLAP: this level must leave torch and player untouched.
        poll(8 * 2700);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(service));
        assertNull(SensorService.player);
    }

    @Test
    public void flashOffLeavesTorchAndSoundOffPlaysNothing() {
        SensorService service = start(false, true, 1);
        poll(CLAP);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(service));
        assertTrue(SensorService.player.isPlaying());

        // The first service is never destroyed, so its player is released by hand and the static
        // cleared before a second service starts with the opposite settings.
        SensorService.player.release();
        SensorService.player = null;
        service = start(true, false, 1);
        poll(CLAP);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(service));
        assertNull(SensorService.player);
    }

    @Test
    public void noSavedRingtonePlaysDefault() {
        // A saved position of -1 picks no listed ringtone, so the clap plays the default ringtone
        // uri, which Device also made playable.
        start(false, true, -1);
        poll(CLAP);
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        assertEquals(Device.sound(app, defaultRingtone), shadowOf(SensorService.player).getDataSource());
    }

    @Test
    public void destroyReleasesEverythingAndEndsPolling() {
        SensorService service = start(true, true, 0);
        poll(CLAP);
        Camera camera = service.camera;
        MediaPlayer player = SensorService.player;
        MediaRecorder recorder = service.recorderState.recorder;
        // The latest wake lock is held while the service runs; onDestroy must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.onDestroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(SensorService.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        assertNull(service.recorderState.recorder);
        // After teardown nothing stays queued to poll the microphone.
        assertFalse(service.handler.hasCallbacks(service.soundChecker));
    }

    @Test
    public void laterStartKeepsOnePollingLoopRecorderAndWakeLock() {
        SensorService service = start(true, true, 1);
        MediaRecorder recorder = service.recorderState.recorder;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A second start on the same instance; one poll afterwards must still give one read, so no
        // second polling loop or recorder was added.
        service.onStartCommand(null, 0, 2);
        Device.Microphone.reads = 0;
        poll(0);
        assertEquals(1, Device.Microphone.reads);

        service.onDestroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
    }

    @Test
    public void busyMicrophoneIsDroppedAndPollingGoesOn() {
        // The shadow's start now throws, so the service must carry on without a recorder yet keep
        // its checker queued.
        Device.Microphone.busy = true;
        SensorService service = start(true, true, 1);
        poll(CLAP);
        assertNull(service.recorderState.recorder);
        assertTrue(service.handler.hasCallbacks(service.soundChecker));
    }
}
