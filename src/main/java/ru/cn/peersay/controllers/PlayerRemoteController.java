/*
 * Carries out playback commands from remote messages on the player given through setPlayer, and
 * broadcasts state change events. handleMessage reads the command name from the message extras,
 * calls the player and stores any reply values on the message. Returning false leaves the message
 * to other handlers. onStateChanged works on its own and sends an event only when the mapped state
 * name differs from the last one sent.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.cn.peersay.IntentMessage;
import ru.dorvolio.player.base.MediaPlayer;

public class PlayerRemoteController implements RemoteIntentController {
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_PAUSED = "paused";
    public static final String STATE_LOADING = "loading";
    public static final String STATE_STOPPED = "stopped";

    private IRemotePlayer player;
    /**
     * Starts as stopped, so a first stopped state sends no event.
     */
    private String currentState = STATE_STOPPED;

    /**
     * Maps player states to the four reply strings: loaded and loading both become loading, and
     * every unlisted state becomes stopped.
     */
    private static String convertState(MediaPlayer.PlayerState state) {
        switch (state) {
            case PLAYING:
                return STATE_PLAYING;
            case PAUSED:
                return STATE_PAUSED;
            case LOADED:
            case LOADING:
                return STATE_LOADING;
            default:
                return STATE_STOPPED;
        }
    }

    @Override
    public boolean handleMessage(Context context, IntentMessage message) {
        // With no player set, the message is declined rather than answered.
        if (player == null) {
            return false;
        }

        String command = message.extras.getString("command");
        if (command == null) {
            return false;
        }

        Bundle result = new Bundle();

        switch (command) {
            case "tv.playback.play":
                player.play();
                break;
            case "tv.playback.pause":
                player.pause();
                break;
            case "tv.playback.duration":
                long duration = 0;
                // A stream that cannot seek reports a duration of 0.
                if (player.isSeekable()) {
                    duration = player.getDuration();
                }
                result.putLong("duration", duration);
                break;
            case "tv.playback.position":
                result.putLong("playingPosition", player.getCurrentPosition());
                int livePosition = player.getLivePosition();
                // The air position is added only when positive; a live position of 0 leaves the
                // key out of the reply.
                if(livePosition > 0)
                {
                    result.putLong("airPosition", livePosition);
                }
                break;
            case "tv.playback.state":
                result.putString("state", convertState(player.getState()));
                break;
            case "tv.playback.seek":
                // A missing position is read as -1 and the command is declined. An explicit -1 is
                // declined the same way.
                long time = message.extras.getLong("position", -1);
                if (time == -1) {
                    return false;
                }
                player.seekTo((int) time);
                break;
            default:
                return false;
        }

        message.setResult(result);
        return true;
    }

    public void onStateChanged(Context context, MediaPlayer.PlayerState state) {
        String stateName = convertState(state);
        // The comparison uses mapped names, so a change from loaded to loading sends nothing.
        if (stateName.equals(currentState)) return;

        currentState = stateName;

        Bundle extras = new Bundle();
        extras.putString("event", "tv.playback.state_changed");
        extras.putString("state", stateName);
        Intent event = IntentMessage.createEventIntent(extras);
        context.sendBroadcast(event);
        Log.i("PlayerRemoteController", "event sent " + extras);
    }

    public void setPlayer(IRemotePlayer player) {
        this.player = player;
    }

    public interface IRemotePlayer {
        int getLivePosition();

        void play();

        void pause();

        int getDuration();

        int getCurrentPosition();

        boolean isSeekable();

        MediaPlayer.PlayerState getState();

        void seekTo(int position);
    }
}
