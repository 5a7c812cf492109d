/*
 * Holds the native returnMap size limit, fetched when the interface initializes.
 */
package com.obvotor.speechinterface;

public interface SpeechInterfaceConstants {
  public final static int RETURNMAP_MAX_SIZE = SpeechInterfaceJNI.RETURNMAP_MAX_SIZE_get();
}
