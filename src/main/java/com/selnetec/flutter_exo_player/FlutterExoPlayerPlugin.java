/*
 * Bridges a Dart method channel to player objects keyed by playerId. onAttachedToEngine keeps the
 * application context and registers this handler. Each call then looks up or creates the player
 * for the id and dispatches on the method name. Getters reply with their value, and every other
 * known method replies null. Players report back through handleDuration, handleCompletion and
 * handleError, which become channel events. handleIsPlaying starts a main-looper loop that sends
 * the position of every playing player until none is playing.
 */
package com.selnetec.flutter_exo_player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects the Dart channel "flutter_exo_player" to one WrappedMediaPlayer per playerId. Each
 * call's map carries the playerId and the member's parameters by name; Dart hears onDuration,
 * onComplete, onError and, while a player plays, its position every 200 ms.
 */
public class FlutterExoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Milliseconds, as postDelayed takes them.
     */
    private static final long POSITION_INTERVAL = 200;

    /**
     * Filled lazily by onMethodCall, so any call naming an unknown id creates its player, even a
     * getter or an unknown method name.
     */
    private final Map<String, Player> players = new HashMap<>();
    /**
     * Bound to the main looper, so sendPositions runs on the main thread, where channel calls are
     * made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;
    private Context context;
    /**
     * True while a sendPositions pass is scheduled. It keeps handleIsPlaying from starting a
     * second loop.
     */
    private boolean positionsRunning;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_exo_player");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every call is expected to carry a map holding playerId, including calls that only read a
        // value.
        Map<?, ?> arguments = (Map<?, ?>) call.arguments;
        String playerId = (String) arguments.get("playerId");
        Player player = players.get(playerId);
        if (player == null) {
            player = new WrappedMediaPlayer(this, playerId);
            players.put(playerId, player);
        }
        switch (call.method) {
            case "setUrl":
                // Boolean.TRUE.equals treats a missing or null flag as false.
                player.setUrl((String) arguments.get("url"), Boolean.TRUE.equals(arguments.get("isLocal")), context);
                break;
            case "setVolume":
                // Going through Number accepts whichever numeric type the codec decoded, so an int
                // 1 from Dart becomes 1.0.
                player.setVolume(((Number) arguments.get("volume")).doubleValue());
                break;
            case "setPlayingRoute":
                player.setPlayingRoute((String) arguments.get("playingRoute"), context);
                break;
            case "setRate":
                // Calls that return a value reply here and return, which skips the shared null
                // reply at the end.
                result.success(player.setRate(((Number) arguments.get("rate")).doubleValue()));
                return;
            case "configAttributes":
                player.configAttributes(Boolean.TRUE.equals(arguments.get("respectSilence")),
                        Boolean.TRUE.equals(arguments.get("stayAwake")), context);
                break;
            case "setReleaseMode":
                // The string must equal a ReleaseMode constant name exactly, otherwise valueOf
                // throws.
                player.setReleaseMode(ReleaseMode.valueOf((String) arguments.get("releaseMode")));
                break;
            case "getDuration":
                result.success(player.getDuration());
                return;
            case "getCurrentPosition":
                result.success(player.getCurrentPosition());
                return;
            case "getPlayerId":
                result.success(player.getPlayerId());
                return;
            case "isActuallyPlaying":
                result.success(player.isActuallyPlaying());
                return;
            case "play":
                player.play(context);
                break;
            case "stop":
                player.stop();
                break;
            case "release":
                player.release();
                break;
            case "pause":
                player.pause();
                break;
            case "seek":
                player.seek(((Number) arguments.get("position")).longValue());
                break;
            default:
                // Returns at once so the result is not answered a second time by the null reply
                // below.
                result.notImplemented();
                return;
        }
        // Setters and actions all answer null once the player call returns.
        result.success(null);
    }

    void handleDuration(String playerId, int duration) {
        channel.invokeMethod("onDuration", event(playerId, duration));
    }

    void handleCompletion(String playerId) {
        // Completion has no value, so event leaves the value key out.
        channel.invokeMethod("onComplete", event(playerId, null));
    }

    void handleError(String playerId, String message) {
        channel.invokeMethod("onError", event(playerId, message));
    }

    /** Starts sending positions, unless they are being sent already. */
    void handleIsPlaying() {
        if (!positionsRunning) {
            positionsRunning = true;
            // Posting instead of calling directly sends the first position on the next main-loop
            // turn. Later positions follow every 200 ms.
            handler.post(this::sendPositions);
        }
    }

    private void sendPositions() {
        // One pass sends onPosition for each player that is actually playing. Example: with two
        // players and one paused, one event goes out per pass; with both paused, anyPlaying stays
        // false.
        boolean anyPlaying = false;
        for (Player player : players.values()) {
            if (player.isActuallyPlaying()) {
                anyPlaying = true;
                channel.invokeMethod("onPosition", event(player.getPlayerId(), player.getCurrentPosition()));
            }
        }
        // Clearing the flag when nothing plays ends the loop, and the next handleIsPlaying starts
        // it again.
        positionsRunning = anyPlaying;
        if (anyPlaying) {
            handler.postDelayed(this::sendPositions, POSITION_INTERVAL);
        }
    }

    private static Map<String, Object> event(String playerId, Object value) {
        Map<String, Object> event = new HashMap<>();
        event.put("playerId", playerId);
        // A null value leaves the key out entirely, so Dart sees no value key rather than a null
        // one.
        if (value != null) {
            event.put("value", value);
        }
        return event;
    }
}
