/*
 * Callback that receives integer progress updates and then a final completion signal.
 */
package ch.drareren.naturalist.util;

public interface ProgressListener {
   void onProgress(int progress);

   void onFinished();
}
