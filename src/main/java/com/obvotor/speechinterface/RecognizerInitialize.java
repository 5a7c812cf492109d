/*
 * Runs Recognizer.initializeASR on its own thread, so initialize returns while the model loads.
 */
package com.obvotor.speechinterface;

import java.util.logging.Logger;

public class RecognizerInitialize implements Runnable
{
	private Logger logger = Logger.getLogger("com.obvotor.speechinterface.RecognizerInitailize");
	private Recognizer recognizer;

	public RecognizerInitialize(Recognizer recog)
	{
		this.recognizer = recog;
	}

	public void run()
	{
		logger.info("RecognizerInitialize running");
		recognizer.initializeASR();
	}

}
