package com.obvotor.speechinterface;

/**
 * Interface <code>ISpeechInterfaceApplet</code>
 * 
 * Interface representing the calling interface of the applet
 */
public interface ISpeechInterfaceApplet {

  String getVersion();

  void callExternal(String methodName);

  /**
   * Same shape as IRecognizerClient.callback: a message name plus optional data.
   */
  void callback(String feedback, Object data);

  void handleException(String caller, Exception except);
}
