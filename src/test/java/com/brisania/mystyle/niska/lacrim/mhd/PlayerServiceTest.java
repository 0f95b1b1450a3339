/*
 * Checks PlayerService under Robolectric. Each test starts it on three tracks, drives it through
 * notification clicks, binder calls or clock advances, and reads the results. Results come from
 * sent broadcasts, the last foreground notification, and the static player. setUp clears the
 * static fields the service and activity share, so one test's player and button do not carry into
 * the next. It also registers each track's length with the shadow player.
 */
package com.brisania.mystyle.niska.lacrim.mhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * The second path contains a space so the tests can tell the raw form from the %20 form.
     */
    private final ArrayList<ItemListTrack> songs = new ArrayList<>(Arrays.asList(
            new ItemListTrack("11", "One", "/music/one.mp3", "la one"),
            new ItemListTrack("12", "Two", "/music/two song.mp3", "la two"),
            new ItemListTrack("13", "Three", "/music/three.mp3", "la three")));
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
        // Lengths rise by 1000 per track: One gets 3000 ms, Two 4000 and Three 5000. The duration
        // and idle times in the tests rely on these values.
        int length = 3000;
        for (ItemListTrack track : songs) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
            ShadowMediaPlayer.addMediaInfo(toDataSource(track.getTrackUrl()), info);
            // Both forms are registered so that either path style the service uses finds a length.
            ShadowMediaPlayer.addMediaInfo(toDataSource(track.getTrackUrl().replace(" ", "%20")), info);
            length += 1000;
        }
    }

    private Intent startIntent(String mode, int selected) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
    }

    private PlayerService start(String mode, int selected) {
        // The controller is kept so that a test can destroy the service or send it another start
        // command.
        controller = Robolectric.buildService(PlayerService.class, startIntent(mode, selected)).create().startCommand(0, 1);
        idle(0);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View notificationView(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the RemoteViews anew each time gives views that match the latest notification
        // the service posted.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String songName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private void click(PlayerService service, int id) {
        notificationView(service).findViewById(id).performClick();
        idle(0);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The search runs from the end, so the newest broadcast of that action is returned. If
        // there is none, the test fails with a clear message.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    private static Object dataSource() {
        // This reads the current static player, so after a track change it shows the replacement
        // player's source.
        return shadowOf(PlayerService.mediaPlayer).getDataSource();
    }

    @Test
    public void startPlaysTheSelectedTrackFromItsPath() {
        PlayerService service = start("offline", 1);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Two", songName(service));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(4000, service.maxDurations());
        // In offline mode the expected source is the path unchanged, space included. The online
        // start below expects the space as %20.
        assertEquals(toDataSource("/music/two song.mp3"), dataSource());
        // The first service is destroyed before the second start so that only one service holds
        // the static player.
        controller.destroy();

        start("online", 1);
        assertEquals(toDataSource("/music/two%20song.mp3"), dataSource());
    }

    @Test
    public void notificationButtonsPausePlayAndWrapAround() {
        PlayerService service = start("online", 2);
        // One second of playback before the pause lets the test check that resuming keeps position
        // 1000.
        idle(1000);
        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_pause).getVisibility());

        click(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(1000, service.currentPositions());
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause).getVisibility());

        // Starting at index 2, next wraps to 0 and previous then wraps back to 2.
        click(service, R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("One", songName(service));

        click(service, R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Three", songName(service));
    }

    @Test
    public void completedTrackStartsTheNextAndWrapsAtTheEnd() {
        start("online", 1);
        // 4100 ms passes Two's 4000 ms length, so completion reports index 2 and Three plays. The
        // later 5100 ms passes Three's 5000 ms and wraps to index 0.
        idle(4100);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(2, completed.getIntExtra("SELECT", -1));
        assertEquals("13", completed.getStringExtra("TRACKID"));
        assertEquals(toDataSource("/music/three.mp3"), dataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        idle(5100);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED).getIntExtra("SELECT", -1));
        assertEquals(toDataSource("/music/one.mp3"), dataSource());
    }

    @Test
    public void changeTrackInMainModeReportsTheTrackThatPlays() {
        PlayerService service = start("main", 0);
        // The loop checks ten changes in main mode. SELECT must stay 1, while TRACKID, LYRICS and
        // the data source must match whichever track currentSelected names.
        for (int i = 0; i < 10; i++) {
            service.changeTrack(1);
            idle(0);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            ItemListTrack chosen = songs.get(PlayerService.currentSelected);
            assertEquals(1, change.getIntExtra("SELECT", -1));
            assertEquals(chosen.getTrackId(), change.getStringExtra("TRACKID"));
            assertEquals(chosen.getTrackLyrics(), change.getStringExtra("LYRICS"));
            assertEquals(toDataSource(chosen.getTrackUrl().replace(" ", "%20")), dataSource());
            assertTrue(PlayerService.mediaPlayer.isPlaying());
        }
    }

    @Test
    public void seekThroughTheBinderMovesThePosition() {
        PlayerService service = start("online", 0);
        ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService().seekPosition(2500);
        idle(0);
        assertEquals(2500, service.currentPositions());
    }

    @Test
    public void notificationOpensLyricsWhoseButtonPausesAndPlays() throws Exception {
        PlayerService service = start("online", 1);
        // Registering the binder makes the activity's bindService connect to this exact service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle(0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        // Draining the looper delivers onServiceConnected. Without it, the activity's service
        // field stays null and the clicks below would do nothing.
        idle(0);
        assertEquals("la two", ((TextView) activity.findViewById(R.id.preview_lyrics)).getText().toString());

        ImageButton button = activity.findViewById(R.id.preview_play_pause);
        // The track is playing, so the button starts with the pause icon, and each click then
        // swaps icon and state.
        assertEquals(R.mipmap.pausse, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheReceiver() {
        PlayerService service = start("online", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No receiver left for NOTIFY_NEXT shows that destroy unregistered the receiver that
        // handled the notification buttons.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }

    @Test
    public void secondStartPlaysOnlyTheNewTrackAndNextMovesByOne() {
        PlayerService service = start("online", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command with start id 2 must leave the first player not started and a new
        // one playing. next must then move the selection by exactly one, from 0 to 1.
        controller.withIntent(startIntent("online", 0)).startCommand(0, 2);
        idle(0);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        click(service, R.id.player_next);
        assertEquals(1, PlayerService.currentSelected);
    }
}
