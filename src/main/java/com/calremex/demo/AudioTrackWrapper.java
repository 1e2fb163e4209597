/*
 * Captures call audio and hands it to native code in 20 ms chunks, while switching the device into
 * call mode and back. The constructor saves the mode, ringer and speaker state, requests audio
 * focus, enters communication mode and builds the recorder with whichever voice effects the device
 * offers. startCapture starts recording and does the first read. Every later read is made in a
 * periodic position callback, and each chunk goes to prepareAndSendAudio. stopAndClose tears the
 * recorder down and restores the saved state. The static speaker and volume controls act on the
 * shared AudioManager only while an instance exists.
 */
package com.calremex.demo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

/**
 * Owns the voice-capture side of a call: 8 kHz mono 16-bit recording, the device audio mode for
 * the call, and restoring that mode afterwards. Only the latest one is tracked, in instance.
 */
public class AudioTrackWrapper {

    /**
     * Shared by the static controls below; the constructor fills it from MainService.instance.
     */
    public static AudioManager AM = null;
    public static AudioTrackWrapper instance = null;
    /**
     * SAMPLE_RATE is in Hz, and SAMPLE_SIZE is bytes per 16-bit sample.
     */
    static final int SAMPLE_RATE = 8000;
    static final int SAMPLE_SIZE = 2;
    @SuppressLint("InlinedApi")
    static int _stream_type = AudioManager.STREAM_VOICE_CALL;
    @SuppressLint("InlinedApi")
    static int _stream_mode = AudioTrack.MODE_STREAM;
    private static boolean _b_speaker_on = false;
    /**
     * 8000/10*2*8/8 = 1600 bytes, which is 100 ms of mono 16-bit audio; setupRecorder raises it to
     * the platform minimum if that is larger.
     */
    int bufferSize = (SAMPLE_RATE/10*SAMPLE_SIZE*8/8);
    int  periodInFrames = SAMPLE_RATE/10;
    /**
     * 160 frames is 20 ms at 8 kHz; it is both the notification period and the length of each
     * read.
     */
    int recorder_size = 160;
    int l_read;
    private int maxJitter;
    /**
     * Checked before each send; releaseRecorder sets it before stopping the recorder so late
     * callbacks forward nothing.
     */
    boolean stopped = false;
    AudioRecord recorder = null;
    /**
     * Rotating pool of 64 arrays, so a chunk passed to native code is only overwritten after 63
     * more reads.
     */
    short[][]   buffers  = new short[64][recorder_size];
    short[]   buffer = null;
    int ix = 0;
    CaptureSession iCapture;
    private AudioManager.OnAudioFocusChangeListener afChangeListener = null;
    public AutomaticGainControl _AGC = null;
    private NoiseSuppressor _NS = null;
    protected AcousticEchoCanceler _AEC = null;
    /**
     * Saved by the constructor and restored in stopAndClose.
     */
    private int oldAudioMode;
    private int oldRingerMode;
    private boolean isSpeakerPhoneOn;



    // Native interface
    public native  int registerThread();
    /**
     * Takes one captured chunk; lenb is the number of shorts actually read.
     */
    public native  void prepareAndSendAudio (  short[] audob, int lenb) ;
    private class CaptureSession {
        public Object lock = new Object();
        private void setupRecorder() {
            // The minimum is in bytes for 8 kHz mono PCM16.
            int minRecordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
            Log.i("AW", "Min rec buf size:" + minRecordBufferSize);
            if (bufferSize < minRecordBufferSize) {
                bufferSize = minRecordBufferSize;
            }
            // The recorder's internal buffer is five times the platform minimum.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minRecordBufferSize * 5);

            // Effects are attached to the recorder's audio session; any effect that fails to
            // enable is released and nulled, so releaseRecorder skips it.
            if (Build.VERSION.SDK_INT >= 16) {
                Log.i("AW", "!!!!!!!! HAS AEC !!!!!!!!!");
                int audioSession = recorder.getAudioSessionId();
                if (AcousticEchoCanceler.isAvailable()) {
                    _AEC = AcousticEchoCanceler.create(audioSession);
                    if (_AEC != null) {
                        if (_AEC.setEnabled(true) != 0) {
                            Log.e("AW", "Failed to enable AEC");
                            _AEC.release();
                            _AEC = null;
                        }
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    _NS = NoiseSuppressor.create(audioSession);
                    if (_NS != null ) {
                        if (_NS.setEnabled(true) != 0  ){
                            Log.e("AW", "Failed to enable NoiseSuppressor");
                            _NS.release();
                            _NS = null;
                        }
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    _AGC = AutomaticGainControl.create(audioSession);
                    if (_AGC != null) {
                        if (_AGC.setEnabled(true) != 0){
                            Log.e("AW", "Failed to enable AutomaticGainControl");
                            _AGC.release();
                            _AGC = null;
                        }
                    }
                }
            } else {
                Log.i("AW", "Build.VERSION.SDK_INT " +Build.VERSION.SDK_INT);
            }

            // Fires the listener every 160 frames; the listener reads exactly that many, so the
            // reads keep pace with capture.
            recorder.setPositionNotificationPeriod(recorder_size);
            recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                public void onPeriodicNotification(AudioRecord recorder) {
                    // ix is shared with startCapture, so the rotation continues from the first
                    // read.
                    buffer = buffers[ix++ % buffers.length];
                    // read returns a count of shorts or a negative error code; only positive
                    // counts are forwarded.
                    l_read = recorder.read(buffer, 0, recorder_size);
                    if ((l_read > 0) && !stopped) {
                        prepareAndSendAudio(buffer, l_read);
                    }

                }
                public void onMarkerReached(AudioRecord recorder) { }
            });
        }

        private void releaseRecorder() {

            // Set first so that callbacks arriving during teardown stop sending.
            stopped = true;
            Log.d("AW", "finally");
            // A period of 0 turns notifications off before the recorder is stopped and released.
            recorder.setPositionNotificationPeriod(0);
            recorder.stop();
            recorder.release();

            try {
                Log.d("AW", "sleeping one sec after recoder");
                // Waits one second after release before the effects are released; an interrupt
                // ends the wait early and restores the thread's interrupt flag.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("AW", "InterruptedException");
                Thread.currentThread().interrupt();
            }
            Log.d("AW", "done waiting for recoder");

            if (_AEC != null) {
                _AEC.setEnabled(false);
                _AEC.release();
                _AEC = null;
            }
            if (_NS != null) {
                _NS.setEnabled(false);
                _NS.release();
                _NS = null;
            }
            if (_AGC != null) {
                _AGC.setEnabled(false);
                _AGC.release();
                _AGC = null;
            }
            Log.w("AW", "returning");
            // notifyAll must hold the monitor of lock; any thread waiting on lock is woken once
            // teardown is complete.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }


    /**
     * MainService.instance must already exist, because its context supplies the AudioManager.
     */
    public AudioTrackWrapper() {
        Log.d("AW", "Studio AW ctr 1");
        AM = (AudioManager) MainService.instance.getSystemService(Context.AUDIO_SERVICE);
        oldAudioMode = AM.getMode();
        Log.d("AW", "Studio AW ctr oldAudioMode " +oldAudioMode);
        oldRingerMode = AM.getRingerMode();
        isSpeakerPhoneOn = AM.isSpeakerphoneOn();
        afChangeListener =	new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Log.d("AW", "AUDIOFOCUS_GAIN");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    Log.d("AW", "AUDIOFOCUS_GAIN_TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
                    Log.d("AW", "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    Log.d("AW", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Log.d("AW", "AUDIOFOCUS_LOSS");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Log.d("AW", "AUDIOFOCUS_LOSS_TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    Log.d("AW", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    Log.d("AW", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.d("AW", "AUDIOFOCUS_REQUEST_FAILED");
                } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.d("AW", "AUDIOFOCUS_REQUEST_GRANTED");
                } else {
                    Log.d("AW", "Unknown audio focus " + focusChange);
                }
            }
        };
        // Asks for transient, duckable focus on the voice-call stream; the result is only logged,
        // and capture is set up either way.
        int result = AM.requestAudioFocus(afChangeListener, _stream_type, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          Log.i("AW", "GOT AUDIO FOCUS");
        } else {
          Log.e("AW", "DIDNT GET AUDIO FOCUS");
        }
        // Set before capture setup, so the static controls work even if setup throws.
        instance = this;

        Log.v("AW", "Studio AW before capture");
        // Any exception from the mode change or recorder setup is caught here and only logged.
        try {
            AM.setMode(AudioManager.MODE_IN_COMMUNICATION);
            AM.setSpeakerphoneOn(false);
            iCapture = new CaptureSession();
            iCapture.setupRecorder();
        } catch (Exception e) {
            Log.e("AW", "Failed to open capture");
        }
    }

    /**
     * Raises the calling thread to urgent-audio priority and sets the stream to maximum volume.
     * The first read is made here, and notifications drive the rest, about 50 per second
     * (8000/160).
     */
    public void startCapture() {
        stopped = false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AM.setStreamVolume(_stream_type, AM.getStreamMaxVolume(_stream_type), AudioManager.FLAG_PLAY_SOUND);
        Log.i("AW", "Running Audio Thread");
        recorder.startRecording();
        buffer = buffers[ix++ % buffers.length];
        l_read = recorder.read(buffer, 0, recorder_size);
        if ((l_read > 0) && !stopped) {
            prepareAndSendAudio(buffer, l_read);
        }
    }

    /**
     * The order matters: releaseRecorder blocks for at least one second, then focus is abandoned
     * and instance cleared before the saved mode, ringer and speaker state are restored.
     */
    public void stopAndClose() {
        Log.e("AW", "Trying to close " + oldAudioMode + " " + AM.getMode());
        iCapture.releaseRecorder();
        Log.e("AW", "Capture closed");
        AM.abandonAudioFocus(afChangeListener);
        instance = null;
        AM.setMode(oldAudioMode);
        AM.setRingerMode(oldRingerMode);
        AM.setSpeakerphoneOn(isSpeakerPhoneOn);
        Log.e("AW", "Close OK: oldAudioMode " + oldAudioMode +  "  AM.getMode() " + AM.getMode());
    }

    /**
     * Toggles a static flag rather than reading AudioManager's state; the flag starts false and
     * keeps its value across instances.
     */
    static   public void setSpeakerOnOff() {
        if (instance != null) {
            _b_speaker_on = !_b_speaker_on;
            Log.d("AW", "Setting Speaker " +_b_speaker_on);
            AM.setSpeakerphoneOn(_b_speaker_on );
        }
    }

    /**
     * FLAG_SHOW_UI shows the system volume panel for each step.
     */
    static   public void volumeDown() {
        if (instance != null) {
            AM.adjustStreamVolume(_stream_type, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    static   public void volumeUp() {
        if (instance != null) {
            AM.adjustStreamVolume(_stream_type, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

}
