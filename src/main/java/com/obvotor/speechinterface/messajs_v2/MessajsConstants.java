/*
 * Shared constants for the messajs bridge: a default URI and chunk size, the command words the ASR
 * listener matches at the start of incoming text, the messajs.js function names that the processor
 * writes into script strings, and the kind values that mjsBegin compares.
 */
package com.obvotor.speechinterface.messajs_v2;

/**
 * 
 * Constants associated with Messajs processes
 *
 */
public class MessajsConstants {
	public static final String DEFAULT_URI = "urn:ASRApplet:test";
	public static final int DEFAULT_CHUNKSIZE = 1024;

	//Recording commands
	public static final String COMMAND_RECORDING_START = "startrecording";
	public static final String COMMAND_RECORDING_STOP = "stoprecording";
	public static final String COMMAND_RECORDING_PLAY = "playrecording";

	//Recognition commands
	public static final String COMMAND_INITIALIZE = "initialize";
	/**
	 * These two commands expect an argument after a space, which the listener passes on to the
	 * recognizer.
	 */
	public static final String COMMAND_RECOGNIZE = "recognize";
	public static final String COMMAND_SETCLIENT = "setclient";

	//Commands stemming from messajs API set
	public static final String COMMAND_EXTERNAL_POST = "Messajs.post";
	public static final String COMMAND_EXTERNAL_POSTED = "Messajs.posted";
	public static final String COMMAND_EXTERNAL_SEND = "Messajs.send";
	public static final String COMMAND_EXTERNAL_WRITTEN = "Messajs.written";

	//Useful read/write information
	public static final String COMMAND_KIND_READ = "read";
	public static final String COMMAND_KIND_WRITE = "write";
}
