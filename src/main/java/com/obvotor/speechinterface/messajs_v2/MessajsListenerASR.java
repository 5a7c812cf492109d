/*
 * Turns text commands delivered by MessajsProcessor into calls on a Recognizer, and turns the
 * Recognizer's callbacks back into text replies sent through the same processor. An incoming
 * message may start with a sender and a comma; that sender is remembered and every later reply
 * goes to it. setProcessor, called by registerListener, must run before any callback arrives,
 * because replies are sent through the processor.
 */
package com.obvotor.speechinterface.messajs_v2;

import com.obvotor.speechinterface.IRecognizer;
import com.obvotor.speechinterface.IRecognizerClient;
import com.obvotor.speechinterface.Recognizer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener for received messages from messajs.js.
 */
public class MessajsListenerASR implements IMessajsListener, IRecognizerClient {
	private static final Logger logger = Logger
			.getLogger("com.obvotor.speechinterface.messajs_v2.MessajsListenerASR.DEBUG");

	private MessajsProcessor _processor;

	private Recognizer _recognizer;
	/**
	 * Sender from the latest message that had a comma. Replies go here, and it stays "Unknown"
	 * until such a message arrives.
	 */
	private String _lastCommandFrom;
	private Boolean _recording = false;

	/**
	 * Constructor.
	 * 
	 * @param recognizer
	 *            Recognizer object used for ASR.
	 */
	public MessajsListenerASR(Recognizer recognizer) {
		_recognizer = recognizer;
		_lastCommandFrom = "Unknown";
	}

	public void messajsReceived(String message, String mime, String url) {
		String command;

		logger.info(String.format("Received: '%s'", message));

		// Example: "page1,recognize hello" sets the sender to "page1" and leaves "recognize hello"
		// to be matched below.
		command = extractLastFromData(message);

		// Matching is by prefix, so arguments after the command word do not change the branch;
		// commands that match nothing are ignored.
		if (command.startsWith(MessajsConstants.COMMAND_INITIALIZE)) {
			logger.info("Command: Initialize");
			asrInitialize(command);
		} else if (command.startsWith(MessajsConstants.COMMAND_RECORDING_START)) {
			logger.info("Command: Recording Start");
			asrRecordingStart();
		} else if (command.startsWith(MessajsConstants.COMMAND_RECORDING_STOP)) {
			logger.info("Command: Recording Stop");
			asrRecordingStop();
		} else if (command.startsWith(MessajsConstants.COMMAND_RECORDING_PLAY)) {
			logger.info("Command: Recording Play");
			asrRecordingPlay();
		} else if (command.startsWith(MessajsConstants.COMMAND_RECOGNIZE)) {
			logger.info("Command: Recognize");
			asrRecognize(command);
		}
	}

	/**************************************************************************
	 * ASR methods
	 **************************************************************************/
	private void asrInitialize(String command) {
		String[] parts;

		// Only the first token after the command is used, e.g. "initialize g.xml" passes "g.xml";
		// with no argument nothing happens.
		parts = command.split(" ");
		if (parts.length > 1) {
			_recognizer.initialize(parts[1], this);
		}
	}

	private void asrRecordingStart() {
		_recording = true;

		try {
			_recognizer.startRecording(false);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private void asrRecordingStop() {
		// A stop reaches the recognizer only after a start; the flag is cleared either way, so a
		// repeated stop is ignored.
		if (_recording) {
			try {
				_recognizer.stopRecording();
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		_recording = false;
	}

	private void asrRecordingPlay() {
		try {
			_recognizer.playbackRecording(1.0f);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private void asrRecognize(String command) {
		String[] parts;

		parts = command.split(" ");
		if (parts.length > 1) {
			try {
				_recognizer.recognize(parts[1]);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				// The failure is reported through callback, so the sender receives the failure
				// infoType just as it would from the recognizer.
				callback(IRecognizer.RECOGNIZE_FAILED, e);
			}
		}
	}

	/**
	 * Processes incoming data and extracts source URI.
	 * 
	 * Incoming data may contain both source and data otherwise sent in the "To"
	 * attribute of a Messaj. Format is "from,command [parm1 [parm2 ...]]"
	 * 
	 * 
	 * @return Remainder of incoming data, not including source URI
	 */
	private String extractLastFromData(String data) {
		if (data != null && data.length() > 0) {
			// Split with a limit of 2 keeps later commas in the command: "a,b,c" gives sender "a"
			// and command "b,c". Empty or comma-less data comes back unchanged, and the sender
			// stays the same.
			if (data.contains(",")) {
				_lastCommandFrom = data.split(",")[0];
				return data.split(",", 2)[1];
			}
		}

		return data;
	}

	/**************************************************************************
	 * Recognizer callback method. 
	 **************************************************************************/
	/**
	 * Callback from Recognizer.
	 * 
	 * Receiving results from Recognizer, forward to Messajs processor
	 * 
	 * @param infoType
	 *            info type from Recognizer
	 * @param param
	 *            parameters from Recognizer
	 */
	public void callback(String infoType, Object param) {
		String retVal, sPass1, sPass2, sResult;
		String[] parts;
		String paramText = "";

		if (param != null) {
			paramText = param.toString();
		}

		logger.info("MessajsListenerASR.java VVVVVVVVVVVVVVVVVVVVVVVVVVVVV callback()... infoType='"
				+ infoType + "', param='" + paramText + "'");

		if (infoType.length() > 0) {
			if (infoType.contains(IRecognizer.RECOGNIZE_RESULT)) {
				// Double quotes are removed and single quotes become carets so the fields cannot
				// close the quoted reply. The text is then split on commas: fields 1, 2 and 8
				// become pass1, pass2 and result, and any field that is missing stays empty.
				parts = param.toString().replaceAll("\"", "").replaceAll("'", "^")
						.split(",");
				sPass1 = "";
				sPass2 = "";
				sResult = "";

				if (parts.length > 1) {
					sPass1 = parts[1];
				}
				if (parts.length > 2) {
					sPass2 = parts[2];
				}
				if (parts.length > 8) {
					sResult = parts[8];
				}

				retVal = String
						.format("{ 'namespace':'recognizer',  'command':'recognized', 'pass1':'%s', 'pass2':'%s', 'result':'%s' }",
								sPass1, sPass2, sResult);
				
				logger.info("retVal=" + retVal);
				
				_processor.send(retVal.replace('"', '\''), _lastCommandFrom, "text");
			} else if (infoType.contains(IRecognizer.INITIALIZE_RESULT)) {
				_processor.send("initialized", _lastCommandFrom, "text");
			} else if (infoType.contains("recordingS") || infoType.equals(IRecognizer.RECOGNIZE_FAILED)) {
				_processor.send(infoType, _lastCommandFrom, "text");
			}
		}
	}

	@Override
	public void setProcessor(MessajsProcessor processor) {
		_processor = processor;
	}
}
