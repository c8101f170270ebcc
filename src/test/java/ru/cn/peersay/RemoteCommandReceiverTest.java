/*
 * Tests RemoteCommandReceiver working together with PlayerRemoteController over a fake player.
 * send builds a command intent with the controller's MIME type and checks that the manifest routes
 * it to the receiver. It then calls onReceive directly and finds the result broadcast by request
 * id; each command name doubles as its request id. One test checks the resulting player calls, the
 * answers and a state-change event. The other checks that the installed check follows whether any
 * receiver handles ACTION_EVENT, clearing the static cache field through reflection. tearDown
 * detaches the controller and clears that field, since both are static and would otherwise carry
 * over into the next test.
 */
package ru.cn.peersay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.cn.peersay.controllers.PlayerRemoteController;
import ru.dorvolio.player.base.MediaPlayer.PlayerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandReceiverTest {
    /**
     * Set on every command intent; the manifest's filter has to match it for the receiver lookup
     * in send to succeed.
     */
    private static final String MIME = "application/dorvolio.peerstv";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh controller and call
     * list.
     */
    private final PlayerRemoteController controller = new PlayerRemoteController();
    /**
     * Records the player calls in the order they are made, for comparison with an ordered list.
     */
    private final List<String> calls = new ArrayList<>();

    /** The player as the remote control sees it: paused at 5 s of a 60 s telecast, 90 s behind air. */
    private final PlayerRemoteController.IRemotePlayer remotePlayer = new PlayerRemoteController.IRemotePlayer() {
        // Reported to the remote as airPosition, next to the playing position of 5000.
        public int getLivePosition() { return 95000; }
        public void play() { calls.add("play"); }
        public void pause() { calls.add("pause"); }
        public int getDuration() { return 60000; }
        public int getCurrentPosition() { return 5000; }
        public boolean isSeekable() { return true; }
        public PlayerState getState() { return PlayerState.PAUSED; }
        // The seek position arrives as the long 30000 and is recorded here as "seek 30000".
        public void seekTo(int position) { calls.add("seek " + position); }
    };

    @After
    public void tearDown() {
        RemoteCommandReceiver.detachController(controller);
        ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
    }

    /** Sends a command as the remote-control app does and returns the answer's extras. */
    private Bundle send(String command, Bundle arguments) {
        // The command name is both the request id and the command extra, and the arguments are
        // merged into the same extras.
        Intent intent = new Intent(IntentMessage.ACTION_COMMAND).setType(MIME)
                .putExtra(IntentMessage.EXTRA_REQUEST_ID, command)
                .putExtra("command", command)
                .putExtras(arguments);
        // Delivered as the system does to the receiver the manifest declares for such intents.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The first receiver the package manager resolves must be RemoteCommandReceiver.
        assertEquals(RemoteCommandReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // Called synchronously, so any answer is already in the shadow's list of broadcasts when
        // the loop runs.
        new RemoteCommandReceiver().onReceive(context, intent);
        // The list also holds answers to earlier commands; the first one whose request id matches
        // is taken, so a repeated command would match its earliest answer.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (IntentMessage.ACTION_RESULT.equals(sent.getAction())
                    && command.equals(sent.getStringExtra(IntentMessage.EXTRA_REQUEST_ID))) {
                // The answer must be flagged as handled, or the assertion fails with the command
                // name.
                assertTrue(command, sent.getBooleanExtra(IntentMessage.EXTRA_HANDLED, false));
                return sent.getBundleExtra(IntentMessage.EXTRA_RESULT);
            }
        }
        throw new AssertionError("no answer to " + command);
    }

    @Test
    public void playerRemoteControllerAnswersCommands() {
        controller.setPlayer(remotePlayer);
        // The player is set before the controller is attached, so commands reach the fake player.
        RemoteCommandReceiver.attachController(controller);

        send("tv.playback.play", new Bundle());
        send("tv.playback.pause", new Bundle());
        Bundle seek = new Bundle();
        // Passed as a long, the type the seek command reads.
        seek.putLong("position", 30000);
        send("tv.playback.seek", seek);
        assertEquals(List.of("play", "pause", "seek 30000"), calls);

        assertEquals(60000, send("tv.playback.duration", new Bundle()).getLong("duration"));
        Bundle position = send("tv.playback.position", new Bundle());
        assertEquals(5000, position.getLong("playingPosition"));
        assertEquals(95000, position.getLong("airPosition"));
        // The PAUSED state is answered as "paused".
        assertEquals("paused", send("tv.playback.state", new Bundle()).getString("state"));

        // A state change is broadcast as ACTION_EVENT with the state in lower case.
        controller.onStateChanged(context, PlayerState.LOADING);
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> IntentMessage.ACTION_EVENT.equals(i.getAction())).findFirst().get();
        assertEquals("loading", event.getStringExtra("state"));
    }

    @Test
    public void knowsWhetherTheRemoteControlAppIsInstalled() {
        // With the cache cleared and no receiver for ACTION_EVENT, the check answers false.
        ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
        assertFalse(RemoteCommandReceiver.isPeersayInstalled(context));

        ComponentName remote = new ComponentName("com.example.remote", "com.example.remote.EventReceiver");
        // Registers a receiver from another package with an ACTION_EVENT filter. The cache is then
        // cleared again, so the check runs anew against the updated package manager.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(remote);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(remote, new IntentFilter(IntentMessage.ACTION_EVENT));
        ReflectionHelpers.setStaticField(RemoteCommandReceiver.class, "peersayInstalled", null);
        assertTrue(RemoteCommandReceiver.isPeersayInstalled(context));
    }
}
