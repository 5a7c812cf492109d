package com.obvotor.speechinterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * An abstract class representing a recordable Audio resource implemented with the javax.sound.sampled package.
 */
public abstract class Audible implements LineListener
{
	/* The Obvotor audio recording format */
	static final AudioFormat obvotorMono44AudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 1, 2, 44100, false);
	/**
	 * Frame size is channels times 2 bytes and the frame rate equals the sample rate, so one
	 * second of stereo is 44100 * 4 = 176400 bytes (mono: 88200).
	 */
	static final AudioFormat obvotorStereo44AudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false);

	// Obtain the logger for this object.
	private static Logger logger = Logger.getLogger("com.obvotor.speechinterface.Audible");

	// Log the line event.
	public void update(LineEvent e)
	{
		// Line events go to the separate "com.obvotor.au" logger at CONFIG level, so they only
		// appear when that logger is set to CONFIG or finer.
		Logger au=Logger.getLogger("com.obvotor.au");
		au.config("Audible.update " + e.getType() + " @" + e.getFramePosition());
	}

	public abstract void record() throws LineUnavailableException;
	public abstract void stop();
	public abstract void playback();
	public abstract int save(OutputStream out) throws IOException;

	/**
	 * Non-static methods which use instance data from subclasses.
	 **/

	/**
	 * Playback
	 * playback (play the sound to the soundcard).
	 *
	 **/

	public void playback(AudioInputStream audioStream_)
	{
		int nBufferSize, nReadData;
		byte[] abData;

		AudioFormat audioFormat = audioStream_.getFormat();

		try
		{
			// The line is requested in the stream's own format with no conversion; if none is
			// available, nothing is played and the method only logs and returns.
			SourceDataLine dataLine = AudioSystem.getSourceDataLine(audioFormat);
			dataLine.addLineListener(this);
			dataLine.open(audioFormat);
			dataLine.start();

			// Reading at most one line buffer per pass keeps each write within what the line can
			// hold; write blocks until there is room.
			nBufferSize = dataLine.getBufferSize();
			abData = new byte[nBufferSize];
			nReadData = 0;
			// Only a -1 read (end of stream) ends the loop; a zero-byte read just loops again. An
			// IOException stops reading but still drains and closes the line.
			while (nReadData >= 0)
			{
				try
				{
					nReadData = audioStream_.read(abData);
				}
				catch (IOException ex)
				{
					logger.warning(ex.toString());
					break;
				}

				if (nReadData > 0)
				{
					dataLine.write(abData, 0, nReadData);
				}
			}
			//dataLine.drain() waits until the whole stream has been played from the line.
			dataLine.drain();
			dataLine.close();

		}
		catch (LineUnavailableException ex)
		{
			logger.warning(ex.toString());
			return;
		}

	}

	/**
	 * Playback with volume control
	 * playback (play the sound to the soundcard).
     * @param _volume: volume of the playback
	 *
	 **/

	public void playback(AudioInputStream audioStream_, float _volume)
	{
		int nBufferSize, nReadData;
		byte[] abData;

		AudioFormat audioFormat = audioStream_.getFormat();
		logger.info("AudioFormat = " + audioFormat.toString());

		try
		{
			SourceDataLine dataLine = AudioSystem.getSourceDataLine(audioFormat);
			logger.info("Got SourceDataLine.");
			// Volume control.
			try {
				// Set before open. getControl throws IllegalArgumentException when VOLUME is
				// unsupported, and setValue throws it for a value outside the control's range;
				// both are caught and playback continues at the line's default.
				FloatControl volControl = (FloatControl) dataLine.getControl(FloatControl.Type.VOLUME);
				volControl.setValue(_volume);
				logger.info("Got FloatControl.");
			}
			catch (IllegalArgumentException ex) {
				logger.warning("Control " + FloatControl.Type.VOLUME + " is not supported. Skipping set volume.");
			}
			dataLine.addLineListener(this);
			dataLine.open(audioFormat);
			dataLine.start();
			logger.info("SourceDataLine opened and started.");

			nBufferSize = dataLine.getBufferSize();
			abData = new byte[nBufferSize];
			nReadData = 0;
			while (nReadData >= 0)
			{
				try
				{
					nReadData = audioStream_.read(abData);
					// Logs every chunk at INFO, one entry per buffer.
					logger.info("SourceDataLine read bytes = " + nReadData);
				}
				catch (IOException ex)
				{
					logger.warning(ex.toString());
					break;
				}

				if (nReadData > 0)
				{
					dataLine.write(abData, 0, nReadData);
				}
			}
			//dataLine.drain() waits until the whole stream has been played from the line.
			dataLine.drain();
			dataLine.close();
			logger.info("Playback line drained and closed.");

		}
		catch (LineUnavailableException ex)
		{
			logger.warning(ex.toString());
			return;
		}

	}

}
