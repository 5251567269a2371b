/*
 * Turns an off/on timing array into a waveform effect that plays once, since -1 selects no repeat
 * index; this needs SDK 26+.
 */
package ch.drareren.naturalist.util;

import android.os.VibrationEffect;

public abstract class VibrationUtils {
   public static VibrationEffect createWaveform(long[] pattern) {
      return VibrationEffect.createWaveform(pattern, -1);
   }
}
