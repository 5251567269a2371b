/*
 * Lists species playback sounds in a panel of the map screen. loadSpecies fills four parallel
 * lists from a JSON array: display names looked up through the species DAO in the preferred
 * language, species ids, file names and downloaded flags. It also starts a background download for
 * each sound file not yet in the app's files directory. onViewCreated binds the views, shows the
 * map's show-playback button only when entries exist, and attaches the toggle and item listeners.
 * If the view is destroyed while a sound plays, the sound is stopped and its species and time span
 * are handed to the parent fragment's queue.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsMapFragment;
import ch.drareren.naturalist.ui.addobservation.ObservationItemClickListener;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.IdHolder;

import com.fasterxml.jackson.databind.JsonNode;

import de.greenrobot.dao.AbstractDao;

import app.actions.HomeListTask;

import app.listeners.PlaybackToggleListener;

import app.adapters.PlaybackMapAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PlaybackFragment extends Fragment {
    public static final int NONE = 0;
    public SharedPreferences preferences;
    public PlaybackMapAdapter playbackAdapter;

    /**
     * These four lists are parallel: loadSpecies appends to each of them once per JSON element, so
     * index i in every list describes the same entry. selectedIndex points into them and is -1
     * when nothing is selected.
     */
    public final ArrayList<String> speciesNames = new ArrayList<>();
    public final ArrayList<String> fileNames = new ArrayList<>();
    public final ArrayList<Boolean> downloadedFlags = new ArrayList<>();
    public final ArrayList<String> speciesIds = new ArrayList<>();
    public int selectedIndex = -1;
    public Boolean hasItems = false;
    public LinearLayout playbackContainer;
    public ListView playbackList;
    public boolean isLoaded;

    /**
     * queuePlayback pairs this start value with an end time in whole seconds (currentTimeMillis /
     * 1000).
     */
    public Long startTime;

    public MediaPlayer mediaPlayer;
    public ImageButton showPlaybackButton;

    public RelativeLayout emptyView;

    public PlaybackFragment() {
        // Required empty public constructor
        startTime = 0L;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        // Holds the per-group species-language choices read by loadSpecies.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

   }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public final void onDestroyView(){
        // Playback is queued only if it was still running; queuePlayback then needs a valid
        // selectedIndex.
        if (mediaPlayer!=null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            queuePlayback();
        }
        super.onDestroyView();

    }

    public final void queuePlayback() {
        IdHolder favoriteLocation = new IdHolder();
        // With selectedIndex at -1 the list lookup throws. The queued item holds the species id
        // (thirdId), the start (firstId) and the end in seconds (secondId).
        favoriteLocation.thirdId = Long.parseLong((String) speciesIds.get(selectedIndex));
        favoriteLocation.firstId = startTime;
        favoriteLocation.secondId = System.currentTimeMillis()/1000;
        // Without a parent nothing is queued; a parent of another type than TwoPanelsMapFragment
        // fails the cast.
        if( getParentFragment() != null ) {
            ((TwoPanelsMapFragment) getParentFragment()).addToPlayBackQueue(favoriteLocation);
        }
    }

    public final void loadSpecies(JsonNode jsonNode, DaoSession mDaoSession){
        AbstractDao<Specie, Long> dao = mDaoSession.getSpecieDao();
        for (int i=0;i< jsonNode.size();i++){
            Long speciesId = null;
            // The id arrives as text and is parsed to a long; each element needs both "id_species"
            // and "url".
            speciesId = Long.parseLong(jsonNode.get(i).get("id_species").textValue());
            String arrayStr = jsonNode.get(i).get("url").textValue();
            int lastIndex = arrayStr.lastIndexOf("/");
            // The file name is everything after the last "/", e.g. ".../sounds/a.mp3" gives
            // "a.mp3"; a URL without a slash is used whole, because lastIndexOf returns -1.
            String fileName = arrayStr.substring(lastIndex + 1, arrayStr.length());
            String speciesName;
            long taxo_group_id = ObservationUtils.getTaxoGroupIdOfSpecie(getActivity(), speciesId);
            String defaultLanguageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());

            // The language is chosen per taxonomic group, with a preference key built from the
            // group id. It is stored as a string and parsed to an int, with the device locale's
            // language id as the default.
            int languageSpeciesId = Integer.parseInt(preferences.getString("preference_key_species_lang_"+ taxo_group_id, defaultLanguageId));
            Specie specie = dao.load(speciesId);
            speciesName = specie.getName(languageSpeciesId);
            speciesNames.add(speciesName);
            speciesIds.add(speciesId.toString());
            fileNames.add(fileName);
            File filesDir = getActivity().getApplicationContext().getFilesDir();
            File fullPath = new File(filesDir, fileName);
            // A file that is not there yet is flagged false. The download then runs in the thread
            // pool, so several can run at once, and the flag is not updated in this method.
            if (fullPath.exists()){
                downloadedFlags.add(true);
            } else {
                downloadedFlags.add(false);
                String filesPath = getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
                HomeListTask download = new HomeListTask(
                        getActivity(),
                        arrayStr,   // url
                        filesPath); // path
                download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        playbackContainer = (LinearLayout) getView().findViewById(R.id.playback_container);
        playbackList = (ListView) getView().findViewById(R.id.playbacks);
        isLoaded = false;
        emptyView = (RelativeLayout) getView().findViewById(R.id.playbacks_empty);

        ImageView closeButton = (ImageView) getView().findViewById(R.id.header_playbacks_close);
        showPlaybackButton = (ImageButton) getActivity().findViewById(R.id.map_button_show_playback);
        // hasItems only sees entries added by loadSpecies before the view was created.
        hasItems = speciesNames.size() > 0 ;
        if ( hasItems ){
            showPlaybackButton.setVisibility(View.VISIBLE);
        }
        closeButton.setOnClickListener(new PlaybackToggleListener(this, 0));
        showPlaybackButton.setOnClickListener(new PlaybackToggleListener(this, 1));

        playbackList.setOnItemClickListener(new ObservationItemClickListener(this, 2));
    }
}
