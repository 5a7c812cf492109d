package com.obvotor.speechinterface.messajs_v2;

import java.util.ArrayList;

/**
 * 
 * Class to decode messages to/from Messajs.js.
 *
 */
public class MessajsProcessor {
	/**
	 * Pending messajs: outgoing ones from send and incoming ones opened by mjsBegin. Each is
	 * dropped once fully read or ended.
	 */
	private ArrayList<Messaj> _messajsList;
	private ArrayList<IMessajsListener> _listeners;
	private IMessajsInterface _interface;
	private String _localUri;
	private int _chunkSize;

	/**
	 * Constructor for Messajs processor
	 * 
	 * @param mjsInterface
	 *            Interface used to talk to Messajs class
	 * @param localUri
	 *            URI used by any returning messages
	 * @param chunkSize Maximum chunk size to send at a time
	 */
	public MessajsProcessor(IMessajsInterface mjsInterface, String localUri, int chunkSize) {
		_interface = mjsInterface;
		_messajsList = new ArrayList<Messaj>();
		_listeners = new ArrayList<IMessajsListener>();
		_localUri = localUri;
		_chunkSize = chunkSize;
	}

	/**
	 * Registration of listeners.
	 * 
	 * Register listeners to be alerted of Messaj commands.
	 * 
	 * @param listener
	 *            Listener to be added to list of active notifiers.
	 * @see IMessajsListener
	 */
	public void registerListener(IMessajsListener listener) {
		// A listener registered twice is kept once and told of its processor once.
		if (listener != null && !_listeners.contains(listener)) {
			_listeners.add(listener);
			listener.setProcessor(this);
		}
	}

	/**
	 * Unregistration of listeners.
	 * 
	 * @param listener
	 *            Listener to be removed from list of active notifiers.
	 * @see IMessajsListener
	 */
	public void unregisterListener(IMessajsListener listener) {
		if (listener != null && _listeners.contains(listener)) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Sends out a messaj command.
	 * 
	 * @param message
	 *            Message to be sent.
	 * @param toUri
	 *            URI of messaj destination.
	 * @param mime
	 *            MIME type.
	 * @see MessajsConstants
	 */
	public void send(String message, String toUri, String mime) {
		// Empty ID until messajs.js opens the read with mjsBegin.
		Messaj msj = new Messaj("", mime, toUri, _localUri, _chunkSize, message, Messaj.MessajType.Read);

		// Listed before the JavaScript call so a begin arriving during that call can find it.
		_messajsList.add(msj);
		messajsSend(msj);
	}

	/**
	 * MJS Start (opening) command. 
	 * 
	 * @param id
	 *            ID of Messaj being opened.
	 * @param uri
	 *            URI of Messaj destination.
	 * @param mime
	 *            MIME Type.
	 * @param chunkSize
	 *            Size of messaj chunk.
	 * @param kind
	 *            (Read/Write) Type of message.
	 * @see MessajsConstants
	 */
	public void mjsBegin(String id, String uri, String mime, int chunkSize, String kind) {
		if (kind.equals(MessajsConstants.COMMAND_KIND_WRITE)) {
			// The given URI becomes the source reported to listeners when the messaj ends.
			_messajsList.add(new Messaj(id, mime, uri, chunkSize, Messaj.MessajType.Write));
		} else if (kind.equals(MessajsConstants.COMMAND_KIND_READ)) {
			// Outgoing messajs receive IDs in the order they were sent.
			getFirstReadMessaj().setId(id);
		}
	}

	/**
	 * MJS Read command. 
	 * 
	 * @param id
	 *            ID of Messaj to be read from.
	 * @param offset
	 *            Offset within Messaj to read from.
	 * @see MessajsConstants
	 */
	public void mjsRead(String id, int offset) {
		Messaj msj = getMessaj(id);

		if (msj != null) {
			// Chunks are cut at the offset messajs.js asks for. With 2500 characters and chunk
			// size 1024, offsets 0, 1024 and 2048 return 1024, 1024 and 452 characters; offset
			// 2500 ends it.
			if (offset < msj.getData().length()) {
				if (offset + msj.getChunkSize() < msj.getData().length()) {
					messajsPost(msj, offset, msj.getData().substring(offset,
							offset + msj.getChunkSize()));
				} else {
					messajsPost(msj, offset, msj.getData().substring(offset));
				}
			} else {
				// Read to the end: the messaj is done
				_messajsList.remove(msj);
				messajsPosted(msj, offset);
			}
		}
	}

	/**
	 * MJS Write command. 
	 * 
	 * @param id
	 *            ID of Messaj to be written.
	 * @param offset
	 *            Offset within Messaj to write at.
	 * @param data
	 *            Data cargo to write.
	 * 
	 * @see MessajsConstants
	 */
	public void mjsWrite(String id, int offset, String data) {
		Messaj msj = getMessaj(id);

		if (msj != null) {
			// Data is appended in arrival order; offset is only echoed back, not used for
			// placement.
			msj.setData(msj.getData() + data);
			messajsWritten(msj, offset);
		}
	}

	/**
	 * MJS End (closing) command.
	 * 
	 * Passes the completed data of a written Messaj to all listeners, then
	 * drops the Messaj.
	 * 
	 * @param id
	 *            ID of Messaj to be closed.
	 * @param code
	 *            status code (unused).
	 * @param status
	 *            status text (unused).
	 */
	public void mjsEnd(String id, int code, String status) {
		Messaj msj = getMessaj(id);

		// Only incoming messajs reach listeners; any matched messaj is dropped afterwards.
		if (msj != null && msj.getType().equals(Messaj.MessajType.Write)) {
			for (int i = 0; i < _listeners.size(); i++) {
				_listeners.get(i)
						.messajsReceived(msj.getData(), msj.getMime(), msj.getFrom());
			}
		}
		_messajsList.remove(msj);
	}

	/**************************************************************************
	 * messajs callbacks/commands - to IMessajsInterface 
	 **************************************************************************/
	/**
	 * Sends messaj via interface to messajs.js
	 * 
	 * @param msj
	 *            Messaj object to send
	 */
	private void messajsSend(Messaj msj) {
		// Every value goes inside double quotes in the JavaScript call, so each one is escaped.
		_interface.mjsExternal(String.format("%s(\"%s\",\"%s\",\"%s\",%d);",
				MessajsConstants.COMMAND_EXTERNAL_SEND, escapeJsString(msj.getFrom()),
				escapeJsString(msj.getTo()), escapeJsString(msj.getMime()),
				Integer.valueOf(msj.getChunkSize())));
	}

	/**
	 * Posts a messaj's info back via interface to messajs.js
	 * 
	 * Use messajsPosted() if sending an empty messaj
	 * 
	 * @param msj
	 *            Messaj object to post from
	 * @param offset
	 *            offset within messaj
	 * @param data
	 *            data to post
	 * @see Messaj
	 */
	private void messajsPost(Messaj msj, int offset, String data) {
		_interface.mjsExternal(String.format("%s(\"%s\",%d,\"%s\");",
				MessajsConstants.COMMAND_EXTERNAL_POST, escapeJsString(msj.getId()),
				Integer.valueOf(offset), escapeJsString(data)));
	}

	/**
	 * Indicates a posted messaj via interface to messajs.js
	 * 
	 *
	 * @param msj
	 *            Messaj object to post to
	 * @param count
	 *            Offset reached within the messaj
	 * @see Messaj
	 */
	private void messajsPosted(Messaj msj, int count) {
		_interface.mjsExternal(String.format("%s(\"%s\",%d);",
				MessajsConstants.COMMAND_EXTERNAL_POSTED, escapeJsString(msj.getId()),
				Integer.valueOf(count)));
	}

	/**
	 * Indicates a written messaj via interface to messajs.js
	 * 
	 *
	 * @param msj
	 *            Messaj object to write to
	 * @param count
	 *            Offset within the messaj that was written
	 * @see Messaj
	 */
	private void messajsWritten(Messaj msj, int count) {
		_interface.mjsExternal(String.format("%s(\"%s\",%d);",
				MessajsConstants.COMMAND_EXTERNAL_WRITTEN, escapeJsString(msj.getId()),
				Integer.valueOf(count)));
	}

	/**
	 * Escapes a value for use inside a double-quoted JavaScript string literal.
	 * 
	 * @param value
	 *            Value to escape
	 * @return Escaped value, or null if value is null
	 */
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash and quotes are escaped so the value cannot end the literal early.
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", Integer.valueOf(c)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gets a registered messaj object by its ID
	 * 
	 *
	 * @param id
	 *            ID of Messaj object
	 * @return Messaj object matching ID
	 * @see Messaj
	 */
	private Messaj getMessaj(String id) {
		Messaj msj = null;

		for (int i = 0; i < _messajsList.size(); i++) {
			msj = _messajsList.get(i);
			// First match wins; a null ID never matches.
			if (msj.getId().equals(id)) {
				return msj;
			}
		}

		return null;
	}

	/**
	 * Returns first registered messaj that has no ID yet
	 * 
	 *
	 * @return Messaj object without an ID, or null if none
	 * @see Messaj
	 */
	private Messaj getFirstReadMessaj() {
		Messaj msj = null;

		for (int i = 0; i < _messajsList.size(); i++) {
			msj = _messajsList.get(i);
			// Returns the first messaj with an empty ID, whatever its type.
			if (msj.getId().length() == 0) {
				return msj;
			}
		}

		return null;
	}
}
