package com.obvotor.speechinterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * A class representing a generic recorder for speech input.
 * 
 */
public class Recorder extends Audible implements Runnable {

  /**
   * Caps the bytes kept per recording at 1,048,576; at 16-bit mono 44.1 kHz (88,200 bytes per
   * second) that is about 11.9 seconds, after which the loop ends on its own.
   */
  private static final int RECORDED_COUNT_LIMIT = 1024*1024;

  // The audio format to be used
  private final AudioFormat audioFormat;

  private static final Logger logger = Logger
    .getLogger("com.obvotor.speechinterface.Recorder");

  // Recorded bytes, filled by the recording thread
  private ByteArrayOutputStream baos = null;

  /**
   * Set by record() before the thread starts and cleared only in run()'s finally block, so it
   * stays true until the recording thread has released the line.
   */
  private volatile boolean running = false;

  /**
   * Request flag read by the recording loop; stop() sets it and run() clears it on exit, so
   * "running && stopping" means a stop is still in progress.
   */
  private volatile boolean stopping = false;

  private String soundFilename;

  /**
   * Read once by the recording thread; volume feedback only happens when this is true and the
   * format is signed 16-bit PCM.
   */
  private boolean sendVolumeFeedback = false;

  private Thread recordingThread;

  // The microphone line, opened by record() and read by the recording thread
  private TargetDataLine micDataLine;

  /**
   * Not synchronized: clients should be registered before record(), because the recording thread
   * iterates this list.
   */
  private List<IRecorderClient> clients = new ArrayList<IRecorderClient>();

  /**
   * Main constructor requires a specified AudioFormat
   * 
   * @param audioFormat
   *          The AudioFormat to be used for the recordings made by this class
   * @see Audible
   * @see javax.sound.sampled.AudioFormat
   */
  public Recorder(AudioFormat audioFormat) {
    this.audioFormat = audioFormat;
  }

  /**
   * Constructor using the default audio format from Audible
   */
  public Recorder() {
    this(obvotorMono44AudioFormat);
  }

  public void registerClient(IRecorderClient client) {
    clients.add(client);
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isStopping() {
    return stopping;
  }

  /**
   * Run a simple playback of the recorded sound.
   * 
   * @see Audible
   */
  @Override
  public void playback() {
    // Blocks until a pending stop finishes so the bytes copied below include the final read from
    // the line.
    waitForStopping();
    logger.info("Playback");
    // Nothing has been recorded yet, so there is nothing to play.
    if (baos == null) {
      return;
    }
    // Get bytes from stream
    byte[] rawData = baos.toByteArray();
    // Open bytestream
    ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
    // Wrap Audio Input Stream
    AudioInputStream audioInputStream = new AudioInputStream(bais,
      audioFormat, rawData.length / audioFormat.getFrameSize());
    playback(audioInputStream);
  }

  /**
   * Run a simple playback of the recorded sound at the given volume.
   * 
   * @see Audible
   */
  public void playback(float volume) {
    // Same ordering as playback(): let a pending stop finish before copying the bytes.
    waitForStopping();
    logger.info("Playback with volume = " + volume);
    if (baos == null) {
      return;
    }
    // Get bytes from stream
    byte[] rawData = baos.toByteArray();
    // Open bytestream
    ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
    // Wrap Audio Input Stream
    AudioInputStream audioInputStream = new AudioInputStream(bais,
      audioFormat, rawData.length / audioFormat.getFrameSize());
    playback(audioInputStream, volume);
  }

  @Override
  public void record() throws LineUnavailableException {
    record(null, false);
  }
  
  public void record(boolean sendVolumeFeedback) throws LineUnavailableException {
    record(null, sendVolumeFeedback);
  }

  public void record(String filename, boolean sendVolumeFeedback)
    throws LineUnavailableException {
    // Waits only while a stop is in progress; a recording that is still running without a stop
    // request is not waited for here.
    waitForStopping();
    // Opens the microphone here, so that a busy or missing line fails this call
    TargetDataLine line = AudioSystem.getTargetDataLine(audioFormat);
    line.addLineListener(this);
    line.open(audioFormat);
    this.micDataLine = line;
    this.soundFilename = filename;
    this.sendVolumeFeedback = sendVolumeFeedback;
    // A fresh buffer per recording, so data from the previous recording is dropped.
    this.baos = new ByteArrayOutputStream();
    this.stopping = false;
    this.running = true;
    logger.fine("Starting recording thread...");
    // A new thread for every call; run() reads the fields set above, and Thread.start() makes
    // those writes visible to it.
    this.recordingThread = new Thread(this);
    recordingThread.start();
  }

  @Override
  public void stop() {
    // Ask the loop to exit, then join so callers see the final bytes and the closed line.
    this.stopping = true;
    if ((recordingThread != null) && recordingThread.isAlive()) {
      try {
        recordingThread.join();
      } catch (InterruptedException e) {
        logger.log(Level.SEVERE, "join exception", e);
      }
      // Cleared only after a join that finished or was interrupted; with no live thread the
      // reference is kept.
      recordingThread = null;
    }
  }

  public int save() throws IOException {
    File soundFile;
    // With no name given, writes to a temporary WAV that is deleted when the JVM exits, and
    // remembers its path for later saves.
    if (soundFilename == null) {
      // Create file
      soundFile = File.createTempFile("speechinput", ".wav");
      soundFilename = soundFile.getAbsolutePath();
      soundFile.deleteOnExit();
    } else {
      soundFile = new File(soundFilename);
    }
    logger.info("Saving sound to " + soundFilename);
    // Open file stream
    int fileSize;
    try (FileOutputStream outStream = new FileOutputStream(soundFile)) {
      // Returns -1 without writing when nothing was recorded; clients are still told the file was
      // saved.
      fileSize = save(outStream);
    }
    // Signal to clients that the file was saved
    for (IRecorderClient client : this.clients) {
      client.recordingFileSaved(this.soundFilename);
    }
    return fileSize;
  }

  @Override
  public int save(OutputStream os) throws IOException {
    waitForStopping();
    if (baos == null) {
      // -1 means there is no recording, as opposed to a zero-length one.
      return -1;
    }
    // Get bytes from stream
    byte[] rawData = baos.toByteArray();
    // Open bytestream
    ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
    // Wrap Audio Input Stream
    AudioInputStream audioInputStream = new AudioInputStream(bais,
      audioFormat, rawData.length / audioFormat.getFrameSize());
    // Write output audio file
    int size = AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE,
      os);
    logger.info("Sound file size = " + size);
    return size;
  }

  public String getSoundFilename() {
    return soundFilename;
  }

  public float getSeconds() {
    waitForStopping();
    // Guards against division by zero for formats that report an unknown (negative) frame size or
    // rate.
    if ((baos != null) && (audioFormat.getFrameSize() > 0)
      && (audioFormat.getFrameRate() > 0)) {
      // Return length in seconds
      return (baos.size() / audioFormat.getFrameSize() / audioFormat
        .getFrameRate());
    } else {
      return 0;
    }
  }

  /**
   * Returns a copy of the current bytes; it does not wait for a pending stop, so the last bytes
   * may be missing.
   */
  public byte[] getLastRecordingData() {
    if (baos != null) {
      return baos.toByteArray();
    } else {
      return new byte[0];
    }
  }

  /**
   * Polls every 100 ms while a stop is in progress, giving up after 100 polls (about 10 s) with an
   * unchecked exception; an interrupt also becomes a RuntimeException.
   */
  public void waitForStopping() {
    int limit = 100;
    logger.info("waitForStopping()");
    while (running && stopping) {
      logger.info("Running = " + running + "; stopping = " + stopping);
      if (limit-- > 0) { // Wait 10sec max
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          logger.log(Level.SEVERE, "thread sleep exception", e);
          throw new RuntimeException(e);
        }
      } else {
        logger.log(Level.WARNING, "Still running after 10sec; quit");
        throw new RuntimeException("Running and stopping for 10sec!!!");
      }
    }
    logger.info("[Exit] Running = " + running + "; stopping = "
      + stopping);
  }

  @Override
  public String toString() {
    // Calls getSeconds(), so toString() can block or throw while a recording is stopping.
    return (audioFormat.toString() + ", " + getSeconds() + " seconds");
  }

  /**
   * Body of the recording thread: starts the microphone, fills the buffer until a stop request, the
   * size limit or the end of the stream, then drains the line and notifies clients.
   */
  public void run() {
    byte[] buffer;
    boolean detectVolume;

    try {
      // The microphone that record() opened
      TargetDataLine micDataLine = this.micDataLine;
      Control[] controls = micDataLine.getControls();
      for (Control control : controls) {
        logger.info("Type=" + control.getType().toString());
      }
      micDataLine.start();
      logger.info("Mic data line started...");
      // Inform clients
      for (IRecorderClient client : clients) {
        client.recordingStarted();
      }
      logger.info("AudioFormat = " + audioFormat.toString());
      // Try to calculate volume of sound
      detectVolume = false;
      DecimalFormat df = new DecimalFormat("0.0000");
      // The level code below reads 2-byte samples, so it is enabled only for signed 16-bit PCM.
      if (sendVolumeFeedback
        && audioFormat.getEncoding().equals(
          AudioFormat.Encoding.PCM_SIGNED)
        && (audioFormat.getSampleSizeInBits() == 16)) {
        detectVolume = true;
      }
      // Start recording
      int count = 0;
      int recordedCount = 0;
      // Reads 100 frames at a time, so each volume update covers 100 frames.
      buffer = new byte[100 * micDataLine.getFormat().getFrameSize()];
      logger.fine("Buffer size: " + buffer.length);
      // A negative read count ends the loop, as does the size cap.
      while ( !stopping
        && (recordedCount < RECORDED_COUNT_LIMIT) && (count >= 0)) {
        count = micDataLine.read(buffer, 0, buffer.length);
        if (count > 0) {
          baos.write(buffer, 0, count);
          recordedCount += count;
        }
        if (detectVolume) {
          double totalPower = 0;
          // Reads only the first 2-byte sample of each frame, which is the first channel in a
          // multi-channel format.
          for (int i = 0; i < count; i += audioFormat.getFrameSize()) {
            short value = 0;
            if (audioFormat.isBigEndian()) {
              // Combines the high and low byte into a signed sample; masking the low byte with
              // 0xff stops sign extension.
              value = (short) ((buffer[i] << 8) | (buffer[i + 1] & 0xff));
            } else {
              value = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xff));
            }
            totalPower += value * value;
          }
          // RMS level scaled to 0..1 by Short.MAX_VALUE; a full-scale square wave gives about 1.0.
          float power = (float) (Math.sqrt(totalPower
            / (count / audioFormat.getFrameSize())) / Short.MAX_VALUE);
          logger.fine("Sound Level = " + df.format(power));
          for (IRecorderClient client : clients) {
            client.soundLevel(power);
          }
        }
      }
      logger.fine("Exited loop (stopping=" + stopping
        + "): dataline buffer size = " + micDataLine.getBufferSize()
        + "; available = " + micDataLine.available());
      // Getting the last few bytes still buffered in the line
      logger.fine("Stopping...");
      // Stop capture first so available() no longer grows, then read what the line still holds.
      micDataLine.stop();
      buffer = new byte[micDataLine.getBufferSize()];
      count = micDataLine.read(buffer, 0, micDataLine.available());
      if (count > 0) {
        baos.write(buffer, 0, count);
        recordedCount += count;
        logger.fine("Got " + count + " bytes (last one)");
      } else {
        logger.fine("Got no bytes (last one)");
      }
      // Closing the outputstream
      baos.flush();
      baos.close();
      logger.fine("Flushing...");
      micDataLine.flush();
      // Closes only a line that is open and no longer active after stop().
      if (micDataLine.isOpen() && !micDataLine.isActive()) {
        logger.fine("Closing...");
        micDataLine.close();
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "BAOS io exception", e);
    } finally {
      logger.fine("Exiting thread");
      // Runs even after a failure, so waitForStopping() never spins on a thread that has died.
      stopping = false;
      running = false;
      for (IRecorderClient client : clients) {
        client.recordingStopped();
      }
    }
  }
}
