package com.obvotor.speechinterface.messajs_v2;

/**
 * 
 * Message class to take care of information received from Messajs.js 
 *
 */
public class Messaj {
	/**
	 * Two possible message types.
	 */
	public enum MessajType {
		/**
		 * Read marks outgoing data that messajs.js pulls in chunks; Write marks incoming data that
		 * messajs.js pushes.
		 */
		Read, Write
	};

	/**
	 * An empty ID means messajs.js has not yet assigned one; MessajsProcessor matches the first
	 * such messaj on a read begin.
	 */
	private String _id;
	private String _mime;
	private String _to;
	private String _from;
	/**
	 * Counted in characters, since chunks are cut with String.substring.
	 */
	private int _chunkSize;
	/**
	 * Starts empty, not null, so incoming writes can be appended to it.
	 */
	private String _data;
	private MessajType _type;

	/**
	 * Messaj constructor.
	 * 
	 * @param id
	 *            ID if sending.
	 * @param mime
	 *            MIME type.
	 * @param from
	 *            URI generating messaj.
	 * @param chunkSize
	 *            Maximum chunk size to send at a time.
	 * @param type
	 *            (Read/Write) Message type.
	 */
	public Messaj(String id, String mime, String from, int chunkSize, MessajType type) {
		// To and data start empty; incoming chunks are appended to data as they arrive.
		this(id, mime, "", from, chunkSize, "", type);
	}

	/**
	 * Messaj constructor. 
	 * 
	 * @param id ID if sending
	 * @param mime MIME type
	 * @param to URI to write to
	 * @param from URI generating messaj
	 * @param chunkSize Maximum chunk size to send at a time
	 * @param data Data received
	 * @param type (Read/Write) Message type
	 */
	public Messaj(String id, String mime, String to, String from, int chunkSize, String data,
			MessajType type) {
		_id = id;
		_mime = mime;
		_to = to;
		_from = from;
		_chunkSize = chunkSize;
		_data = data;
		_type = type;
	}

	/**
	 * Getter for type.
	 * 
	 * @see MessajType
	 * 
	 * @return Message type (Read/Write).
	 */
	public MessajType getType() {
		return _type;
	}

	/**
	 * Setter for type.
	 * 
	 * @param type
	 *            (Read/Write).
	 */
	public void setType(MessajType type) {
		_type = type;
	}

	/**
	 * Getter for ID.
	 * 
	 * @return ID for messaj.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Setter for ID.
	 * 
	 * @param id
	 *            ID for messaj.
	 */
	public void setId(String id) {
		_id = id;
	}

	/**
	 * Getter for MIME type.
	 * 
	 * @return MIME type.
	 */
	public String getMime() {
		return _mime;
	}

	/**
	 * Setter for MIME type.
	 * 
	 * @param mime
	 */
	public void setMime(String mime) {
		_mime = mime;
	}

	/**
	 * Getter for TO URI.
	 * 
	 * @return TO URI.
	 */
	public String getTo() {
		return _to;
	}

	/**
	 * Setter for TO URI.
	 * 
	 * @param to TO URI.
	 */
	public void setTo(String to) {
		_to = to;
	}

	/**
	 * Getter for source URI.
	 * 
	 * @return Mesaj source URI.
	 */
	public String getFrom() {
		return _from;
	}

	/**
	 * Setter for source URI.
	 * 
	 * @param from Source URI.
	 */
	public void setFrom(String from) {
		_from = from;
	}

	/**
	 * Getter for chunk size.
	 * 
	 * @return Chunk size.
	 */
	public int getChunkSize() {
		return _chunkSize;
	}

	/**
	 * Setter for chunk size.
	 * 
	 * @param chunkSize Chunk size.
	 */
	public void setChunkSize(int chunkSize) {
		_chunkSize = chunkSize;
	}

	/**
	 * Getter for data.
	 * 
	 * @return Data cargo.
	 */
	public String getData() {
		return _data;
	}

	/**
	 * Setter for data.
	 * 
	 * @param data Data cargo.
	 */
	public void setData(String data) {
		_data = data;
	}
}
