/*
 * Declares the speech library's native entry points and loads that library. Each returnMap field
 * has a _set and _get pair that takes the structure's native address as a long plus the Java
 * returnMap object. new_returnMap and delete_returnMap create and release such an address. The
 * recognize calls and get_record_drawables also return one, for a caller to wrap. None of these
 * native methods can run until the library is linked; before that the JVM throws
 * UnsatisfiedLinkError on the first call.
 */
package com.obvotor.speechinterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SpeechInterfaceJNI {
  /**
   * Read by SpeechInterfaceConstants when that interface initializes, so the library must already
   * be loaded when the constant is first used.
   */
  public final static native int RETURNMAP_MAX_SIZE_get();
  /**
   * Every setter and getter has the same shape: first the native structure address, then the Java
   * object that holds it, then, for setters only, the new value.
   */
  public final static native void returnMap_error_set(long jarg1, returnMap jarg1_, int jarg2);
  public final static native int returnMap_error_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_pron_qual_set(long jarg1, returnMap jarg1_, int jarg2);
  public final static native int returnMap_pron_qual_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_result_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_result_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scoreBase_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scoreBase_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scoreBest_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scoreBest_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scoreAlign_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scoreAlign_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_duration_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_duration_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scorePronunciation_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scorePronunciation_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scoreDuration_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scoreDuration_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_scoreIntonation_set(long jarg1, returnMap jarg1_, float jarg2);
  public final static native float returnMap_scoreIntonation_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_base_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_base_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_pass1_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_pass1_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_pass2_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_pass2_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_aligned_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_aligned_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_parses_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_parses_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_debug_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_debug_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_refPitch_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_refPitch_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_userPitch_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_userPitch_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_sylFeedback_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_sylFeedback_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_feedback_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_feedback_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_resultGrammar_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_resultGrammar_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_recognitionWarning_set(long jarg1, returnMap jarg1_, int jarg2);
  public final static native int returnMap_recognitionWarning_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_outputWave_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_outputWave_get(long jarg1, returnMap jarg1_);
  public final static native void returnMap_outputIntonation_set(long jarg1, returnMap jarg1_, String jarg2);
  public final static native String returnMap_outputIntonation_get(long jarg1, returnMap jarg1_);
  /**
   * Returns the address of a new native returnMap, and delete_returnMap takes such an address
   * back.
   */
  public final static native long new_returnMap();
  public final static native void delete_returnMap(long jarg1);
  public final static native int initialize(String jarg1);
  public final static native float samplerate();
  /**
   * Recognition entry points take an audio file path and return a native address rather than a
   * Java object; SpeechInterface wraps each one in a returnMap.
   */
  public final static native long recognize(String jarg1, String jarg2);
  public final static native long recognize_pronunciation(String jarg1, String jarg2, String jarg3, String jarg4, float jarg5, float jarg6, float jarg7, float jarg8);
  public final static native long recognize_duration(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, float jarg6, float jarg7, float jarg8, float jarg9);
  public final static native long get_record_drawables(String jarg1, int jarg2, int jarg3);
  

  //
  // Loads the native library: through the JNLPAppletLauncher when the
  // "sun.jnlp.applet.launcher" property is set, otherwise (or when that
  // class is missing) with System.loadLibrary.
  //
  static public void loadLibraryInternal(String name) {
    // Stays false unless the launcher path succeeds, and in that case control falls through to
    // System.loadLibrary below.
    boolean loaded = false;
    String sunAppletLauncherProperty = System.getProperty("sun.jnlp.applet.launcher");
    // Boolean.valueOf yields true only for the text true in any letter case, so an absent
    // property, which reads as null, gives false.
    boolean usingJNLPAppletLauncher = Boolean.valueOf(sunAppletLauncherProperty)
	.booleanValue();
    if (usingJNLPAppletLauncher) {
      try {
	// Looking the launcher class up by reflection keeps it out of compile-time dependencies, so
	// this code still runs when it is not on the classpath.
	Class klass = Class.forName("org.jdesktop.applet.util.JNLPAppletLauncher");
	// Using "loadLibrary" as the method name:
	Method method = klass.getDeclaredMethod("loadLibrary",
	    new Class[] { String.class });
	// The null receiver invokes loadLibrary as a static method, with the library name as its
	// single argument.
	method.invoke(null, new Object[] { name });
	loaded = true;
      } catch (ClassNotFoundException  ex) {
	// A missing launcher class is only reported on standard error; loaded stays false, so the
	// normal load below still happens.
	System.err.println("loadLibrary("+name+")");
	System.err.println(ex);
	System.err.println("Attempting to use System.loadLibrary instead");
      } catch (Exception  e) {
	Throwable  t = e;
	// Unwraps a failure thrown inside the launcher's loadLibrary, so callers see the real error
	// rather than the reflection wrapper.
	if (t instanceof InvocationTargetException ) {
	  t = ((InvocationTargetException ) t).getTargetException();
	}
	// Errors such as UnsatisfiedLinkError and unchecked exceptions are rethrown unchanged.
	// Anything else is wrapped in an UnsatisfiedLinkError whose cause is the originally caught
	// exception, so no checked exception escapes.
	if (t instanceof Error ) {
	  throw (Error ) t;
	}
	else if (t instanceof RuntimeException ) {
	  throw (RuntimeException ) t;
	}
	else {
	  // Turn checked exceptions into (an) unchecked exception(s)
	  throw (UnsatisfiedLinkError) (new UnsatisfiedLinkError().initCause(e));
	}
      }
    }
    // System.loadLibrary maps the name to a platform file, for example speech to libspeech.so on
    // Linux or speech.dll on Windows. It throws UnsatisfiedLinkError when no such file is on
    // java.library.path.
    if (!loaded) {
      // Just load normally, not using the JNLPAppletLauncher.
      System.loadLibrary(name);
    }
  }
}
