package ch.drareren.naturalist.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import logging.AppLog;

public final class JsConsoleClient extends WebChromeClient {
   /**
    * Returning true marks the message as handled. Every console message also switches
    * AppUtils.isDebugMode on.
    */
   public boolean onConsoleMessage(ConsoleMessage cm) {
      String message = cm.message();
      AppLog.d("Drareren JS", message + " line " + cm.lineNumber() + " of " + cm.sourceId());
      AppUtils.logger.d("NaturaList JS", message);
      AppUtils.isDebugMode = true;
      return true;
   }
}
