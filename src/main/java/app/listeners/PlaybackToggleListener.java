/*
 * Opens and closes the playback list panel of a PlaybackFragment and keeps the fragment's isLoaded
 * flag in step. Mode 0 only closes an open panel and also stops any running playback. Every other
 * mode toggles: it builds a fresh adapter and shows the panel when closed, or hides it when open.
 * When the fragment sits in a MapActivity, the map buttons are hidden while the panel is open and
 * shown again when it closes.
 */
package app.listeners;

import android.view.View;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;

import app.adapters.PlaybackMapAdapter;
import listeners.ClickListenerBase;

import java.util.ArrayList;
import java.util.HashMap;

public final class PlaybackToggleListener extends ClickListenerBase {
    private final PlaybackFragment fragment;
    private final int mode;

    public PlaybackToggleListener(PlaybackFragment fragment, int mode) {
        super(100L);
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onSingleClick(View view) {

        switch(mode){
            case(0):
                // Mode 0 does nothing when the panel is already closed.
                if (fragment.isLoaded) {
                    fragment.playbackContainer.setVisibility(View.GONE);

                    if (fragment.getActivity() instanceof MapActivity) {
                        ((MapActivity) fragment.getActivity()).showMapButtons();
                    }

                    fragment.playbackList.setVisibility(View.GONE);
                    fragment.emptyView.setVisibility(View.GONE);
                    fragment.showPlaybackButton.setBackgroundColor(ContextCompat.getColor(fragment.getActivity(), R.color.colorAccent));
                    fragment.isLoaded = false;

                    // A running recording is stopped and queuePlayback is called, since stopping
                    // here does not go through the completion listener.
                    if(fragment.mediaPlayer != null && fragment.mediaPlayer.isPlaying()){
                        fragment.mediaPlayer.stop();
                        fragment.queuePlayback();
                    }
                }
                break;
            default:
                // isLoaded is the open/closed state shared by both modes, so mode 0 closing the
                // panel makes the next toggle open it again.
                if (!fragment.isLoaded) {
                    ArrayList items = new ArrayList();

                    // speciesNames and downloadedFlags are parallel lists read by the same index,
                    // so downloadedFlags must be at least as long as speciesNames.
                    for(int index = 0; index < fragment.speciesNames.size(); ++index) {
                        java.util.Map map = new HashMap();
                        map.put("speciesName", fragment.speciesNames.get(index));
                        map.put("isAvailable", fragment.downloadedFlags.get(index));
                        boolean isPlaying;
                        // A row shows as playing only if the player is running and that row is the
                        // fragment's selectedIndex.
                        if (fragment.mediaPlayer != null && fragment.mediaPlayer.isPlaying() && fragment.selectedIndex == index) {
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }

                        int imageResource;
                        // Example: a species not yet downloaded gets the hourglass; a downloaded
                        // one at selectedIndex while playing gets the playing icon; any other
                        // downloaded one gets the play icon.
                        if ((Boolean) fragment.downloadedFlags.get(index)) {
                            imageResource = isPlaying ? R.drawable.playback_playing : R.drawable.playback_play;
                        } else {
                            imageResource = R.drawable.playback_hourglass;
                        }

                        map.put("playback_image", imageResource);
                        items.add(map);
                    }

                    // The from keys are paired by position with the to view ids: the species name
                    // goes to the title and the chosen drawable to the image.
                    String[] from = new String[]{"speciesName", "playback_image"};
                    int[] to = new int[]{R.id.playback_title, R.id.playback_image};
                    PlaybackMapAdapter adapter = new PlaybackMapAdapter(fragment.getActivity(), items, from, to);
                    // The adapter is rebuilt from current state each time the panel opens, so the
                    // icons match the player at that moment.
                    this.fragment.playbackAdapter = adapter;
                    this.fragment.playbackList.setAdapter(this.fragment.playbackAdapter);
                    this.fragment.playbackContainer.setVisibility(View.VISIBLE);
                    this.fragment.playbackList.setVisibility(View.VISIBLE);
                    this.fragment.showPlaybackButton.setBackgroundColor(ContextCompat.getColor(this.fragment.getActivity(), R.color.canvasdrawer_frame));
                    if (this.fragment.getActivity() instanceof MapActivity) {
                        ((MapActivity)this.fragment.getActivity()).hideMapButtons();
                    }

                    this.fragment.isLoaded = true;

                } else {
                    // Closing by toggle hides the panel but, unlike mode 0, does not stop a
                    // running recording.
                    fragment.playbackContainer.setVisibility(View.GONE);
                    fragment.playbackList.setVisibility(View.GONE);
                    fragment.emptyView.setVisibility(View.GONE);
                    fragment.showPlaybackButton.setBackgroundColor(ContextCompat.getColor(fragment.getActivity(), R.color.colorAccent));
                    fragment.isLoaded = false;

                    if (fragment.getActivity() instanceof MapActivity) {
                        ((MapActivity) fragment.getActivity()).showMapButtons();
                    }
                }
        }
    }
}
