/*
 * Runs the search off the UI thread and reports on it on the UI thread. doInBackground maps the
 * outcome to a code: 3 found, 5 nothing found, 1 network failure, 2 any other failure.
 * onPostExecute first posts MapActivityUiRunnable with 9 to the map activity, then either centers
 * the web map on the point or shows the matching dialog.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.GeoPoint;
import app.sync.DrarerenSync;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Background task searching a geo-point on the server. The map is centered on the found location thanks to the
 * JS function centerMapAt(). An alert dialog is displayed in case of error while searching.
 */
public final class MapDownloadTask extends AsyncTask<String, Integer, Integer>
{
    static private final int RESULT_OK = 3;
    static private final int RESULT_CONNECTION_ERROR = 1;
    static private final int RESULT_ERROR = 2;

    public final MapActivity mapActivity;
    public final MapActivity dialogActivity;
    public final long mapId;

    /**
     * Written by doInBackground and read by onPostExecute only for result 3; AsyncTask makes the
     * background write visible there. It stays null when nothing was found.
     */
    public GeoPoint point;

    /**
     * @param dialogActivity this activity will be used to show an error alert dialog.
     */
    public MapDownloadTask(MapActivity mapActivity, MapActivity dialogActivity, long mapId)
    {
        this.mapActivity = mapActivity;
        this.dialogActivity = dialogActivity;
        this.mapId = mapId;
    }

    @Override
    public final Integer doInBackground(String... params)
    {
        int result = -1;
        try
        {
            DrarerenSync mapSync = new DrarerenSync(this.mapActivity);
            // Exactly three search strings are expected; fewer cause an
            // ArrayIndexOutOfBoundsException, which the generic catch turns into RESULT_ERROR.
            this.point = mapSync.searchGeoPoint(this.mapId, params[0], params[1], params[2]);
            if (this.point != null)
            {
                result = RESULT_OK;
            }
            else
            {
                // nothing found for the search
                result = 5;
            }
        }
        catch (UnknownHostException | SocketTimeoutException | SocketException e)
        {
            // Host lookup, timeout and socket failures are reported as connection errors,
            // separately from the general case below.
            result = RESULT_CONNECTION_ERROR;
        }
        catch (Exception e)
        {
            result = RESULT_ERROR;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Integer result)
    {
        // Posted before the switch, so it runs whatever the result.
        this.mapActivity.runOnUiThread(new MapActivityUiRunnable(this.mapActivity, 9));

        // A result other than 1, 2, 3 or 5 shows nothing.
        switch(result)
        {
            case RESULT_OK:
                // Longitude is passed before latitude, then 1: a point at latitude 46.5 and
                // longitude 6.6 loads "javascript: centerMapAt(6.6, 46.5,1);".
                this.mapActivity.webView.loadUrl("javascript: centerMapAt(" + this.point.getLongitude() + ", " + this.point.getLatitude() + ",1);");
                break;
            case RESULT_CONNECTION_ERROR:
                // No dialog is shown without a dialog activity or while it is finishing, since an
                // AlertDialog needs a live window.
                if (this.dialogActivity != null && !this.dialogActivity.isFinishing())
                {
                    new AlertDialog.Builder(this.dialogActivity).
                            setTitle(R.string.preference_map_download_map_connection_error_title).
                            setMessage(R.string.preference_map_download_map_connection_error_message).
                            setPositiveButton(android.R.string.ok, null).
                            create().
                            show();
                }
                break;
            case RESULT_ERROR:
                if (this.dialogActivity != null && !this.dialogActivity.isFinishing())
                {
                    new AlertDialog.Builder(this.dialogActivity).
                            setTitle(R.string.preference_map_download_map_general_error_title).
                            setMessage(R.string.preference_map_download_map_general_error_message).
                            setPositiveButton(android.R.string.ok, null).
                            create().
                            show();
                }
                break;
            case 5:
                if (this.dialogActivity != null && !this.dialogActivity.isFinishing())
                {
                    new AlertDialog.Builder(this.dialogActivity).
                            setTitle(R.string.preference_map_download_map_no_data_title).
                            setMessage(R.string.preference_map_download_map_no_data_message).
                            setPositiveButton(android.R.string.ok, null).
                            create().
                            show();
                }
                break;
        }
    }
}
