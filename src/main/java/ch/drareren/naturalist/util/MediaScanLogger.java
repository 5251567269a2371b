/*
 * Completion listener for media scans that logs the scanned path and ignores the returned Uri.
 */
package ch.drareren.naturalist.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

import logging.AppLog;

public final class MediaScanLogger implements MediaScannerConnection.OnScanCompletedListener {
   @Override
   public void onScanCompleted(String path, Uri uri) {
      AppLog.log("TAG", "Finished scanning " + path);
   }
}
