/*
 * Shows controls for the sound, flash, volume and ringtone settings and stores each choice in the
 * private preferences file the listening service reads. onCreate starts the service, lists the
 * system ringtones in cursor order, sets each control from the stored values before attaching its
 * listener, then writes every change back with commit. The volume slider previews the chosen
 * ringtone in a looping player held in a static field. Interstitial ads are shown at start-up, at
 * random, and after a ringtone pick.
 */
package com.tallelor.findphonebyclapping.torchonclap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelor.findphonebyclapping.torchonclap.Commonclasses.AdCache;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ringonclep.findphonebyclapping.onecleptofondmobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SettingActivity extends AppCompatActivity {

    TextView ringtoneText;
    SeekBar volumeSeekBar;
    CheckBox soundCheckBox;
    CheckBox flashCheckBox;
    ImageView stopButton;
    /**
     * Stored ringtone index mirrored in a static; -1 means the system default.
     */
    public static int selectedRingtone = -1;
    /**
     * Built once in onCreate with the query the service also runs, so a saved dialog position
     * picks the matching URI here.
     */
    private List<Uri> ringtoneUris = new ArrayList();
    private List<String> ringtoneTitles = new ArrayList();
    SharedPreferences prefs;
    /**
     * Last slider value, clamped to at least 2; also the fallback progress when no volume is
     * stored. Static, so it outlives the activity.
     */
    public static int defaultVolume = 100;
    /**
     * Static, so one preview player is shared by every instance of this screen and survives
     * recreation.
     */
    static MediaPlayer previewPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // One interstitial attempt on each creation of the screen.
        loadInterstitialAd();
        // Started on every creation; repeated start commands only reschedule the service's poll,
        // so listening is not doubled.
        startService(new Intent(this, SensorService.class));
        // Same file name and mode as the service, so writes below reach it.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ringtoneText = (TextView) findViewById(R.id.textViewRingTone);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbarVolume);
        soundCheckBox = (CheckBox) findViewById(R.id.CheckBoxVolume);
        flashCheckBox = (CheckBox) findViewById(R.id.CheckBoxFlash);
        stopButton = (ImageView) findViewById(R.id.iv_stop);
        RingtoneManager ringtoneMgr = new RingtoneManager(this);
        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor alarmCursor = ringtoneMgr.getCursor();
        // Columns 0, 1 and 2 hold id, title and base URI; base URI, slash and id form each entry's
        // content URI, kept in step with its title.
        while (alarmCursor.moveToNext()) {
            String notificationTitle = alarmCursor.getString(1);
            String notificationUri = alarmCursor.getString(2) + "/"
                    + alarmCursor.getString(0);
            ringtoneUris.add(Uri.parse(notificationUri));
            ringtoneTitles.add(notificationTitle);
        }
        selectedRingtone = prefs.getInt(PreferenceKeys.ringtoneKey, -1);
        // A saved index that the ringtone list no longer holds leaves the default text.
        if (selectedRingtone != -1 && selectedRingtone < ringtoneTitles.size()) {
            ringtoneText.setText(ringtoneTitles.get(selectedRingtone));
        }
        // Stop only; the player is kept and is released by the slider handler before it creates
        // the next one.
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (previewPlayer != null) {
                    previewPlayer.stop();
                }
            }
        });
        ringtoneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                // A new dialog is built on every tap, listing the titles gathered in onCreate.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                        SettingActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View customView = inflater.inflate(
                        R.layout.ringtonelistitem, null);
                mBuilder.setView(customView);
                final AlertDialog ringtoneDialog = mBuilder.create();
                ListView ringtonesLV = (ListView) customView
                        .findViewById(R.id.listViewRingTone);
                // Adapter positions equal list indexes, so the clicked position can be saved
                // directly as the ringtone index.
                ringtonesLV
                        .setAdapter(
                                new ArrayAdapter<String>(SettingActivity.this,
                                        android.R.layout.simple_list_item_1,
                                        ringtoneTitles));
                ringtoneDialog.show();

                ringtonesLV
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public final void onItemClick(
                                    AdapterView<?> parent, View v, int position,
                                    long id) {
                                // Any running preview is stopped before the choice changes.
                                if (previewPlayer != null) {
                                    previewPlayer.stop();
                                }
                                // commit writes synchronously, so the service sees the new index
                                // on its next trigger.
                                prefs.edit()
                                        .putInt(PreferenceKeys.ringtoneKey,
                                                position).commit();
                                ringtoneText.setText((String) parent
                                        .getItemAtPosition(position));
                                selectedRingtone = position;
                                ringtoneDialog.dismiss();
                                // An interstitial attempt follows each pick.
                                loadInterstitialAd();
                            }
                        });
            }
        });

        if (prefs.getBoolean(PreferenceKeys.soundKey,
                PreferenceKeys.soundDefault)) {
            // Checked state is set before the listener below is attached, so initialising does not
            // write the preference back.
            soundCheckBox.setChecked(true);
            soundCheckBox.setButtonDrawable(R.drawable.settingon);
        } else {
            soundCheckBox.setChecked(false);
            soundCheckBox.setButtonDrawable(R.drawable.settingoff);
        }

        soundCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            soundCheckBox
                                    .setButtonDrawable(R.drawable.settingon);
                            // Both branches store isChecked; they differ only in the drawable.
                            prefs.edit()
                                    .putBoolean(PreferenceKeys.soundKey, isChecked)
                                    .commit();
                        } else {
                            soundCheckBox
                                    .setButtonDrawable(R.drawable.settingoff);
                            prefs.edit()
                                    .putBoolean(PreferenceKeys.soundKey, isChecked)
                                    .commit();
                        }
                    }
                });
        // Same pattern as the sound box, reading the flash setting, default on.
        if (prefs.getBoolean(PreferenceKeys.flashKey,
                PreferenceKeys.flashDefault)) {
            // nextInt(2) yields 0 or 1, so an interstitial is attempted on about half of
            // creations, on either branch.
            Random r = new Random();
            if (r.nextInt(2) == 1) {
                loadInterstitialAd();
            }
            flashCheckBox.setChecked(true);
            flashCheckBox.setButtonDrawable(R.drawable.settingon);
        } else {
            Random r = new Random();
            if (r.nextInt(2) == 1) {
                loadInterstitialAd();
            }
            flashCheckBox.setChecked(false);
            flashCheckBox.setButtonDrawable(R.drawable.settingoff);
        }
        flashCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            flashCheckBox
                                    .setButtonDrawable(R.drawable.settingon);
                            prefs.edit()
                                    .putBoolean(PreferenceKeys.flashKey, isChecked)
                                    .commit();
                        } else {
                            flashCheckBox
                                    .setButtonDrawable(R.drawable.settingoff);
                            prefs.edit()
                                    .putBoolean(PreferenceKeys.flashKey, isChecked)
                                    .commit();
                        }
                    }
                });
        // Set before the listener is attached, so restoring the stored value does not fire
        // onProgressChanged or save anything.
        volumeSeekBar.setProgress(prefs.getInt(PreferenceKeys.volumeKey,
                defaultVolume));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider applies the stored volume to the music stream, falling back
                // to its maximum, and starts a looping preview of the chosen ringtone.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        prefs.getInt(PreferenceKeys.volumeKey,
                                audioManager
                                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                        0);
                try {
                    int selectedRintoneInt = prefs.getInt(
                            PreferenceKeys.ringtoneKey, -1);
                    // -1 picks the system default ringtone; an index beyond this list throws and
                    // the catch only prints it.
                    Uri endSound = selectedRintoneInt == -1 ? RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                            : ringtoneUris.get(selectedRintoneInt);
                    // Each release of the slider releases the player before and creates a new one.
                    if (previewPlayer != null) {
                        previewPlayer.release();
                    }
                    previewPlayer = MediaPlayer.create(
                            getApplicationContext(), endSound);
                    // create returns null when the sound cannot be played, so the player is
                    // started only when one was made.
                    if (previewPlayer != null) {
                        previewPlayer.setLooping(true);
                        previewPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the slider stops the preview; a new one starts when the touch ends.
                if (previewPlayer != null) {
                    previewPlayer.stop();
                }
            }

            @Override
            public final void onProgressChanged(SeekBar seekbar, int progressValue,
                                                boolean fromUser) {
                // Progress below 2 is raised to 2: 0 or 1 store 2, while 50 stores 50.
                defaultVolume = progressValue;
                if (progressValue <= 2) {
                    defaultVolume = 2;
                }
                // Written on every step of a drag, each through a synchronous commit.
                prefs.edit()
                        .putInt(PreferenceKeys.volumeKey, defaultVolume)
                        .commit();
            }
        });
    }

    /**
     * Shows the cached interstitial when it has loaded; otherwise it loads a new one with a
     * listener that shows it once loaded.
     */
    private void loadInterstitialAd() {
        // AdCache.interstitialAd is read from a shared static; when it is absent the else branch
        // loads a fresh ad without the toast.
        if (AdCache.interstitialAd != null) {
            if (AdCache.interstitialAd.isLoaded()) {

                // Cached interstitial path: a loaded cached ad is shown directly.
                AdCache.interstitialAd.show();
            } else {
                // A loading toast is shown only when a cached ad exists but has not loaded yet.
                Toast.makeText(getApplicationContext(), "Loading ads...", Toast.LENGTH_SHORT).show();

                // A fresh ad is created for each call, so repeated calls can each load and show
                // their own interstitial.
                final InterstitialAd interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(getResources().getString(
                        R.string.inter_ad));

                AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
                interstitial.loadAd(adRequest);

                // Set the AdListener.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public final void onAdLoaded() {
                        super.onAdLoaded();
                        interstitial.show();
                    }
                });
            }
        } else {
            // No cached ad: same load-then-show path as above, without the toast.
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getResources().getString(
                    R.string.inter_ad));

            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);

            // Set the AdListener.
            interstitial.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen stops any preview, which would otherwise keep looping from the static
        // player.
        super.onBackPressed();
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }
}
