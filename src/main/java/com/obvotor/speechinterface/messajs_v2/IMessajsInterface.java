package com.obvotor.speechinterface.messajs_v2;

/**
 * Interface to callbacks with messajs.js
 * 
 * Messajs.js takes care of passing data back/forth between Java and Javascript.
 * 
 */
public interface IMessajsInterface {
	void mjsBegin(String m1, String m2, String m3, int m4, String m5);

	void mjsRead(String m1, int m2);

	void mjsWrite(String m1, int m2, Object m3);

	void mjsEnd(String m1, int m2, String m3);

	void mjsExternal(String m1);	
}
