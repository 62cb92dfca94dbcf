/*
 * Streams one book's recording through a single shared MediaPlayer. start releases any earlier
 * player, prepares the new one asynchronously and begins playback when preparation completes. stop
 * releases the player and does nothing when none exists.
 */
package bible.ligne.audio.francais.courant.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

import bible.ligne.audio.francais.courant.R;

/**
 * Plays the recording of a whole book, streamed from the app's server:
 * R.string.lveriteChaldee + "audio/" + book id + ".mp3".
 */
public class BookPlayer {

    public static final BookPlayer INSTANCE = new BookPlayer();

    private MediaPlayer player;

    public void start(Context context, int bookId) {
        stop();
        player = new MediaPlayer();
        try {
            // Book 43 gives the base string followed by audio/43.mp3.
            player.setDataSource(context.getString(R.string.lveriteChaldee) + "audio/" + bookId + ".mp3");
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (IOException e) {
            // Releases here too, so a source that cannot be set leaves no half-built player
            // behind.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
