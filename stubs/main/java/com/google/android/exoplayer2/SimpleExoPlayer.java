// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A plain player: it reads the media's real length when prepared, then plays a clock at its rate
 * over that length. It reports READY once prepared and ENDED when the clock reaches the end, to
 * its listeners on the main looper.
 */
public class SimpleExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Runnable end = this::end;
    private MediaSource mediaSource;
    private long durationMs;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    /** The uptime at which the clock last started running, while it runs. */
    private long runningSince = -1;
    private float speed = 1f;
    private float volume = 1f;
    private int wakeMode;
    private AudioAttributes audioAttributes;

    private SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Prepares the media, from the start unless resetPosition is false. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            positionMs = 0;
        }
        prepare();
    }

    /** Prepares the current media again. */
    public void prepare() {
        pauseClock();
        try (InputStream in = mediaSource.open();
             AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
            AudioFormat format = audio.getFormat();
            durationMs = (long) (audio.getFrameLength() * 1000 / format.getFrameRate());
        } catch (Exception e) {
            state = Player.STATE_IDLE;
            ExoPlaybackException error = new ExoPlaybackException("Source error", e);
            handler.post(() -> listeners.forEach(listener -> listener.onPlayerError(error)));
            return;
        }
        positionMs = Math.min(positionMs, durationMs);
        changeState(Player.STATE_READY);
        startClock();
    }

    public void play() {
        playWhenReady = true;
        startClock();
    }

    public void pause() {
        pauseClock();
        playWhenReady = false;
    }

    public void stop() {
        pause();
        changeState(Player.STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void seekTo(long positionMs) {
        pauseClock();
        this.positionMs = Math.max(0, Math.min(positionMs, durationMs));
        if (state == Player.STATE_ENDED && this.positionMs < durationMs) {
            changeState(Player.STATE_READY);
        }
        startClock();
    }

    public long getCurrentPosition() {
        if (runningSince < 0) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + (long) ((SystemClock.uptimeMillis() - runningSince) * speed));
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        pauseClock();
        speed = parameters.speed;
        startClock();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setWakeMode(int wakeMode) {
        this.wakeMode = wakeMode;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    /** Runs the clock while ready and asked to play, and schedules the end. */
    private void startClock() {
        if (runningSince < 0 && playWhenReady && state == Player.STATE_READY) {
            runningSince = SystemClock.uptimeMillis();
            handler.postDelayed(end, (long) Math.ceil((durationMs - positionMs) / speed));
        }
    }

    private void pauseClock() {
        positionMs = getCurrentPosition();
        runningSince = -1;
        handler.removeCallbacks(end);
    }

    private void end() {
        pauseClock();
        positionMs = durationMs;
        changeState(Player.STATE_ENDED);
    }

    private void changeState(int newState) {
        if (state != newState) {
            state = newState;
            boolean ready = playWhenReady;
            handler.post(() -> new ArrayList<>(listeners).forEach(listener -> listener.onPlayerStateChanged(ready, newState)));
        }
    }

    public static class Builder {

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
