/*
 * One item-click handler serves three screens, and the mode chooses how the owner is cast and
 * used. Mode 0 opens a popup menu on a MapActivity observation row, wired to
 * MapObservationMenuListener. Mode 1 saves the clicked row id as the atlas code of an
 * AtlasActivity's observation and finishes with RESULT_OK. Any other mode plays or stops a
 * downloaded recording in a PlaybackFragment, records the species as played in preferences and
 * refreshes the row icons. The owner must match the mode, or the cast fails.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import logging.AppLog;
import app.listeners.PlaybackCompletionListener;

public final class ObservationItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    /**
     * Despite its name, this holds the owning screen (MapActivity, AtlasActivity or
     * PlaybackFragment), not an adapter.
     */
    public final Object arrayAdapter;

    public ObservationItemClickListener(Object owner, int mode) {
        this.mode = mode;
        this.arrayAdapter = owner;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int mode = this.mode;
        Object owner = this.arrayAdapter;
        switch (mode) {
            case 0:
                MapActivity mapActivity = (MapActivity) owner;
                // Negative positions are logged and ignored before anything is read from
                // observations.
                if (position < 0) {
                    AppLog.d("Drareren", "MapActivity listView.setOnItemClickListener position:" + position);
                    return;
                }
                PopupMenu popupMenu = new PopupMenu(mapActivity, view);
                // setForceShowIcon exists only from API 29, so older devices show the menu without
                // icons.
                if (Build.VERSION.SDK_INT >= 29) {
                    popupMenu.setForceShowIcon(true);
                }
                popupMenu.getMenuInflater().inflate(R.menu.activity_map_detail, popupMenu.getMenu());
                Observation observation = (Observation) mapActivity.observations.get(position);
                popupMenu.setOnMenuItemClickListener(new MapObservationMenuListener(mapActivity, observation, position));
                popupMenu.show();
                return;
            case 1:
                AtlasActivity atlasActivity = (AtlasActivity) owner;
                try {
                    Observation atlasObservation = DaoSessionHelper.openSession(atlasActivity, true).getObservationDao().load(atlasActivity.observationId);
                    // The adapter row id becomes the atlas code, narrowed to int.
                    atlasObservation.setAtlas_code((int) id);
                    atlasObservation.update();
                    // -1 is Activity.RESULT_OK. Together with finish(), it returns the update to
                    // the activity that started this screen.
                    atlasActivity.setResult(-1);
                    atlasActivity.finish();
                } catch (IllegalStateException e) {
                    AppLog.d("Drareren", "Error AltasActivity onCreate:" + e.getMessage());
                    atlasActivity.logger.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                return;
            default:
                PlaybackFragment playbackFragment = (PlaybackFragment) owner;
                if (position < 0) {
                    return;
                }
                // Rows whose recording isn't downloaded ignore clicks.
                if (playbackFragment.downloadedFlags.get(position).booleanValue()) {
                    SharedPreferences.Editor editor = playbackFragment.preferences.edit();
                    // playback_played is a comma-separated list of species ids. From "" a click on
                    // 12 stores "12". A later click on 15 splits to [12], appends 15 and stores
                    // "12,15,". Clicking 12 again splits "12,15," to [12, 15], because split drops
                    // the trailing empty piece; it finds 12 and writes nothing.
                    String played = playbackFragment.preferences.getString("playback_played", "");
                    if (played.equals("")) {
                        editor.putString("playback_played", playbackFragment.speciesIds.get(position));
                    } else {
                        ArrayList<String> playedList = new ArrayList<>(Arrays.asList(played.split(",")));
                        String speciesId = playbackFragment.speciesIds.get(position);
                        if (!playedList.contains(speciesId)) {
                            playedList.add(speciesId);
                            StringBuilder sb = new StringBuilder();
                            for (String playedId : playedList) {
                                sb.append(playedId);
                                sb.append(",");
                            }
                            editor.putString("playback_played", sb.toString());
                        }
                    }
                    editor.apply();
                    Integer playbackImage;
                    // Clicking the row that is currently playing stops it and shows the play icon
                    // instead of restarting it.
                    if (playbackFragment.mediaPlayer != null && playbackFragment.mediaPlayer.isPlaying() && playbackFragment.selectedIndex == position) {
                        playbackFragment.mediaPlayer.stop();
                        playbackFragment.queuePlayback();
                        playbackImage = R.drawable.playback_play;
                    } else {
                        // A different row stops whatever is playing before it loads its own file.
                        if (playbackFragment.mediaPlayer != null && playbackFragment.mediaPlayer.isPlaying()) {
                            playbackFragment.mediaPlayer.stop();
                            playbackFragment.queuePlayback();
                        }
                        // The recording is read from the app's files directory under the row's
                        // file name.
                        Uri uri = Uri.parse(playbackFragment.getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/" + playbackFragment.fileNames.get(position));
                        playbackFragment.mediaPlayer = MediaPlayer.create(playbackFragment.getActivity(), uri);
                        playbackFragment.selectedIndex = position;
                        playbackFragment.mediaPlayer.start();
                        // The start time is kept in whole seconds.
                        playbackFragment.startTime = System.currentTimeMillis() / 1000;
                        // The completion listener is attached after start(), so each new player
                        // gets its own listener.
                        playbackFragment.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(playbackFragment));
                        playbackImage = R.drawable.playback_playing;
                    }
                    // Every row's icon is reset. The clicked row gets the icon chosen above; the
                    // others show play if downloaded, or the hourglass if not. The loop relies on
                    // the adapter having as many items as speciesNames.
                    for (int index = 0; index < playbackFragment.speciesNames.size(); index++) {
                        HashMap item = (HashMap) playbackFragment.playbackAdapter.getItem(index);
                        if (index == position) {
                            item.put("playback_image", playbackImage);
                        } else {
                            item.put("playback_image", playbackFragment.downloadedFlags.get(index).booleanValue() ? Integer.valueOf(R.drawable.playback_play) : Integer.valueOf(R.drawable.playback_hourglass));
                        }
                    }
                    // Without this notify, the changed icon maps would not be redrawn.
                    playbackFragment.playbackAdapter.notifyDataSetChanged();
                }
                return;
        }
    }
}
