package ch.drareren.naturalist.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import logging.AppLog;

public final class JsConsoleClient extends WebChromeClient {
   /**
    * Returning true marks the message as handled. Every console message also switches
    * ObservationUtils.isDebugMode on.
    */
   public boolean onConsoleMessage(ConsoleMessage cm) {
      String message = cm.message();
      AppLog.d("Drareren JS", message + " line " + cm.lineNumber() + " of " + cm.sourceId());
      ObservationUtils.logger.setCustomKey("NaturaList JS", message);
      ObservationUtils.isDebugMode = true;
      return true;
   }
}
