/*
 * Sends the session id and layer list to the server on a background thread, then only logs the
 * outcome and touches no UI. The result code travels from doInBackground to onPostExecute.
 */
package app.mapdownload;

import android.os.AsyncTask;

import logging.AppLog;
import app.sync.DrarerenSync;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports a map download to the server.
 */
public final class SendDownloadInfoTask extends AsyncTask {
   public final List layerList;
   public final long sessionId;
   public final String serverUrl;
   public final String userName;
   public final String transferKey;

   /**
    * userId is kept as userName and authKey as transferKey, and both go to DrarerenSync in
    * that order.
    */
   public SendDownloadInfoTask(long sessionId, ArrayList layerList, String serverUrl, String userId, String authKey) {
      super();
      this.layerList = layerList;
      this.sessionId = sessionId;
      this.serverUrl = serverUrl;
      this.userName = userId;
      this.transferKey = authKey;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      Integer result;

      try {
         AppLog.info("Faunalog", "Download before new ConnectionManager");
         DrarerenSync sync = new DrarerenSync(this.serverUrl, this.userName, this.transferKey);
         // The code is 3 when the server answers exactly "OK" and 5 for any other answer. A null
         // answer also gives 5, because equals is called on the literal.
         result = "OK".equals(sync.sendMapDownloadInfo(this.sessionId, this.layerList)) ? 3 : 5;
      } catch (UnknownHostException | SocketException e) {
         result = 1;
      } catch (Exception e) {
         result = 2;
      }
      return result;
   }

   @Override
   public final void onPostExecute(Object obj) {
      // Each code maps to one log line: 1 is a connection failure, 2 an error, 3 success and 5 not
      // found. Any other value logs nothing.
      int resultCode = (Integer)obj;
      String message;
      if (resultCode != 1) {
         if (resultCode != 2) {
            if (resultCode != 3) {
               if (resultCode == 5) {
                  message = "SendDownloadInfoTask : LOADING_NOT_FOUND";
                  AppLog.warn("Faunalog", message);
               }
            } else {
               message = "SendDownloadInfoTask : LOADING_SUCCESS";
               AppLog.info("Faunalog", message);
            }
         } else {
            message = "SendDownloadInfoTask : LOADING_ERROR";
            AppLog.warn("Faunalog", message);
         }
      } else {
         message = "SendDownloadInfoTask : LOADING_CONNECTION_FAIL";
         AppLog.warn("Faunalog", message);
      }

   }

}
