/*
 * Receives each recognizer message key with its data, often from a worker thread.
 */
package com.obvotor.speechinterface;

public interface IRecognizerClient {
  void callback(String feedback, Object data);
}
