/*
 * Declares the speech recognizer contract: initialize it with a language and a client, record
 * audio, then run recognition against a named grammar. Results come back through the client's
 * callback under the message keys defined here.
 */
package com.obvotor.speechinterface;

import java.util.List;

public interface IRecognizer {

  static final String APPLET_INITIALIZED = "appletInitailized";
  static final String APPLET_EXCEPTION = "appletException";

  static final String GRAMMAR_LIST = "grammarList";
  static final String GRAMMAR_PHRASES = "grammarPhrases";

  /**
   * In Recognizer, INITIALIZE_RESULT carries a map of success and samplerate, and RECOGNIZE_RESULT
   * carries a comma-separated string of quoted values.
   */
  static final String INITIALIZE_RESULT = "initialize_result";
  static final String RECOGNIZE_RESULT = "recognize_result";
  static final String RECOGNIZE_FAILED = "recognize_failed";

  /**
   * Recognizer runs this on a new thread and returns at once, so wait for isInitialized or
   * INITIALIZE_RESULT before recording.
   */
  void initialize(String lang, IRecognizerClient client);

  Boolean isInitialized();

  float getSampleRate() throws NotInitializedException;

  void startRecording(boolean withVolume) throws RecorderBusyException, NotInitializedException;

  void startRecording(String filename, boolean withVolume) throws RecorderBusyException, NotInitializedException;

  void stopRecording() throws NotInitializedException;

  boolean isRecording();

  String getRecordingFileName();

  byte[] getRecordingData();

  void recognize(String grammar) throws NotInitializedException;

  void recognize(String grammar, String filename) throws NotInitializedException;

  List<String> getGrammarNames();

  List<String> getGrammarPhrases(String grammar);
}
