/*
 * Plays a list of tracks through one MediaPlayer and mirrors playback in a foreground notification
 * that has previous, play, pause, next and close buttons. A start intent supplies the list, the
 * starting index and a mode string. onStartCommand then rebuilds the notification, replaces the
 * player, begins async preparation and registers playerReceiver for the button broadcasts. Button
 * presses, changeTrack and onCompletion each move currentSelected, recompute track_url_start,
 * announce the change by broadcast, swap in a fresh MediaPlayer and refresh the notification text.
 * All playback state sits in static fields, so readers see the index, URL and duration from the
 * latest call. Bound clients reach the instance through PlayerBinder to toggle, seek and read the
 * position.
 */
package com.brisania.mystyle.niska.lacrim.mhd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String INTENT_BASE_NAME = "com.brisania.mystyle.niska.lacrim.mhd.PlayerService";
    /**
     * Broadcast by onCompletion with the index and track id of the track it moves on to.
     */
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Broadcast by changeTrack before the new track starts preparing.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Replaced by a new instance on every start and track change, and null before the first start.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Replaced wholesale by the "SONGS" extra on every start command.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String track_url_start;
    /**
     * Mode from the "ACTIVITY" extra. "offline" uses track URLs as stored, "main" picks tracks at
     * random, and any other value goes in order with spaces encoded as %20.
     */
    public static String currentActivity;
    public static String trackID;
    public static int currentSelected;
    final IBinder mBinder = new PlayerBinder();
    /**
     * These action strings must match both the PendingIntents built in setListeners and the filter
     * registered in onStartCommand, or the buttons stop reaching playerReceiver.
     */
    public static final String NOTIFY_NEXT = "com.brisania.mystyle.niska.lacrim.mhd.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PREVIOUS = "com.brisania.mystyle.niska.lacrim.mhd.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_CLOSE = "com.brisania.mystyle.niska.lacrim.mhd.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PLAY = "com.brisania.mystyle.niska.lacrim.mhd.PlayerServicemusicplayer.play";
    public static final String NOTIFY_PAUSE = "com.brisania.mystyle.niska.lacrim.mhd.PlayerServicemusicplayer.pause";
    /**
     * Sent once per start command, carrying the starting index as "SELECT".
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    /**
     * Duration in milliseconds of the last track that finished preparing.
     */
    public static int durt = 0;
    /**
     * Null until noti runs, then rebuilt on each start command.
     */
    NotificationCompat.Builder notificationBuilder;
    RemoteViews contentView;

    /**
     * Reacts to the notification buttons. Every branch reposts the notification under id 5 so the
     * visible text follows currentSelected.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handles the notification buttons
            if (intent.getAction().equals(NOTIFY_PLAY)) {

                // PLAY and PAUSE both call pauseTrack, which toggles the player from its current
                // state. The two branches differ only in which button stays visible.
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);

                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps around. With 4 tracks, index 3 goes to 0. In "main" mode changeTrack then
                // replaces this index with a random one.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process, so onDestroy cleanup is not run on this path.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wraps backwards. With 4 tracks, index 0 goes to 3.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(PlayerService.currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }

        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Needs a non-null intent whose extras hold "SONGS"; a missing extra or an empty list throws
     * here. "SELECTED" defaults to 0.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous foreground notification before noti posts a new one under the same
        // id.
        stopForeground(true);
        // A stored URL "a b.mp3" becomes "a%20b.mp3". In "offline" mode the next line restores the
        // raw path.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        PlayerService.this.sendBroadcast(intents);

        // noti must run before the receiver is registered below. The receiver uses the builder it
        // creates without a null check. The builder is set once an earlier start has registered it.
        if (notificationBuilder != null) {
            unregisterReceiver(playerReceiver);
        }
        noti(songArray, currentSelected);
        // Stops and frees any player from an earlier start so only one plays at a time.
        release();
        mediaPlayer = new MediaPlayer();
        // Playback does not start here. prepareAsync returns at once, and the prepared listener
        // starts the track and records durt.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        durt = player.getDuration();

                    }
                });
            } catch (Exception e) {

            }

        }

        // broadcast receivers
        IntentFilter intentFilter = new IntentFilter();
        // The same five actions that setListeners attaches to the notification buttons.
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and updates the PreviewActivity button when it exists.
     * The pause icon is shown when playback has just started and the play icon when it has just
     * paused. Does nothing while mediaPlayer is null.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drawable;

            if (mPausePlay(currentSelected)) {
                Resources res = getResources();
                // The theme-aware getDrawable overload exists from Lollipop on; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse,
                            getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys,
                            getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }

            }


        }
    }

    /**
     * Switches to the given index, except in "main" mode, where the argument is discarded and a
     * random index in 0..size-1 is used instead. With 5 tracks nextInt(5) yields 0 to 4. Throws if
     * songArray is empty.
     */
    public void changeTrack(int selected) {
        currentSelected = selected;
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // "SELECT" carries the requested index while "TRACKID" and "LYRICS" come from
        // currentSelected. The two differ only when "main" mode has picked at random.
        intent.putExtra("SELECT", selected);

        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // The old player is stopped and released before a new one is built, so only one player is
        // active.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        durt = player.getDuration();

                    }
                });
            } catch (Exception e) {

            }

        }
        // notificationBuilder stays null until noti has run. Id 5 matches every other
        // startForeground call, so this replaces the same notification.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Requires a non-null mediaPlayer. Returns true when it resumed playback and false when it
     * paused. The argument is not read.
     */
    public boolean mPausePlay(int selected) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            // Seeking to the current position and starting again resumes from where the pause left
            // off.
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
            mediaPlayer.start();
            return true;
        }
    }

    /**
     * Position is in milliseconds. Playback resumes even if the player was paused.
     */
    public void seekPosition(int poss) {
        mediaPlayer.seekTo(poss);
        mediaPlayer.start();
    }

    /**
     * Returns 0 until the first track finishes preparing. After a track change it still returns
     * the previous track's duration until the new one is prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Throws if called while mediaPlayer is null, for example before the first start.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client receives the same binder, which exposes this instance.
        return mBinder;
    }

    /**
     * Package-private getService lets clients in this package call the instance methods directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }


    /**
     * On play complete change track
     */
    @Override
    public void onCompletion(MediaPlayer mp) {


        // Advances with wrap-around like NOTIFY_NEXT. In "main" mode the line below replaces the
        // result with a random index, which may be the same track again.
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }


        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        // Unlike changeTrack, "SELECT" here is always the index that will actually play.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        durt = player.getDuration();

                    }
                });
            } catch (Exception e) {

            }

        }


        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Stops only a playing player, because stop on an idle or just-created player is an invalid
     * state for MediaPlayer. It always releases and clears the field.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player so its native resources do not outlive the service.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Builds the notification for the track at trackPos, stores the builder and view in fields for
     * later text updates, and puts the service in the foreground under id 5. Tapping it opens
     * PreviewActivity with that track's index and lyrics.
     */
    public void noti(ArrayList<ItemListTrack> dat, int trackPos) {
        final Intent previewIntent = new Intent(PlayerService.this,
                PreviewActivity.class);
        previewIntent.putExtra("SELECT", trackPos);
        previewIntent.putExtra("LYRICS", dat.get(trackPos).getTrackLyrics());
        previewIntent.putExtra("NOTI", "notification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the current track's each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                previewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(PlayerService.this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(dat.get(trackPos).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, dat.get(trackPos).getTrackName());
        setListeners(contentView);
        startForeground(5, notificationBuilder.build());
    }

    /**
     * Every button uses request code 0, but each intent has a different action, so each yields its
     * own PendingIntent. Failures are printed and leave the remaining buttons unbound.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingprev = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingprev);
            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingclose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingclose);
            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingpause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingpause);
            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pendingnext = PendingIntent.getBroadcast(getApplicationContext(), 0, next,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingnext);
            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pendingplay = PendingIntent.getBroadcast(getApplicationContext(), 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingplay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
