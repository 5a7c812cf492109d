package com.obvotor.speechinterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Long work (initialization, recognition) runs on its own threads, and results reach the client
 * only through client.callback.
 */
public class Recognizer implements IRecognizer, IRecorderClient
{
  private static final Logger logger = Logger.getLogger("com.obvotor.speechinterface.Recognizer");
  private IRecognizerClient client;

  private SpeechInterface si = null;

  private String language;
  private String codebase;
  private String installationType;
  private String installationPath;

  // Set last by the initialization thread; volatile, so a thread that sees it true sees the recorder too
  private volatile boolean asrInitialized = false;

  private int samplerate = 0;

  // Text and result from recognition.
  String resultText;
  /**
   * Written by the recognition thread and holds the most recent result.
   */
  returnMap returnMapResult;

  // For recording sound.
  private Recorder recorder = null;

  /**
   * Only stores settings. installationPath is joined directly to the language, so it must end with
   * a separator: "/models/" + "en" + "/Sample.jconf".
   */
  public Recognizer(SpeechInterface speechInterface, String codebase, String installationType,
      String installationPath, IRecognizerClient client)
   {
    this.si = speechInterface;
    this.client = client;
    this.codebase = codebase; 
    this.installationType = installationType;
    this.installationPath = installationPath;
    logger.info(MessageFormat.format("Recognizer codebase = {0}  installation type = {1}  path = {2}", 
        codebase, installationType, installationPath));
  }

  /**
   * Returns at once. Completion is signalled by the INITIALIZE_RESULT callback; until then
   * isInitialized() is false and recording calls throw NotInitializedException.
   */
  public void initialize(String lang, IRecognizerClient callback)
  {
    client = callback;
    language = lang;
    RecognizerInitialize ini = new RecognizerInitialize(this);
    Thread t = new Thread(ini, "RecognizerInitialize");
    t.start();
  }

  public void initializeASR()
  {
    logger.info("Recognizer.initializeASR() for " + language);
    logger.info("Path = " + installationPath + language + "/Sample.jconf");

    // Copy the language model down to the local machine,
    if (installationType.equals("wan"))
    {
      // For "wan", model files are copied from codebase + language + ".jar" into the local folder
      // before the engine reads them. A failed copy throws RuntimeException, which ends
      // initialization with no callback.
      retrieveModel();
    }

    try {
      AccessController.doPrivileged(
          new PrivilegedExceptionAction<Object>() {
      public Object run() {
        SpeechInterface.initialize(installationPath + language + "/Sample.jconf");
        // The recorder created below takes this rate, so the engine must be initialized first.
        samplerate = (int)SpeechInterface.samplerate();
        logger.info("SAMPLERATE: " + samplerate);
        return null;
        }
      } );
    } catch (PrivilegedActionException e) {
      logger.log(Level.SEVERE, "Recognizer engine initialization failed.", e.getException());
    }
    logger.info("Model initialized.");

    try {
      AccessController.doPrivileged(
          new PrivilegedExceptionAction<Object>() {
      public Object run() {
        // Mono, 16-bit, signed, little-endian at the engine's rate; at 16000 Hz that is 32000
        // bytes per second.
        recorder = new Recorder( new AudioFormat(samplerate, 16, 1, true, false) );
        return null;
        }
      } );
    } catch (PrivilegedActionException e) {
      logger.log(Level.SEVERE, "Recorder creation failed.", e.getException());
    }
    // Routes sound level, start, stop and saved-file events back through this object to the
    // client.
    recorder.registerClient(this);
    // Indicate to the Java Applet that it is OK to continue.
    asrInitialized = true;

    // Send the success and the sample rate to the caller.
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("success", new Boolean(true));
    // The client receives samplerate as an Integer in the map.
    result.put("samplerate", samplerate);
    sendResponse(INITIALIZE_RESULT, result);
  }

  public Boolean isInitialized() { return asrInitialized; }
  /**
   * Returns 0 until initialization has read the rate.
   */
  public float getSampleRate() throws NotInitializedException { return samplerate; }
  public void startRecording(boolean withVolume) throws RecorderBusyException, NotInitializedException
  {
    // A null filename is passed through to recorder.record unchanged.
    startRecording(null, withVolume);
  }

  public void startRecording(final String filename, final boolean withVolume) throws RecorderBusyException, NotInitializedException
  {
    // Checked first because recorder stays null until initialization creates it.
    if ( ! isInitialized() )
      throw new NotInitializedException();

    // Just in case, first stop any recording that is already in progress.
    if ( recorder.isRunning() )
    {
      logger.info("Already Recordings... so we stop first.");
      recorder.stop();
    }

    try
    {
      // Runs with this code's own permissions rather than the calling script's. Checked failures
      // are rethrown unchecked.
      AccessController.doPrivileged(
        new PrivilegedExceptionAction<Object>() 
        {
          public Object run() throws Exception
          {
            recorder.record(filename, withVolume);
            return null;
          }
        }
      );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "PrivilegeActionException", e.getException());
      throw new RuntimeException(e.getException());
    }
    logger.info("Recording started.");

  }

  public boolean isRecording()
  {
    return recorder.isRunning();
  }

  public String getRecordingFileName()
  {
    return recorder.getSoundFilename();
  }

  public byte[] getRecordingData()
  {
    return recorder.getLastRecordingData();
  }

  // Save the recording.
  void save()
  {
    try {
      recorder.save();
    }
    catch (Exception x)
    {
      logger.log(Level.SEVERE, "Save failed.", x);
    }
  }
  
  public void playbackRecording()
  {
    try
    {
      AccessController.doPrivileged(
        new PrivilegedExceptionAction<Object>() 
        {
          public Object run()
          {
            recorder.playback();
            return null;
          }
        }
      );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "PrivilegeActionException", e.getException());
      throw new RuntimeException(e.getException());
    }
  }

  public void playbackRecording(final float _volume)
  {
    try
    {
      AccessController.doPrivileged(
          new PrivilegedExceptionAction<Object>() 
          {
            public Object run()
            {
              recorder.playback(_volume);
              return null;
            }
          }
        );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "PrivilegeActionException", e.getException());
      throw new RuntimeException(e.getException());
    }
  }

  /**
   * Stop recording and save the recording.
   */
  public void stopRecording()
  {
    //stop recording
    try
    {
      // Stop comes before save so the whole recording is saved.
      AccessController.doPrivileged(
        new PrivilegedExceptionAction<Object>() 
        {
          public Object run() throws IOException
          {
            recorder.stop();
            recorder.save();
            return null;
          }
        }
      );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "PrivilegeActionException", e.getException());
      throw new RuntimeException(e.getException());
    }
    
    // Polls every 10 ms until the recorder reports it is not running; an interrupt is only logged
    // and the wait continues.
    while ( isRecording() )
    {
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException x)
      {
        logger.log(Level.WARNING, "Thread sleep interrupted.");
        System.out.println("Sleep interrupted");
      }
    }
    logger.info("Recording stopped.");
  }

  /**
   * Start the recognizer thread with the given grammar. Called from the
   * client, which is usually the browser. The thread allows the client to
   * make other calls, such as for monitoring the sound level, before the
   * recognition is complete.
   * 
   * @param grammar
   * @throws NotInitializedException
   */
  public void recognize(String grammar) throws NotInitializedException
  {
    // Uses the last recording's file. Before initialization this passes null, and the recognition
    // thread then reports RECOGNIZE_FAILED.
    recognize(grammar, isInitialized() ? recorder.getSoundFilename() : null);
  }

  public void recognize(String grammar, String filename) throws NotInitializedException
  {
    // Returns at once; the outcome arrives as RECOGNIZE_RESULT or RECOGNIZE_FAILED.
    RecognizerRecognize recog = new RecognizerRecognize(this, grammar, filename);
    Thread t = new Thread(recog, "RecognizerRecognize");
    t.start();
  }

  /**
   * Called from the RecognizerRecognize thread for actually doing the
   * recognition.
   * 
   * @param grammar
   * @throws NotInitializedException
   */
  public void recognizeFile(final String grammar, final String soundFileName) throws NotInitializedException
  {
    // Copy the grammar down to the local machine,
    if (installationType.equals("wan"))
    {
      // grammar may be a comma-separated list, and each name is fetched before the initialization
      // check below.
      retrieveGrammars(grammar);
    }
    logger.info("Recognizing file = " + soundFileName + " grammar = " + grammar);
    if (isInitialized())
    {
      try {
        AccessController.doPrivileged(
            new PrivilegedExceptionAction<Object>() {
        public Object run() {
          // The result is stored in the fields before it is posted, so they match what the client
          // received.
          returnMapResult = SpeechInterface.recognize(soundFileName, grammar);
          resultText = returnMapResult.getPass2();
          post_returnMap(returnMapResult);  //Send results to java script.
          return null;
          }
        } );
      } catch (PrivilegedActionException e) {
        logger.log(Level.SEVERE, "PrivilegeActionException", e.getException());
        throw new RuntimeException(e.getException());
      }
    }
    else
    {
      throw new NotInitializedException();
    }
  }

  /**
   * Get the list of grammars available.
   * 
   * @see IRecognizer#getGrammarNames()
   */
  public List<String> getGrammarNames()
  {
    logger.info("getGrammarNames()");
    // Names come from jar entries NETWORK/<name>.grammar, for example "NETWORK/numbers.grammar"
    // gives "numbers". The jar is read even for non-wan installations.
    return retrieveGrammarNames("NETWORK/", ".grammar");
  }

  public List<String> getGrammarPhrases(String grammarName)
  {
    logger.info("getGrammarPhrases for " + grammarName);
    return retrievePhrases(grammarName);
  }

  /**
   * Log the message and pass it with its data to the client.
   * 
   * @param message
   * @param data
   */
  protected void sendResponse(String message, Object data)
  {
    logger.info(MessageFormat.format("Sending {0}.", message));
   // Runs on the caller's thread, which may be the initialization, recognition or recorder thread.
   client.callback(message, data);
  }

  /**
   * Take the result object and send it to the client as a comma separated
   * list of quoted Javascript strings.
   * @param _returnMapResult
   */
  private void post_returnMap(returnMap _returnMapResult)
  {
    logger.info("POST_RESULT_OBJECT: " + _returnMapResult);
    // Convert results into string, since Javascript can not handle the object easily
    // in this situation.
    String jsargs = jsEscape( String.valueOf( _returnMapResult.getDuration() ) );
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getPass1() ) );
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getPass2() ) );
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getResult() ) );
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getRecognitionWarning() ) );
    jsargs += "," + jsEscape(""); //Impact is not implemented.
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getScorePronunciation() ) );
    jsargs += "," + jsEscape( String.valueOf( _returnMapResult.getScoreDuration() ) );
    //Decode the string, for some reason, the return_map has encoded the correct string into another code.
    jsargs += "," + jsEscape( StringDecoder.decode( String.valueOf( _returnMapResult.getResult() ) ) );
    client.callback(RECOGNIZE_RESULT, jsargs);
  }

  /**
   * The language model or Java classes may be in a remote jar instea of the local file system.
   */
  private boolean retrieveModel()
  {
    // A fixed set of files; any failure throws RuntimeException.
    retrieveFile("Sample.jconf");
    retrieveFile("hmms/hmmdefs.merged.bin");
    retrieveFile("NETWORK/default.dfa");
    retrieveFile("NETWORK/default.dict");
    retrieveFile("NETWORK/default.lst");
    logger.info("Finished Retrieving Models");
    return true;
  }

  private boolean retrieveGrammars(String grammars)
  {
    // Names are not trimmed, so "a, b" asks for " b".
    String[] gramlist = grammars.split(",");
    for (int x = 0; x < gramlist.length; x++)
    {
      retrieveGrammar(gramlist[x]);
    }
    return true;
  }

  /**
   * Instead of retrieving all the grammars in the list, just get one
   * at a time.
   */
  private boolean retrieveGrammar(String fileName)
  {
    logger.info("Retrieving Grammar = " + fileName);
    retrieveFile("NETWORK/" + fileName + ".dfa");
    retrieveFile("NETWORK/" + fileName + ".dict");
    retrieveFile("NETWORK/" + fileName + ".lst");
    return true;
  }

  /**
   * Download files from remote language model. The fileName is relative.
   * It will be saved into the appropriate place on the local system,
   * based on the installationPath.
   */
  private boolean retrieveFile(final String filename)
  {
    logger.info("retrieving file" + " jar:" + codebase + language + ".jar!/" + filename);
    try
    {
      AccessController.doPrivileged(
        new PrivilegedExceptionAction<Object>()
        {
          public Object run() throws Exception
          {
            // codebase must end with '/': codebase + "en" gives
            // "jar:<codebase>en.jar!/Sample.jconf".
            URL url = new URL("jar:" + codebase + language + ".jar!/" + filename);

            // modelFile rejects names that resolve outside the language folder before any
            // connection is opened.
            File local = modelFile(filename);
            JarURLConnection conn = (JarURLConnection)url.openConnection();
            String localname = local.getAbsolutePath();
            //Must create directory first, then file, copying bytes after getting the connection
            // "newFile.getParentFile().mkdirs()" creates the directories needed in the path.
            local.getParentFile().mkdirs();
            long numWritten = 0;
            // Any existing local file is overwritten; both streams are closed even when copying
            // fails.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localname));
                InputStream in = conn.getInputStream())
            {
              byte[] buffer = new byte[1024];
              int numRead;
              while ( (numRead = in.read(buffer)) != -1 )
              {
                out.write(buffer, 0, numRead);
                numWritten += numRead;
              }
              out.flush();
            }
            logger.info(localname + " " + numWritten);
            return null;
          }
        }
      );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "Failed to retrieve file " + filename, e.getException());
      throw new RuntimeException("Failed to retrieve file " + filename, e.getException() );
    }
    return true;
  }

  /**
   * Return a list of the available grammars.
   * @param prefix
   * @param suffix
   * @return List of String that are the file names (without file extension).
   */
  private List<String> retrieveGrammarNames(final String prefix, final String suffix)
  {
    logger.info("Grammar file prefix = " + prefix + "; suffix = " + suffix);
    logger.info("language model" + " jar:" + codebase + language + ".jar!/");

    try
    {
      return AccessController.doPrivileged(
        new PrivilegedExceptionAction<List<String>>()
        {
          public List<String> run() throws Exception
          {
            URL url = new URL("jar:" + codebase + language + ".jar!/");
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            JarFile jar = conn.getJarFile();
            List<String> grammars = new ArrayList<String>();
            Enumeration<JarEntry> entries = jar.entries();
            while ( entries.hasMoreElements() )
            {
              JarEntry entry = entries.nextElement();
              logger.fine(entry.getName() + " size = " + entry.getSize());
              // Entries in subfolders also match: "NETWORK/a/b.grammar" yields "a/b".
              if ( entry.getName().startsWith(prefix) && entry.getName().endsWith(suffix) )
              {
                String name = entry.getName().substring(prefix.length(), entry.getName().length() - suffix.length() );
                logger.info("Grammar: " + name);
                grammars.add( name );
              }
            } 
            return grammars;
          }
        }
      );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "Failed to get grammars", e.getException() );
      throw new RuntimeException("Failed to get grammars", e.getException() );
    }
  }

  /**
   * Callback to send sound level to user's browser for monitoring the speech.
   */
  public void soundLevel(float level)
  {
    // level reaches the client boxed as a Float.
    sendResponse("soundLevel", level);
 }

  public void recordingStarted()
  {
    sendResponse("recordingStarted", null);
  }

  public void recordingStopped()
  {
    sendResponse("recordingStopped", null);
  }

  public void recordingFileSaved(String filename)
  {
    logger.info("Sound file name = " + filename);
    // This must be in Javascript format, right now, to avoid bugs.
    sendResponse("recordingFile", jsEscape(filename));
  }

  private List<String> retrievePhrases(final String grammar)
  {
    if (installationType.equals("wan"))
    {
      retrieveGrammar(grammar);
    }

    try
    {
      return AccessController.doPrivileged(
          new PrivilegedExceptionAction<List<String>>()
          {
            public List<String> run() throws IOException
            {
              List<String> phrases = new ArrayList<String>();
              // Reads the local copy; for "wan" it is fetched just above.
              FileInputStream fis = new FileInputStream(modelFile("NETWORK" + "/" + grammar + ".lst"));
              InputStreamReader in = new InputStreamReader(fis, Charset.forName("ISO-8859-1"));
              try (BufferedReader br = new BufferedReader(in))
              {
                String line;
                boolean inList = false;
                while ( (line = br.readLine() ) != null )
                {
                  // Only lines between "SENTENCE LIST:" and "MISSING WORDS:" are kept, trimmed. A
                  // blank line inside the list becomes an empty phrase, and the markers may toggle
                  // more than once.
                  if ( line.startsWith("SENTENCE LIST:") )
                    inList = true;
                  else if ( line.startsWith("MISSING WORDS:") )
                    inList = false;
                  else if (inList)
                  {
                    phrases.add(line.trim());
                  }
                }
              }
              return phrases;
            }
          }
        );
    }
    catch (PrivilegedActionException e)
    {
      logger.log(Level.SEVERE, "Failed to get grammars", e.getException() );
      throw new RuntimeException("Failed to get grammars", e.getException() );
    }
  }

  /**
   * Resolve a file name relative to the local language model folder and make
   * sure that it stays inside that folder.
   */
  private File modelFile(String relativeName) throws IOException
  {
    // Canonical paths resolve ".." and links, so "../x" fails. The trailing separator stops a
    // sibling folder such as "en2" from passing for "en".
    File local = new File(installationPath + language + "/" + relativeName);
    String base = new File(installationPath + language).getCanonicalPath() + File.separator;
    if ( !local.getCanonicalPath().startsWith(base) )
      throw new IOException("File is outside the language model folder: " + relativeName);
    return local;
  }

  /**
   * Put quotes around a string, and replace double quotes in it with single quotes.
   * @param str
   * @return the quoted string
   */
  String jsEscape(String str)
  {
    // Only double quotes change; backslashes and newlines stay. Example: say "hi" becomes "say
    // 'hi'". A null str throws NullPointerException.
    return '"' + str.replace('"', '\'') + '"';
  }
}
