package com.obvotor.speechinterface;

/**
 * Exception to indicate that the recognizer was called for an action that 
 * required it to be initiallized.
 * 
 * @see Recognizer#initialize(String, IRecognizerClient)
 */
public class NotInitializedException
    extends Exception
{
	
}
