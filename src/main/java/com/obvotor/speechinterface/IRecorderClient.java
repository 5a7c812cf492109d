/*
 * Recording events; Recognizer forwards each to its client as a named message.
 */
package com.obvotor.speechinterface;

public interface IRecorderClient {
  void soundLevel(float level);

  void recordingStarted();

  void recordingStopped();

  void recordingFileSaved(String filename);
}
