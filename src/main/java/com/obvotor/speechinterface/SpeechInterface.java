/*
 * Static front end over the native speech library, where each method passes its arguments
 * unchanged to the matching SpeechInterfaceJNI method. loadLibraryInternal has to load the library
 * before any other call, because the native methods are not linked until then. initialize and
 * samplerate return the native values directly.
 */
package com.obvotor.speechinterface;

public class SpeechInterface implements SpeechInterfaceConstants {
  public static int initialize(String jconf_filename) {
    return SpeechInterfaceJNI.initialize(jconf_filename);
  }

  public static float samplerate() {
    return SpeechInterfaceJNI.samplerate();
  }

  public static returnMap recognize(String audio_filename, String gramlist) {
    // The native call returns the address of a result structure, which is handed with true to the
    // returnMap constructor; the other recognize calls and get_record_drawables repeat this
    // pattern.
    return new returnMap(SpeechInterfaceJNI.recognize(audio_filename, gramlist), true);
  }

  public static returnMap recognize_pronunciation(String audio_filename, String left, String center, String right, float norm1, float norm2, float norm3, float norm4) {
    return new returnMap(SpeechInterfaceJNI.recognize_pronunciation(audio_filename, left, center, right, norm1, norm2, norm3, norm4), true);
  }

  public static returnMap recognize_duration(String audio_filename, String left, String right, String dur1, String dur2, float norm1, float norm2, float norm3, float norm4) {
    return new returnMap(SpeechInterfaceJNI.recognize_duration(audio_filename, left, right, dur1, dur2, norm1, norm2, norm3, norm4), true);
  }

  public static returnMap get_record_drawables(String audio_filename, int frequency, int width) {
    return new returnMap(SpeechInterfaceJNI.get_record_drawables(audio_filename, frequency, width), true);
  }

  public static void loadLibraryInternal(String libraryName) {
    SpeechInterfaceJNI.loadLibraryInternal(libraryName);
  }
  
}
