/*
 * Calls the playback fragment's queuePlayback whenever its MediaPlayer finishes a recording.
 */
package app.listeners;

import android.media.MediaPlayer;

import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final PlaybackFragment fragment;

    public PlaybackCompletionListener(PlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        fragment.queuePlayback();
    }
}
