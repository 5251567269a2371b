/*
 * AsyncTask that turns a tile URL into a cache file name, downloads the tile through
 * ObservationUtils.downloadTile in the background, and then, on the UI thread, adds the returned
 * size to the owner's cacheSize and takes it from freeSpace.
 */
package app.webview;

import android.os.AsyncTask;

import ch.drareren.naturalist.util.ObservationUtils;

public final class TileSaveTask extends AsyncTask<Void, Void, Long>
{
	public final JsViewInterface owner;
	public final String tileUrl;
	public final String urlPrefix;
	public final String subDir;
	public final String cacheRoot;
	public final String mapType;

	public TileSaveTask(final JsViewInterface owner, final String mapType, final String tileUrl, final String urlPrefix, final String subDir, final String cacheRoot)
	{
		this.owner = owner;
		this.tileUrl = tileUrl;
        this.urlPrefix = urlPrefix;
        this.subDir = subDir;
        this.cacheRoot = cacheRoot;
        this.mapType = mapType;
	}

	@Override
	public final Long doInBackground(final Void... params)
	{
		String tileFilePath;

		if(mapType.equals("WMTS"))
		{
			// For WMTS, the cut point is the index of the first '{' in the urlPrefix template,
			// applied to the real tileUrl.
			final String firstPart = tileUrl.substring(urlPrefix.indexOf('{'), tileUrl.length());

			// Separators become underscores and then the common image extensions are put back:
			// "3/4/5.png" becomes "3_4_5.png".
			tileFilePath = firstPart
					.replace("/", "_")
					.replace(".", "_")
					.replace("&", "_")
					.replace("=", "_")
					.replace("_png", ".png")
					.replace("_jpeg", ".jpeg")
					.replace("_jpg", ".jpg");
		}
		else
		{
			final String firstPart = tileUrl.substring(urlPrefix.length());

			tileFilePath = firstPart
					.replace("/", "_")
					.replace(".", "_")
					.replace("&", "_")
					.replace("=", "_")
					.replace("_png", ".png")
					.replace("_jpeg", ".jpeg")
					.replace("_jpg", ".jpg");
		}

		// The cacheRoot prefix is added only when subDir is empty.
		if(subDir.equals("")) {
			tileFilePath = cacheRoot + tileFilePath;
		}

		// The owner's cacheDirName is passed along, and the size returned is what onPostExecute
		// adds to the totals.
		return ObservationUtils.downloadTile(tileUrl, tileFilePath, owner.cacheDirName);
	}

	@Override
	public final void onPostExecute(final Long sizeLong)
	{
		owner.cacheSize += sizeLong;
		owner.freeSpace -= sizeLong;
	}
}
