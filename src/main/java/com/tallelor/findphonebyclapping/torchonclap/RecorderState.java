package com.tallelor.findphonebyclapping.torchonclap;

import android.media.MediaRecorder;

/**
 * Holder for the microphone recorder that is shared between the polling runnables.
 */
public final class RecorderState {
    /**
     * Null until startRecording creates it and again after a failed start or onDestroy; pollers
     * treat null as silence.
     */
    MediaRecorder recorder = null;
    double amplitude = 0;

}
