/*
 * Seeds three ringtones, resolves the package's launch intent to an activity class by name and
 * sets it up, then builds the service that activity asked to start, because Robolectric only
 * records that request. After three seconds of main-looper time it prints the action bar title,
 * ringtone label, check boxes, volume and the service's started flag, asserting nothing.
 */
package com.tallelor.findphonebyclapping.torchonclap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ringonclep.findphonebyclapping.onecleptofondmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the app in its host, Robolectric, as a launcher would: opens the launch activity of the
 * app's package, creates the service it asked for, and prints what the screen shows.
 * Run it with `mvn -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addRingtones(app, "Bells", "Chime", "Marimba");
        // Null when the package declares no launcher activity, in which case getComponent below
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        // Null if the activity started no service.
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1).get();
        // The main looper is paused, so posted work such as the service's polling and the ad
        // loaded callback runs only when its clock is advanced here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The cast assumes the launch activity is an AppCompatActivity; any other class fails with
        // ClassCastException.
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", action bar '"
                + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + "'");
        System.out.println("Ringtone: " + ((TextView) screen.findViewById(R.id.textViewRingTone)).getText());
        for (int id : new int[] {R.id.CheckBoxVolume, R.id.CheckBoxFlash}) {
            CheckBox box = screen.findViewById(id);
            System.out.println(box.getText() + ": " + (box.isChecked() ? "on" : "off"));
        }
        System.out.println("Volume: " + ((SeekBar) screen.findViewById(R.id.seekbarVolume)).getProgress());
        System.out.println(service.getClass().getSimpleName() + " running: "
                + ((SensorService) service).started);
    }
}
