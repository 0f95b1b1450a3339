/*
 * Runs the player as a command-line program inside a JUnit test. main stores the arguments in a
 * system property, and the runner then calls run(). run registers a media length for every track
 * with the shadow player. It then listens for the service's three actions and starts and binds
 * PlayerService as the system would. Each line read afterwards becomes one click, binder call or
 * clock advance. After each one, the looper is drained and the notification's state is printed.
 */
package com.brisania.mystyle.niska.lacrim.mhd;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command. Robolectric is the host here: this class does what the system and the app's
 * list screens do on a phone. It starts PlayerService on the tracks given on the command line,
 * prints the service's broadcasts, and works the notification and the preview screen from one
 * word a line on standard input. ShadowMediaPlayer stands in for the audio device.
 * Arguments: mode, selected index, then one "id|name|url|lyrics|length in ms" per track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {

    /**
     * Printed for any unknown or blank line, which then leaves the state unprinted.
     */
    static final String WORDS = "words: previous, play, pause, next, close, open, toggle, seek MS, track N, wait MS";

    public static void main(String[] args) {
        // The runner loads this class again in Robolectric's sandbox, so the arguments go by property.
        System.setProperty("player.args", String.join("\n", args));
        // A failure prints its stack trace and gives exit code 1, so a calling script can tell a
        // crash from a normal end of input.
        Result result = JUnitCore.runClasses(PlayerHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService service;

    @Test
    public void run() throws Exception {
        // Splitting on the newline undoes the join in main. Index 0 is the mode, 1 is the selected
        // index, and tracks start at 2.
        String[] args = System.getProperty("player.args").split("\n");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            // The pipe is escaped because split takes a regex. Fewer than five fields throws here.
            // For example, "7|Song|/m/a b.mp3|la|4000" gives a 4000 ms track.
            String[] track = args[i].split("\\|");
            songs.add(new ItemListTrack(track[0], track[1], track[2], track[3]));
            // The shadow player takes its duration and preparation delay from this MediaInfo. Zero
            // delay means the track prepares at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(track[4]), 0);
            ShadowMediaPlayer.addMediaInfo(toDataSource(track[2]), info);
            // Registering both the raw and the space-encoded form lets the track resolve whether
            // the service uses the path as given or with %20.
            ShadowMediaPlayer.addMediaInfo(toDataSource(track[2].replace(" ", "%20")), info);
        }
        IntentFilter filter = new IntentFilter(PlayerService.ACTION_PLAY_START);
        filter.addAction(PlayerService.ACTION_PLAY_CHANGE);
        filter.addAction(PlayerService.ACTION_PLAY_COMPLETED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                // Sorting the extra keys keeps each printed line in a stable order, for example
                // "ACTION SELECT=1 TRACKID=12 …".
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);
        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.parseInt(args[1])).putExtra("ACTIVITY", args[0]);
        // This runs onCreate, then onStartCommand with flags 0 and start id 1, the way the system
        // starts a service.
        service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service.onBind(start);
        // This makes any later bindService for PlayerService, such as the preview screen's,
        // receive this same binder and so reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
        // Runs the main-looper tasks the start posted, so the first printed state already shows
        // the selected track.
        idle(0);
        printState();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A blank line splits to a single empty word and falls to the default case.
            String[] word = line.trim().split("\\s+");
            switch (word[0]) {
                case "previous": click(R.id.player_previous); break;
                case "play": click(R.id.player_play); break;
                case "pause": click(R.id.player_pause); break;
                case "next": click(R.id.player_next); break;
                case "close": click(R.id.player_close); break;
                case "open":
                    // Sends the notification's content intent as a tap would. The activity is then
                    // built from the recorded start intent, so it gets the extras the service put
                    // there.
                    shadowOf(service).getLastForegroundNotification().contentIntent.send();
                    idle(0);
                    PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                            shadowOf(app).getNextStartedActivity()).setup().get();
                    System.out.println("lyrics: " + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText());
                    break;
                // This uses the button of the most recently opened preview screen, so it needs an
                // earlier "open".
                case "toggle": PreviewActivity.playPauseButton.performClick(); break;
                // seek and track call the service through the binder, as a bound screen would. A
                // missing number throws and ends the run as a failure.
                case "seek": binder.getService().seekPosition(Integer.parseInt(word[1])); break;
                case "track": binder.getService().changeTrack(Integer.parseInt(word[1])); break;
                // Advances the fake clock by MS, which lets the shadow playback move forward and
                // fire completion when a track's length passes.
                case "wait": idle(Long.parseLong(word[1])); break;
                default:
                    System.out.println(WORDS);
                    continue;
            }
            idle(0);
            printState();
        }
    }

    private static void idle(long millis) {
        // idleFor runs every main-looper task that falls due within the given span. With 0 it runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View notificationView() {
        // The notification's RemoteViews are inflated afresh on each call, so they reflect the
        // service's latest update. Clicking a view triggers what the service attached to it.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void click(int id) {
        notificationView().findViewById(id).performClick();
    }

    private void printState() {
        View view = notificationView();
        // The button reads "play" when the play view is visible, for example "song=Two
        // button=pause selected=1 playing position=0 duration=4000".
        System.out.println("song=" + ((TextView) view.findViewById(R.id.player_song_name)).getText()
                + " button=" + (view.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + " selected=" + PlayerService.currentSelected
                + (PlayerService.mediaPlayer.isPlaying() ? " playing" : " paused")
                + " position=" + service.currentPositions() + " duration=" + service.maxDurations());
    }
}
