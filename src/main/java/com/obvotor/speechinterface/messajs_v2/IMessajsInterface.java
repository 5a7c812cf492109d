package com.obvotor.speechinterface.messajs_v2;

/**
 * Interface to callbacks with messajs.js
 * 
 * Messajs.js takes care of passing data back/forth between Java and Javascript.
 * 
 */
public interface IMessajsInterface {
	/**
	 * Implementations hand these calls on to MessajsProcessor, whose replies come back through
	 * mjsExternal.
	 */
	void mjsBegin(String id, String uri, String mime, int chunkSize, String kind);

	void mjsRead(String id, int offset);

	void mjsWrite(String id, int offset, Object data);

	void mjsEnd(String id, int code, String status);

	/**
	 * Receives one complete JavaScript call statement built by MessajsProcessor, for example a
	 * Messajs.posted call.
	 */
	void mjsExternal(String msg);	
}
