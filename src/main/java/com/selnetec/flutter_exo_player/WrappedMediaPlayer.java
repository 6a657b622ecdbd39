/*
 * Wraps one ExoPlayer instance behind the Player operations the plugin calls for a player id,
 * keeping its own flags for released, prepared and playing state. The ExoPlayer is built lazily:
 * released starts true, so the first setUrl or play creates it through createPlayer and loads the
 * source with setSource, and release discards it so the next such call builds a fresh one. Volume,
 * rate, attributes and a pending seek are kept in fields while no player exists, and volume and
 * attributes are applied again whenever a player is built. ExoPlayer events arrive through the
 * listener callbacks, which report completion and errors back to the plugin. Durations are read
 * separately with an FFmpeg metadata retriever.
 */
package com.selnetec.flutter_exo_player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class WrappedMediaPlayer extends Player implements com.google.android.exoplayer2.Player.EventListener {

    private SimpleExoPlayer player;

    private String url;
    /**
     * Narrowed to float whenever it is handed to ExoPlayer, and kept while released so
     * createPlayer can apply it.
     */
    private double volume = 1.0;
    private float rate = 1.0f;
    private boolean stayAwake;
    private ReleaseMode releaseMode = ReleaseMode.RELEASE;
    private String playingRoute = "speakers";
    private boolean respectSilence;
    // player
    private boolean released = true;
    /**
     * Set once setSource has handed a media source to the player, and cleared by release; seek and
     * play only act directly when it is true.
     */
    private boolean prepared = false;
    private boolean playing = false;

    /**
     * -1 means no seek is pending; a value of 0 or more is a position in milliseconds that play
     * applies when it builds a new player.
     */
    private long shouldSeekTo = -1;
    private FlutterExoPlayerPlugin ref;
    private String playerId;
    private ThreadManager.ThreadPool threadPool;
    private int duration = 0;


    WrappedMediaPlayer(FlutterExoPlayerPlugin ref, final String playerId) {
        this.ref = ref;
        this.playerId = playerId;
        threadPool = ThreadManager.getThreadPool();
    }

    @Override
    void setUrl(String url, boolean isLocal, Context context) {
        // Only a changed URL does anything, so setting the same URL again leaves the loaded source
        // and position alone.
        if (!objectEquals(this.url, url)) {
            this.url = url;
            // With no player, one is built; with a loaded one, prepared is cleared until setSource
            // loads the new URL and sets it again.
            if (released) {
                player = createPlayer(context);
                released = false;
            } else if (prepared) {
                prepared = false;
            }
            player.setVolume((float) volume);
            setSource(url);
        }
    }

    @Override
    void setVolume(double volume) {
        if (this.volume != volume) {
            this.volume = volume;
            if (!released) {
                player.setVolume((float) volume);
            }
        }
    }

    @Override
    void setPlayingRoute(String playingRoute, Context context) {
        if (!objectEquals(this.playingRoute, playingRoute)) {
            boolean playing = this.playing;
            if (playing) {
                this.pause();
            }
            this.playingRoute = playingRoute;
            // The position is read before release because the new instance starts at zero; with no
            // player it falls back to 0.
            final long currentPosition = this.player != null ? this.player.getCurrentPosition() : 0;
            if (this.player != null) {
                this.player.release();
            }
            this.released = false;
            this.player = createPlayer(context);
            setSource(url);
            try {
                this.player.prepare();
            } catch (Exception ex) {
                throw new RuntimeException("Unable to access resource", ex);
            }
            // Open the new instance on the previously remembered position
            seek(currentPosition);
            // The local copy taken before pause decides whether to restart, because pause has
            // already cleared the field.
            if (playing) {
                this.playing = true;
                this.player.play();
            }
        }
    }

    @Override
    int setRate(double rate) {
        // On SDK levels below 23 the call fails with an exception rather than returning 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("The method 'setRate' is available only on Android SDK version 23 or higher!");
        }
        // Returns 1 when the rate was applied and 0 when no player exists, in which case the rate
        // is not stored either; for example, 1.5 plays at one and a half times speed.
        if (player != null) {
            this.rate = (float) rate;
            player.setPlaybackParameters(new PlaybackParameters(this.rate));
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    void configAttributes(boolean respectSilence, boolean stayAwake, Context context) {
        if (this.respectSilence != respectSilence) {
            this.respectSilence = respectSilence;
            // Attributes are only pushed to a live player; otherwise createPlayer applies them
            // when one is built.
            if (!released) {
                setAttributes(player, context);
            }
        }

        if (this.stayAwake != stayAwake) {
            this.stayAwake = stayAwake;
            if (!released) {
                // Only turning the flag on changes the player; turning it off just updates the
                // field.
                if (this.stayAwake) {
                    player.setWakeMode(C.WAKE_MODE_LOCAL);
                }
            }
        }
    }

    @Override
    void setReleaseMode(ReleaseMode releaseMode) {
        if (this.releaseMode != releaseMode) {
            this.releaseMode = releaseMode;
        }
    }

    @Override
    int getDuration() {
        // Reads the metadata again on each call, which also reports the duration to the plugin.
        return getDurationInMilliseconds(url);
    }

    @Override
    long getCurrentPosition() {
        // Requires a live player, because after release the field is null.
        return player.getCurrentPosition();
    }

    @Override
    String getPlayerId() {
        return playerId;
    }

    @Override
    boolean isActuallyPlaying() {
        // True only when both flags are set, so a play request made while nothing is prepared does
        // not count.
        return playing && prepared;
    }

    @Override
    void play(Context context) {
        if (!playing) {
            playing = true;
            // With no player, play rebuilds it from the stored URL, starts it, notifies the
            // plugin, and then applies any seek stored while nothing was prepared.
            if (released) {
                released = false;
                player = createPlayer(context);
                setSource(url);

                prepared = true;
                if (playing) {
                    player.play();
                    ref.handleIsPlaying();
                }

                // Apply a seek requested before the player was prepared
                if (shouldSeekTo >= 0) {
                    player.seekTo(shouldSeekTo);
                    // Resetting the sentinel keeps a later rebuild from applying the same seek
                    // again.
                    shouldSeekTo = -1;
                }
            } else if (prepared) {
                player.play();
                ref.handleIsPlaying();
            }
        }
    }

    @Override
    void stop() {
        if (released) {
            return;
        }

        if (releaseMode != ReleaseMode.RELEASE) { // ReleaseMode.STOP or ReleaseMode.LOOP (no looping on exoplayer)
            // A paused player in these modes keeps its position, because pausing and rewinding
            // only happen while it is playing.
            if (playing) {
                playing = false;
                player.pause();
                player.seekTo(0);
            }
        } else {
            // In RELEASE mode, stopping discards the player entirely, so the next play rebuilds it
            // from the URL.
            release();
        }
    }

    @Override
    void release() {
        // Repeated calls do nothing once the player is released.
        if (released) {
            return;
        }

        if (playing) {
            player.stop();
        }
        player.release();
        // Nulling the reference and setting released makes the next setUrl or play build a new
        // instance.
        player = null;
        prepared = false;
        released = true;
        playing = false;
    }

    @Override
    void pause() {
        if (playing) {
            playing = false;
            player.pause();
        }
    }

    @Override
    void seek(long position) {

        // Before a source is prepared, the position is only remembered, and play's rebuild branch
        // applies it.
        if (prepared) {
            player.seekTo(position);
        } else {
            shouldSeekTo = position;
        }

    }


    private SimpleExoPlayer createPlayer(Context context) {
        // Each build gets the current attributes, the stored volume and this object as its
        // listener, so callbacks from every rebuilt player arrive here.
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setTrackSelector(new DefaultTrackSelector()).build();
        player.addListener(this);
        setAttributes(player,context);
        player.setVolume((float)volume);

        return player;
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.e("ExoPlayer", "playWhenReady: "+playWhenReady+"  +"+playbackState);
        switch (playbackState) {
            case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                break;
            case com.google.android.exoplayer2.Player.STATE_IDLE:
                break;
            case com.google.android.exoplayer2.Player.STATE_READY:
                break;
            case com.google.android.exoplayer2.Player.STATE_ENDED:
                // At the end of the media, every mode except LOOP goes through stop, so RELEASE
                // frees the player and STOP rewinds a playing player to 0; completion is reported
                // in every mode.
                if (releaseMode != ReleaseMode.LOOP) {
                    stop();
                }
                ref.handleCompletion(playerId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e("ExoPlayer", "ExoPlaybackException: "+error.toString());
        // The player is not released here; only the playing flag is cleared before the message
        // goes to the plugin.
        playing = false;
        ref.handleError(playerId, error.getMessage());
    }


    private void setSource(String url) {
        try {

            // Called first, so the duration is reported before the media is loaded; if the
            // metadata cannot be read, the call fails here and prepared stays unset.
            getDurationInMilliseconds(url);

            final Uri uri = Uri.parse(url);
            final MediaSource mediaSource = buildMediaSource(uri);
            // Preparing with resetPosition true and resetState false starts the new source from
            // its beginning.
            player.prepare(mediaSource, true, false);
            prepared = true;
        } catch (Exception ex) {
            // Any failure, including the metadata read, reaches the caller as an unchecked
            // exception.
            throw new RuntimeException("Unable to access resource", ex);
        }
    }


    private MediaSource buildMediaSource(Uri uri) {
        // A local path or file URI is read from the file, any other URI through HTTP.
        DataSource.Factory dataSourceFactory = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileDataSource.Factory() : new DefaultHttpDataSourceFactory("exoplayer-codelab");
        // For example, an absolute path such as /storage/song.mp3 parses with no scheme and is
        // therefore read as a file.
        return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }


    private void setAttributes(SimpleExoPlayer player, Context context) {
        // Applies ExoPlayer's default audio attributes.
        player.setAudioAttributes(AudioAttributes.DEFAULT);
    }

    public int getDurationInMilliseconds(String  url) {
        // An empty URL gives 0 and is not reported to the plugin.
        if (url.isEmpty()){
            return 0;
        }
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
        int duration;
        try {
            mmr.setDataSource(url);
            // The retriever gives the duration as a string of milliseconds, so "215000" becomes
            // 215000; a missing value makes parseInt throw.
            duration = Integer.parseInt(mmr.extractMetadata("duration"));
        } finally {
            // Released in finally, so the retriever is freed even when reading or parsing fails.
            mmr.release();
        }
        // Only a successful read reaches the plugin callback.
        ref.handleDuration(playerId, duration);
        return duration;
    }

}
