/*
 * Runs one recognition on a background thread, started by Recognizer.recognize.
 */
package com.obvotor.speechinterface;

import java.util.logging.Logger;

public class RecognizerRecognize implements Runnable
{
  private Logger logger = Logger.getLogger("com.obvotor.speechinterface.RecognizerRecognize");
  private Recognizer recognizer;
  /**
   * Comma-separated grammar names; recognizeFile splits them when fetching files in wan mode.
   */
  private String grammarBundle;
  private String soundFilename;

  public RecognizerRecognize(Recognizer recog, String grammarBundle, String soundFilename)
  {
    this.recognizer = recog;
    this.grammarBundle = grammarBundle;
    this.soundFilename = soundFilename;
  }

  public void run()
  {
    logger.info("RecognizerRecognize running");
    try {
      recognizer.recognizeFile(grammarBundle, soundFilename);
    }
    catch (NotInitializedException e)
    {
      // Sent through the callback because no caller waits on this thread to catch it.
      recognizer.sendResponse(IRecognizer.RECOGNIZE_FAILED, e);
    }
  }
}
