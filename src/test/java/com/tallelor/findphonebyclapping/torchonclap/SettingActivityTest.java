/*
 * Exercises SettingActivity under Robolectric with three ringtones in the media store and the
 * app's shared preferences read back directly. Tests reopen the activity to check that saved check
 * boxes, ringtone and volume reach a new instance, open the ringtone dialog through the label and
 * pick rows with performItemClick, and call the volume slider's listener by hand to start and stop
 * the static preview player. Ad traffic is checked by counting the interstitial's log lines.
 */
package com.tallelor.findphonebyclapping.torchonclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ringonclep.findphonebyclapping.onecleptofondmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Row order the dialog must show, so a position picks TITLES at that index.
     */
    private static final String[] TITLES = {"Bells", "Chime", "Marimba"};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.addRingtones(app, TITLES);
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    private ActivityController<SettingActivity> open() {
        // setup runs create, start and resume; each call builds a new instance over the same
        // preferences.
        return Robolectric.buildActivity(SettingActivity.class).setup();
    }

    @Test
    public void launcherOpensSettingsWithActionBarAndStartsService() {
        // Resolved as a launcher would: the manifest's launcher entry must be SettingActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        assertTrue(screen.getSupportActionBar().isShowing());
        // The activity itself asked for SensorService; Robolectric records the request without
        // creating the service.
        assertEquals(SensorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void checkBoxSavesAndSwapsImage(int id, String key) {
        CheckBox box = (CheckBox) open().get().findViewById(id);
        // With nothing saved the box starts checked with the settingon image.
        assertTrue(box.isChecked());
        assertEquals(R.drawable.settingon, shadowOf(box.getButtonDrawable()).getCreatedFromResId());
        // A click saves false under the key and swaps the image at once, before any reopen.
        box.performClick();
        assertFalse(prefs.getBoolean(key, true));
        assertEquals(R.drawable.settingoff, shadowOf(box.getButtonDrawable()).getCreatedFromResId());

        // A new instance must read back the saved false; a second click restores true.
        CheckBox reopened = (CheckBox) open().get().findViewById(id);
        assertFalse(reopened.isChecked());
        assertEquals(R.drawable.settingoff,
                shadowOf(reopened.getButtonDrawable()).getCreatedFromResId());
        reopened.performClick();
        assertTrue(prefs.getBoolean(key, false));
        assertEquals(R.drawable.settingon, shadowOf(reopened.getButtonDrawable()).getCreatedFromResId());
    }

    @Test
    public void soundCheckBoxSavesAndSwapsImage() {
        checkBoxSavesAndSwapsImage(R.id.CheckBoxVolume, PreferenceKeys.soundKey);
    }

    @Test
    public void flashCheckBoxSavesAndSwapsImage() {
        checkBoxSavesAndSwapsImage(R.id.CheckBoxFlash, PreferenceKeys.flashKey);
    }

    private void pickRingtone(SettingActivity screen, int position) {
        screen.findViewById(R.id.textViewRingTone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        // Position is also passed as the row id; the idle then runs posted work such as the ad
        // loaded callback.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringtoneDialogListsRingtonesAndSavesPick() {
        SettingActivity screen = open().get();
        TextView text = (TextView) screen.findViewById(R.id.textViewRingTone);
        assertEquals(app.getString(R.string.default_ringtone), text.getText().toString());
        text.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        assertEquals(TITLES.length, list.getAdapter().getCount());
        assertEquals("Chime", list.getAdapter().getItem(1));

        // The pick saves the position, not the title, relabels the text and closes the dialog.
        list.performItemClick(null, 1, 1);
        assertEquals(1, prefs.getInt(PreferenceKeys.ringtoneKey, -1));
        assertEquals("Chime", text.getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals("Chime",
                ((TextView) open().get().findViewById(R.id.textViewRingTone)).getText().toString());

        // A saved position of 3 is one past the last row (0 to 2), so the label falls back to
        // default_ringtone.
        prefs.edit().putInt(PreferenceKeys.ringtoneKey, TITLES.length).commit();
        assertEquals(app.getString(R.string.default_ringtone),
                ((TextView) open().get().findViewById(R.id.textViewRingTone)).getText().toString());
    }

    private static SeekBar.OnSeekBarChangeListener slider(SettingActivity screen) {
        return shadowOf((SeekBar) screen.findViewById(R.id.seekbarVolume)).getOnSeekBarChangeListener();
    }

    private ShadowMediaPlayer releaseSlider(SettingActivity screen) {
        // setProgress never calls the touch callbacks, so the thumb's release is sent straight to
        // the listener, which is when the preview starts.
        slider(screen).onStopTrackingTouch((SeekBar) screen.findViewById(R.id.seekbarVolume));
        MediaPlayer preview = SettingActivity.previewPlayer;
        // Null when no preview player was made, as when the sound cannot be opened.
        return preview == null ? null : shadowOf(preview);
    }

    @Test
    public void volumeSliderSavesVolumeAndPlaysPreview() {
        SettingActivity screen = open().get();
        pickRingtone(screen, 2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbarVolume);
        // The value is saved on change alone, before any touch release.
        seekBar.setProgress(7);
        assertEquals(7, prefs.getInt(PreferenceKeys.volumeKey, -1));

        ShadowMediaPlayer preview = releaseSlider(screen);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Position 2 is Marimba, whose uri ends in 3.
        assertEquals(Device.sound(app, Device.ringtoneUri(2)), preview.getDataSource());
        assertTrue(SettingActivity.previewPlayer.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

        // Touching the slider again stops the running preview.
        slider(screen).onStartTrackingTouch(seekBar);
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
    }

    @Test
    public void volumeIsNeverSavedBelowTwo() {
        SeekBar seekBar = (SeekBar) open().get().findViewById(R.id.seekbarVolume);
        // Progress 0 is saved as 2.
        seekBar.setProgress(0);
        assertEquals(2, prefs.getInt(PreferenceKeys.volumeKey, -1));
    }

    @Test
    public void previewWithoutSavedRingtonePlaysDefault() {
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // No ringtone was picked, so the preview falls back to the default ringtone uri.
        assertEquals(Device.sound(app, defaultRingtone), releaseSlider(open().get()).getDataSource());
    }

    @Test
    public void soundThatCannotBeOpenedSkipsPreview() {
        // Opening ringtone 0's sound now throws IOException, and the activity must skip the
        // preview rather than fail.
        ShadowMediaPlayer.addException(Device.sound(app, Device.ringtoneUri(0)), new IOException());
        SettingActivity screen = open().get();
        pickRingtone(screen, 0);
        assertNull(releaseSlider(screen));
    }

    @Test
    public void stopImageAndBackStopPreview() {
        ActivityController<SettingActivity> controller = open();
        SettingActivity screen = controller.get();
        ShadowMediaPlayer preview = releaseSlider(screen);
        screen.findViewById(R.id.iv_stop).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());

        // releaseSlider makes and starts a fresh preview, so the back press below has a running
        // one to stop.
        preview = releaseSlider(screen);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STOPPED, preview.getState());
    }

    private int adLogs(String what) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // The interstitial logs its verb, a space and its ad unit id, so the id must be the
            // inter_ad string.
            if (item.msg.equals(what + " " + app.getString(R.string.inter_ad))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void interstitialIsRequestedAndShownOnOpeningAndAfterPick() {
        SettingActivity screen = open().get();
        // The ad's loaded callback is posted to the main looper, and show logs nothing until it
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        int loads = adLogs("load");
        // The load count is not fixed here; each load must be matched by a show.
        assertTrue(loads >= 1);
        assertEquals(loads, adLogs("show"));

        pickRingtone(screen, 0);
        // Picking a ringtone adds exactly one more load and one more show.
        assertEquals(loads + 1, adLogs("load"));
        assertEquals(loads + 1, adLogs("show"));
    }
}
