package com.obvotor.speechinterfaceapplet;

import com.obvotor.speechinterface.Base64Encoder;
import com.obvotor.speechinterface.IRecognizer;
import com.obvotor.speechinterface.IRecognizerClient;
import com.obvotor.speechinterface.ISpeechInterfaceApplet;
import com.obvotor.speechinterface.NotInitializedException;
import com.obvotor.speechinterface.Recognizer;
import com.obvotor.speechinterface.RecorderBusyException;
import com.obvotor.speechinterface.SpeechInterface;
import com.obvotor.speechinterface.messajs_v2.IMessajsInterface;
import com.obvotor.speechinterface.messajs_v2.MessajsConstants;
import com.obvotor.speechinterface.messajs_v2.MessajsListenerASR;
import com.obvotor.speechinterface.messajs_v2.MessajsProcessor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioPermission;
import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Javascript - Applet bridge for MessaJS 2.0 and the ASR speech interface.
 *
 */
public class SpeechInterfaceApplet extends JApplet 
	implements IRecognizerClient, ISpeechInterfaceApplet, IMessajsInterface	{

	private static final Logger logger = Logger.getLogger("com.obvotor.speechinterfaceapplet.SpeechInterfaceApplet");
	private static final String propFilename = "asr.properties";

	/** Enables debug callbacks to the browser */
	private Boolean DEBUG;

	JLabel status;
	private SpeechInterface si;
	private Recognizer recognizer;
	private MessajsProcessor mjsProcessor;
	private Properties asrProperties;
	private String version = "unknown";
	private Boolean messajsMode = false;
	
	/**
	 * Maps callback info types to browser response function names.
	 */
	private static Map<String, String> responseFunctionMap;
	static {
		responseFunctionMap = new HashMap<String,String>();
		responseFunctionMap.put(IRecognizer.APPLET_INITIALIZED, "applet_initialized");
		responseFunctionMap.put(IRecognizer.INITIALIZE_RESULT, "asr_initialized");
		responseFunctionMap.put(IRecognizer.RECOGNIZE_RESULT, "post_result_object");
		responseFunctionMap.put(IRecognizer.GRAMMAR_LIST, "grammar_list");
		responseFunctionMap.put(IRecognizer.GRAMMAR_PHRASES, "grammar_phrase");
		responseFunctionMap.put(IRecognizer.APPLET_EXCEPTION, "applet_exception");
	};
	
    /** Initialization method that will be called after the applet is loaded
     *  into the browser.
     */
    @Override
    public void init() {
    	// Load properties
    	ClassLoader cl = this.getClass().getClassLoader();
    	// asrProperties is created before load, so after an IOException it is non-null and the
    	// block below reads whatever was loaded.
    	try (InputStream propStream = cl.getResourceAsStream(propFilename)) {
    		asrProperties = new Properties();
    		asrProperties.load(propStream);
    	} catch( IOException e ) {
			handleException("Failed to load asr properties.", e);
    	}
   		if( asrProperties != null ) {
    		version = asrProperties.getProperty("asr.version");
    		logger.info("ASR version = " + version);
    		// Any value other than "true" (case-insensitive), including a missing key, gives
    		// false.
    		messajsMode = Boolean.valueOf(asrProperties.getProperty("asr.messajs", "false"));
    		logger.info("Messajs Mode = " + messajsMode);
    	}
    	
    	//Get DEBUG flag from applet parameters
        try {
            String _debug = getParameter("DEBUG");
            // A missing DEBUG parameter is null, and new Boolean(null) is false.
            DEBUG = new Boolean(_debug);
            logger.info("DEBUG=" + DEBUG);
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Get DEBUG exception", e);
        }

        Properties p = System.getProperties();
        Enumeration keys = p.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) p.get(key);
            logger.info(key + ": " + value);
        }

        String tempdir = System.getProperty("java.io.tmpdir");
        //Make sure the path ends with a separator
        if (!tempdir.endsWith("/") && !tempdir.endsWith("\\")) {
            // The wan installation path is this directory, and it must end with a separator so
            // file names can be appended directly.
            tempdir += System.getProperty("file.separator");
        }
        
        String installationPath;
        String installationType = getParameter("installationType");
        logger.info(MessageFormat.format("InstallationType = {0}", installationType));
        // Any installationType other than exactly "lan", including a missing one, uses the temp
        // directory.
        if ("lan".equals(installationType)) {
            // Any OS name containing "Windows" takes the Windows path parameter. Every other OS
            // takes the Unix one.
            if (System.getProperty("os.name").contains("Windows")) {
                logger.info("WE ARE WINDOWS!");
                installationPath = getParameter("installationPathWin");
            } else {
                logger.info("WE ARE UNIX!");
                installationPath = getParameter("installationPathUnix");
            }
        } else {
        	logger.info("wan: tempdir = " + tempdir);
        	installationPath = tempdir;
        }

        // The label reflects the permission only as it stood at init time.
        if (hasSoundRecPriv()) {
            status = new JLabel("Ready to record.");
        } else {
            status = new JLabel("Recording permission denied!");
        }
        setLayout(new BorderLayout());
        add(status, BorderLayout.SOUTH);
        
        logger.info("OS: " + System.getProperty("os.name"));
        logger.info("ARCH: " + System.getProperty("os.arch"));
        if (DEBUG) {
			callback("cpu_arch", jsEscape(System.getProperty("os.arch")));
	    }
        
        // Load the native library in a privileged block
		try {
			// Loading the native library needs privileges that the page's JavaScript caller does
			// not carry, so it runs inside doPrivileged.
			AccessController.doPrivileged(
			  new PrivilegedExceptionAction<Object>() {
				  public Object run() {
					  try {
						  // The library is first looked up on java.library.path, and only on
						  // failure through SpeechInterface's own loader.
						  System.loadLibrary("SpeechInterface");
					  } catch (UnsatisfiedLinkError x) {
						  // fall back to the internal loader
						  SpeechInterface.loadLibraryInternal("SpeechInterface");
					  }					    
					  // si is assigned only after a library has loaded. If the action fails, si
					  // remains null when the Recognizer below is built.
					  si = new SpeechInterface();
					  return null; // nothing to return
				  }
			  }
			);
		} catch (PrivilegedActionException e1) {
			e1.printStackTrace();
		}	        

        //Create ASR engine
        recognizer = new Recognizer(si, getCodeBase().toString(), installationType, installationPath, this);
        
        // Create MJS processor (used regardless)
        mjsProcessor = new MessajsProcessor(this, MessajsConstants.DEFAULT_URI, MessajsConstants.DEFAULT_CHUNKSIZE);
        // The recognizer and the Messajs processor are fully set up before applet_initialized is
        // sent, because the browser may call into the applet as soon as it hears that.
        MessajsListenerASR asrl = new MessajsListenerASR(recognizer);
        mjsProcessor.registerListener(asrl);

        // Notify the browser that the applet is initialized
        callback("applet_initialized", jsEscape(version));
    }

    /**
     * Called when this applet is loaded into the browser.
     */
    public void start() {}

    /** 
     * Called when this applet is stopped.
     */
    public void stop() {}

    /**
     * Called when this applet is disposed.
     */
    public void destroy() {}

    /**
     * Returns the ASR version
     * @return the ASR version
     */
    public String getVersion() {
    	logger.info(MessageFormat.format("Returning ASR version {0}", version));
    	return version;
    }

    /** 
     * Initializes ASR for a given language.
     * @param lang
     */
    public void initializeASR(String lang) {
    	logger.info(MessageFormat.format("Initializing ASR for language: {0}", lang));
    	recognizer.initialize(lang, this);
    }

    /**
     * Starts the audio recording.
     */
    public void startRecording() {
    	// This and startRecordingWithVolume differ only in whether volume feedback is requested.
    	recording(false);
    }

    /**
     * Starts the audio recording and streams back volume level feedback
     */
    public void startRecordingWithVolume() {
    	recording(true);
    }

    /**
     * Starts the audio recording.
     * @param volFeedback ask for volume feedback
     */
    private void recording(boolean volFeedback) {
    	logger.info("Start recording (vol feedback=)" + volFeedback + "...");
    	try {
    		recognizer.startRecording(volFeedback);
    	} catch (NotInitializedException e) {
    		handleException("ASR not initialized", e);
    	} catch (RecorderBusyException e) {
    		handleException("Recorder is busy", e);
    	}
    }


    /**
     * @return True if a recording is in progress, false otherwise
     */
    public boolean isRecording() {
    	return recognizer.isRecording();
    }

    /**
     * Plays back the recording.
     */
    public void playbackRecording() {
    	// 1.0 plays the recording at its recorded level.
    	playbackRecording(1.0f);
    }

    /**
     * Plays back the recording adjusted by a volume factor.
     * @param volume volume factor
     */
    public void playbackRecording(float volume) {
    	logger.info("Playback recording...");
    	recognizer.playbackRecording(volume);
    }

    /**
     * Stops the recording.
     */
    public void stopRecording() {
    	logger.info("Stop recording...");
    	recognizer.stopRecording();
    }

    /**
     * Get Recording data as Base64 String.
     * @return base64 String
     */
    public String getRecordingData() {
    	// Null from the recognizer reaches JavaScript as null, not as an empty string.
    	byte rawData[] = recognizer.getRecordingData();
    	if( rawData != null ) {
    		logger.info("Encoding recording data size=" + rawData.length);
			String encodedData = Base64Encoder.encode(rawData);
			logger.info("Encoded string length=" + encodedData.length());
			return encodedData;
    	} else
    		return null;
    }
    
    /**
     * Recognize audio data against a single grammar or bundle.
     * @param grammarName
     */
    public void recognize(String grammarName) {
    	logger.info("Recognizing against grammar = "+grammarName);
    	try {
    		recognizer.recognize(grammarName);
    	} catch (NotInitializedException e) {
    		handleException("Recognize failed", e);
    	}
    }
    
    /**
     * Recognize audio file against a single grammar or bundle.
     * @param grammarName
     * @param file
     */
    public void recognizeFile(String grammarName, String file) {
    	try {
    		recognizer.recognize(grammarName, file);
    	} catch (NotInitializedException e) {
    		handleException("Recognize failed", e);
    	}
    }
    
    /**
     * Pronunciation recognition (not implemented).
     */
    public void recognize_pronunciation(String _name, float _norm1, float _norm2, float _norm3, float _norm4) {
    }

    /**
     * Duration recognition (not implemented).
     */
    public void recognize_duration(String _name, String _dur1, String _dur2, float _norm1, 
       	float _norm2, float _norm3, float _norm4) {
    }

    /**
     * Show grammar (not implemented).
     * @param grammarName
     */
    public void showGrammar(String grammarName) {
    }

    /**
     * Gets a list of loaded grammar names.
     * @return JSON object with the grammar names
     */
    public String getGrammarNames() {
    	logger.info("Get grammars");
    	List<String> names = recognizer.getGrammarNames();
    	
    	logger.info("Found " + names.size() + " grammars");
    	
    	// Convert to JSON Array
    	StringBuffer resultString = new StringBuffer();
    	resultString.append("{ \"grammars\" : [");
    	boolean first = true;
    	for( String grammarName : names ) {
    		if( first ) 
    			first = false;
    		else
    			resultString.append(", ");
    		// Names with a double quote come back with a single quote instead. For example, [a, b]
    		// gives { "grammars" : ["a", "b"]}, and an empty list gives { "grammars" : []}.
    		resultString.append(jsEscape(grammarName));
    	}
    	resultString.append("]}");
    	
    	logger.info(resultString.toString());
    	
    	return resultString.toString();
    }
    
    /**
     * Get grammar phrases in the given bundle
     * @param grammarBundle
     * @return JSON object with the phrases
     */
    public String getGrammarPhrases(String grammarBundle) {
        List<String> phrases = recognizer.getGrammarPhrases(grammarBundle);
        
        logger.info("Found " + phrases.size() + " phrases in " + grammarBundle);
        
        // Convert to JSON array
        StringBuffer resultString = new StringBuffer();
        resultString.append("{ \"phrases\" : [");
        boolean first = true;
        for( String phrase : phrases ) {
            if( first ) 
                first = false;
            else
                resultString.append(", ");
            // The output follows the same format as getGrammarNames, under the key "phrases".
            resultString.append(jsEscape(phrase));
        }
        resultString.append("]}");
        
        logger.info(resultString.toString());
        
        return resultString.toString();
    }

    /**
     * Return the sample rate of the buffer
     * @return sample rate
     */
    public float getSampleRate() {
        try {
            return recognizer.getSampleRate();
        } catch (NotInitializedException e) {
            handleException("Can't get sample rate.", e);
            // 0.0 signals failure to JavaScript, after the exception callback has already been
            // sent.
            return 0.0f;
        }
    }

    /** 
     * Provides a text string to request to have Javascript execute in the browser
     * @param jscmd the text to javascript to execute, complete with function calls, error checking, etc
     */
    public void callExternal(final String jscmd) {
        logger.info("JSCMD: " + jscmd);
        try {
            //Use JSObject via reflection if it is available
			logger.fine("Trying JSObject via reflection callback... ");
			// JSObject is looked up by reflection so the class loads even where the plugin's
			// JSObject class is absent.
			Class jsObjectClass = Class.forName("netscape.javascript.JSObject");
			Method getWin = jsObjectClass.getMethod("getWindow", new Class[] {Applet.class});
			Method eval = jsObjectClass.getMethod("eval", new Class[] {String.class});
			// getWindow is static, so the receiver passed to invoke is ignored.
			Object jswin = getWin.invoke(jsObjectClass, new Object[] {this});
			// Without a browser behind JSObject there is no window: fall back as well
			if (jswin == null)
				throw new IllegalStateException("JSObject has no window");
			// Any exception in this block leads to the javascript: URL path, including one raised
			// by the evaluated script itself, so the command can be sent a second time.
			eval.invoke(jswin, new Object[] {jscmd});
		} catch (Exception ignore) {
            //Fall back to the javascript: protocol
            logger.fine("Trying via javascript: protocol... ");
        	try {
				AppletContext context = getAppletContext();
				// With no applet context, nothing is sent and no error is logged.
				if( context != null )
					context.showDocument(new URL("javascript:" + jscmd),"_self");
				logger.fine("success");
        	} catch (Exception ignore2) {
        		logger.log(Level.SEVERE, "Unable to communicate with browser! (JSObject)", ignore);
        		logger.log(Level.SEVERE, "Unable to communicate with browser! (AppletContext)", ignore2);
        	}
        }
    }
    
	/**
	 * Calls the browser response function for the given info type with the
	 * formatted parameter.
	 * 
	 * @param infoType
	 *            the kind of information being returned
	 * @param param
	 *            the value passed to the response function
	 */
	public void callback(String infoType, Object param) {
		String function = responseFunctionMap.get(infoType);
		if( function == null ) {
			// Warning message and using infoType as the function name
			logger.log(Level.WARNING, MessageFormat.format("There is no response configured for {0}. using info type as function name.", infoType));
			// An infoType with no mapping is used as the function name itself.
			function = infoType;
		}
		
		StringBuffer paramBuf = new StringBuffer();
		if( param instanceof Map ) {
			logger.info("returning a hashmap");
			
			@SuppressWarnings("unchecked")
			Map<String,Object> paramMap = (Map<String,Object>) param;
			Set<String> paramKeys = paramMap.keySet();
			
			boolean first = true;
			paramBuf.append("{");
			for( String key : paramKeys ) {
				if( ! first )
					paramBuf.append(",");
				else
					first = false;
				paramBuf.append(jsEscape(key));
				paramBuf.append(":");
				// A null map value throws here. Keys and values are both quoted, so {k=1} gives
				// {"k":"1"} and numbers reach the browser as strings.
				paramBuf.append(jsEscape(paramMap.get(key).toString()));
			}
			paramBuf.append("}");
		} else if( param instanceof Float || param instanceof Double ) {
			// Handle the case where a float is returned - we'll make sure that it will appear as a numeric value - NOT
			// SCIENTIFIC NOTATION! Always 5 decimal places, with a point whatever the locale
			DecimalFormat df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
			// With five fixed decimals in the root locale, 3.14159265 gives 3.14159, 1.5E-7 gives
			// 0.00000, and the decimal separator is always a point.
			paramBuf.append(df.format(param));
		} else if( param instanceof List ) {
			@SuppressWarnings("unchecked")
			List<String> paramList = (List<String>) param;
			boolean first = true;
			for( String paramElem : paramList ) {
				if( ! first ) {
					paramBuf.append(", ");
				} else
					first = false;
				// List elements are not escaped and are joined without brackets, so ["a","b"]
				// becomes the two arguments f(a, b).
				paramBuf.append(paramElem);
			}
		} else {
			// Return an object.
			if( param != null ) {
				logger.info("returning an object");
				paramBuf.append(param.toString());
			}
		}
		
		// The parameter text is inserted as it stands, so string arguments must already have been
		// through jsEscape. For example, infoType "x" with param "\"v\"" gives x("v"), and a null
		// param gives x().
		String jscmd = function + "(" + paramBuf.toString() + ")";
		callExternal(jscmd);
	}
	
	public void handleException(String message, Exception e) {
		logger.log(Level.SEVERE, message, e);
		// The exception text is escaped here because callback passes strings through unchanged.
		// String.valueOf gives the class name plus the message.
		callback(IRecognizer.APPLET_EXCEPTION, jsEscape(String.valueOf(e)));
	}

    /**
     * Determines if the user has granted this applet Audio Recording Priviledges
     * @return true if recording is permitted
     */
    public boolean hasSoundRecPriv() {
        boolean ret;
        try {
            SecurityManager sm = System.getSecurityManager();
            // Without a security manager there is nothing to check, and recording counts as
            // permitted.
            if (sm != null) {
                sm.checkPermission(new AudioPermission("record"));
            }
            logger.info("HAS AUDIO PERM!");
            ret = true;
        } catch (SecurityException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Escape a string for JS / JSON object.
     * @param quoted
     * @return the quoted string
     */
    private String jsEscape(String quoted) {
    	StringBuilder sb = new StringBuilder(quoted.length() + 2);
    	sb.append('"');
    	for (int i = 0; i < quoted.length(); i++) {
    		char c = quoted.charAt(i);
    		// A double quote becomes a single quote rather than an escape, so text containing one
    		// comes back changed.
    		if (c == '"') {
    			// Double quotes are replaced with single quotes
    			sb.append('\'');
    		} else if (c == '\\') {
    			sb.append("\\\\");
    		} else if (c == '\n') {
    			sb.append("\\n");
    		} else if (c == '\r') {
    			sb.append("\\r");
    		} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
    			sb.append(String.format("\\u%04x", (int) c));
    		} else {
    			sb.append(c);
    		}
    	}
    	sb.append('"');
    	return sb.toString();
    }
    
    public void testReceive(String str) {
        logger.info("RECEIVED: " + str);
    }


/*
 * Messajs forwarders...
 */
	public void mjsBegin( String id, String uri, String mime, int chunkSize, String kind ) {
		logger.info("mjsBegin: " + id + "," + uri + "," + mime + "," + chunkSize + "," + kind);
		mjsProcessor.mjsBegin(id, uri, mime, chunkSize, kind);
	}
	
	public void mjsRead( String id, int offset ) {
		logger.info("mjsRead: " + id + ","+ offset);
		mjsProcessor.mjsRead(id, offset);
	}
	
	public void mjsWrite( String id, int offset, Object data ) {
		// data is declared as Object because the browser may pass any value. Its toString is
		// forwarded, and a null value throws here.
		logger.info("mjsWrite: " + id +","+offset+"," + data.toString());
		mjsProcessor.mjsWrite(id, offset, data.toString());
	}
	
	public void mjsEnd( String id, int code, String status ) {
		logger.info("mjsEnd: " + id + "," + code + "," + status);
		mjsProcessor.mjsEnd(id, code, status);
	}
	

	@Override
	public void mjsExternal(String msg) {
		logger.log(Level.INFO, "Calling: " + msg);
		// msg is a complete JavaScript command and is passed without escaping.
		callExternal(msg);
	}

}
