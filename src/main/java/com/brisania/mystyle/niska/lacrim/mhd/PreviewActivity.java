/*
 * Shows the lyrics passed in the launching Intent and gives one button that pauses or resumes
 * playback. The activity binds to PlayerService in onCreate and unbinds in onDestroy. The button's
 * starting icon is read from the static player, while clicks go through the bound service. Until
 * the connection callback arrives, clicks do nothing.
 */
package com.brisania.mystyle.niska.lacrim.mhd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that tapping the player notification opens. It shows the LYRICS extra, and its
 * button plays and pauses the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * PlayerService.pauseTrack sets this button's icon to match the new state.
     */
    public static ImageButton playPauseButton;
    /**
     * This is null until onServiceConnected runs, and null again after a disconnect, so every use
     * must check it first.
     */
    PlayerService playerService;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        // A player that does not exist yet gets the play icon, the same as a paused one.
        if (PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.mipmap.pausse);
        } else {
            playPauseButton.setImageResource(R.mipmap.playys);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // Binding is asynchronous, so a click made before onServiceConnected is dropped by the
        // null check above.
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This releases the binding made in onCreate, so the activity does not keep a connection
        // to the service after it is gone.
        unbindService(connection);
        super.onDestroy();
    }
}
