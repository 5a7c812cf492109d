package com.obvotor.speechinterface.messajs_v2;

/**
 *
 * @see MessajsProcessor can process a list of listeners and decode messages
 *      coming from messajs.js.
 */
public interface IMessajsListener {
	/**
	 * Called once per completed incoming messaj; url is the URI given when it was begun.
	 */
	void messajsReceived(String message, String mime, String url);

	/**
	 * MessajsProcessor.registerListener calls this with itself on registration.
	 */
	void setProcessor(MessajsProcessor processor);
}
