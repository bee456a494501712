/*
 * Plays one audio file at a time on the music stream through one MediaPlayer: the constructor
 * loads and starts a file, seek and playFile reuse that player, and release frees it and sets the
 * field to null.
 */
package com.dralafen.recorder;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class Player {

    MediaPlayer player = null;

    public Player(String path, int offset) {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepare();
            player.start();
            // Offset is in milliseconds and is applied after start, so zero or less plays from the
            // beginning.
            if (offset > 0)
                player.seekTo(offset);
        } catch (Exception e) {

        }
    }

    public void release() {
        try {
            player.stop();
            player.reset();
            player.release();
            player = null;
        } catch (Exception e) {
            // stop throws for a player that never prepared; it is released all the same.
            if (player != null)
                player.release();
            player = null;
        }
    }

    public void seek(int offset) {
        try {
            player.seekTo(offset);
        } catch (Exception e) {

        }
    }

    public void playFile(String path) {
        try {
            if (player != null) {
                player.stop();
                // Stop then reset returns the player to its idle state, where setDataSource is
                // accepted again.
                player.reset();
                player.setDataSource(path);
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
