/*
 * Tests SpeechInterfaceApplet end to end: each test hosts it in AppletHost with page parameters,
 * calls its public methods directly and checks the JavaScript commands it sends back. Every
 * command lands as text in the page queue, and await takes them off in arrival order, so tests
 * must await callbacks in the order the applet emits them. Audio goes in through the file named by
 * the MICROPHONE environment variable and comes out in the SPEAKER file, and the MessaJS tests
 * talk to the applet through its begin, write, read and end calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

import org.junit.Test;

import com.obvotor.speechinterfaceapplet.SpeechInterfaceApplet;

/**
 * Drives the applet through the example host, as a page would, and reads its callbacks.
 */
public class SpeechInterfaceAppletTest {

	/**
	 * Never cleared, and await removes every command it passes over, so a skipped callback cannot
	 * be awaited later.
	 */
	private final BlockingQueue<String> page = new LinkedBlockingQueue<String>();
	private SpeechInterfaceApplet applet;

	private void load(String installationType) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("DEBUG", "false");
		parameters.put("installationType", installationType);
		parameters.put("installationPathUnix", new File("stubs/model").getAbsolutePath() + "/");
		applet = new SpeechInterfaceApplet();
		new AppletHost(applet, new File("target/codebase").toURI().toURL(), parameters, page::add).start();
	}

	/**
	 * Initialization reports through asr_initialized, whose text must show success and a 16000
	 * sample rate before any test goes on.
	 */
	private void initialize(String installationType) throws Exception {
		load(installationType);
		applet.initializeASR("en");
		String initialized = await("asr_initialized");
		assertTrue(initialized, initialized.contains("\"success\":\"true\""));
		assertTrue(initialized, initialized.contains("\"samplerate\":\"16000\""));
	}

	/** Waits for the next callback of the given function, passing over others. */
	private String await(String function) throws InterruptedException {
		// One 30 second deadline covers all polls; each poll waits only for the time left, and
		// once that is zero or less an empty queue returns null at once, ending the loop.
		long end = System.currentTimeMillis() + 30000;
		String command;
		while ((command = page.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// The parenthesis keeps names with a shared prefix apart: await("Messajs.post")
			// matches Messajs.post("r1",0,...) but passes over Messajs.posted("r1",1024);.
			if (command.startsWith(function + "("))
				return command;
		}
		fail("no " + function + " callback");
		return null;
	}

	private static String wav(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	/** Puts the samples of a recording into the microphone stand-in's file and returns them. */
	private static byte[] speak(String name) throws Exception {
		byte[] samples;
		// AudioSystem parses the WAV header, so readAllBytes yields only the sample frames.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav(name)))) {
			samples = in.readAllBytes();
		}
		// MICROPHONE must be set; Paths.get of a null name throws NullPointerException.
		Files.write(Paths.get(System.getenv("MICROPHONE")), samples);
		return samples;
	}

	/** Records the microphone until the stand-in's file has filled the recorder, then stops. */
	private String record() throws Exception {
		applet.startRecording();
		// Both waits come before stopRecording, since recordingStopped arrives without it; the
		// file is awaited only after the call.
		await("recordingStarted");
		await("recordingStopped");
		applet.stopRecording();
		String file = await("recordingFile");
		// Cuts the quoted path out of the callback: recordingFile("/tmp/a.wav") loses its
		// 15-character prefix and the closing quote and parenthesis, leaving /tmp/a.wav.
		return file.substring("recordingFile(\"".length(), file.length() - 2);
	}

	private static void assertStartsWith(byte[] expected, byte[] actual) {
		// The recording may be longer than what was spoken, so only its first expected.length
		// bytes are compared.
		assertTrue(actual.length >= expected.length);
		assertTrue(Arrays.equals(expected, Arrays.copyOf(actual, expected.length)));
	}

	@Test
	public void startCallsBackTheVersion() throws Exception {
		Properties asr = new Properties();
		asr.load(getClass().getResourceAsStream("/asr.properties"));

		load("lan");

		// The version from asr.properties on the test class path comes back quoted as the
		// callback's only argument.
		assertEquals("applet_initialized(\"" + asr.getProperty("asr.version") + "\")", await("applet_initialized"));
		assertEquals(asr.getProperty("asr.version"), applet.getVersion());
	}

	@Test
	public void lanReadsTheInstalledModel() throws Exception {
		initialize("lan");
		assertEquals(16000f, applet.getSampleRate(), 0f);
	}

	@Test
	public void wanCopiesTheModelFromTheCodebase() throws Exception {
		File jconf = new File(System.getProperty("java.io.tmpdir"), "en/Sample.jconf");
		// Deleting first means a file found afterwards was written by this initialization; delete
		// just returns false when nothing is there.
		jconf.delete();

		initialize("wan");

		assertTrue(jconf.isFile());
	}

	@Test
	public void recognizesSpeechAgainstOneOrSeveralGrammars() throws Exception {
		initialize("wan");

		// The callback quotes the first-pass text with its sentence tags and ends with the decoded
		// result.
		applet.recognizeFile("default", wav("open_the_door.wav"));
		String result = await("post_result_object");
		assertTrue(result, result.contains(",\"<s> OPEN THE DOOR </s>\","));
		assertTrue(result, result.endsWith(",\"OPEN THE DOOR\")"));

		applet.recognizeFile("default,answers", wav("i_dont_know.wav"));
		result = await("post_result_object");
		assertTrue(result, result.endsWith(",\"I DON'T KNOW\")"));
	}

	@Test
	public void listsGrammarsAndTheirPhrases() throws Exception {
		initialize("lan");

		String names = applet.getGrammarNames();
		assertTrue(names, names.contains("\"default\"") && names.contains("\"answers\""));
		// Compared as exact text, so spacing and phrase order are part of what is tested.
		assertEquals("{ \"phrases\" : [\"OPEN THE DOOR\", \"OPEN THE WINDOW\", \"CLOSE THE DOOR\", \"CLOSE THE WINDOW\"]}",
				applet.getGrammarPhrases("default"));
	}

	@Test
	public void recognizingBeforeInitializationFails() throws Exception {
		load("lan");

		applet.recognizeFile("default", wav("open_the_door.wav"));
		// Before initializeASR the failure comes back as a callback naming the exception class;
		// nothing is thrown to the caller.
		assertEquals("recognize_failed(com.obvotor.speechinterface.NotInitializedException)", await("recognize_failed"));

		applet.recognize("default");
		assertEquals("recognize_failed(com.obvotor.speechinterface.NotInitializedException)", await("recognize_failed"));
	}

	@Test
	public void recordsTheMicrophoneToAFile() throws Exception {
		initialize("lan");
		byte[] spoken = speak("open_the_door.wav");

		String file = record();

		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			assertStartsWith(spoken, in.readAllBytes());
		}
	}

	@Test
	public void recordingDataIsTheRecordingInBase64() throws Exception {
		initialize("lan");
		speak("open_the_door.wav");
		String file = record();

		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			// Unlike the prefix checks elsewhere, this demands that getRecordingData decode to
			// exactly the recorded frames.
			assertArrayEquals(in.readAllBytes(), Base64.getDecoder().decode(applet.getRecordingData()));
		}
	}

	@Test
	public void recordingWithVolumeCallsBackSoundLevels() throws Exception {
		initialize("lan");
		speak("open_the_door.wav");
		// The levels are JavaScript numbers even where the decimal separator is a comma.
		Locale locale = Locale.getDefault();
		// Float.parseFloat accepts only a dot, so a level written as 0,25 under this locale would
		// throw NumberFormatException; finally restores the default for other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			applet.startRecordingWithVolume();

			float loudest = 0;
			// Only the loudest of a hundred levels is checked, so silent stretches do not fail the
			// test.
			for (int i = 0; i < 100; i++) {
				String level = await("soundLevel");
				// soundLevel(0.25) loses its 11-character prefix and closing parenthesis, leaving
				// 0.25.
				loudest = Math.max(loudest, Float.parseFloat(level.substring("soundLevel(".length(), level.length() - 1)));
			}
			assertTrue("loudest level " + loudest, loudest > 0.01f);
			await("recordingStopped");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void playsTheRecordingBackToTheSpeaker() throws Exception {
		initialize("lan");
		byte[] spoken = speak("open_the_door.wav");
		record();
		// Deleting the speaker file first means what is read right after the call was written by
		// this playback.
		Files.deleteIfExists(Paths.get(System.getenv("SPEAKER")));

		applet.playbackRecording();

		assertStartsWith(spoken, Files.readAllBytes(Paths.get(System.getenv("SPEAKER"))));
	}

	@Test
	public void recognizesTheRecording() throws Exception {
		initialize("lan");
		speak("open_the_door.wav");
		record();

		applet.recognize("default");

		assertTrue(await("post_result_object").endsWith(",\"OPEN THE DOOR\")"));
	}

	@Test
	public void recordingWithoutAMicrophoneFails() throws Exception {
		initialize("lan");
		// Without the microphone file startRecording throws at once, a RuntimeException wrapping
		// LineUnavailableException, rather than sending a callback.
		Files.deleteIfExists(Paths.get(System.getenv("MICROPHONE")));

		try {
			applet.startRecording();
			fail("recording started without a microphone");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LineUnavailableException);
		}
	}

	@Test
	public void recordingBeforeInitializationFails() throws Exception {
		load("lan");

		applet.startRecording();

		// Before initialization startRecording does not throw; the failure arrives as an
		// applet_exception callback.
		assertEquals("applet_exception(\"com.obvotor.speechinterface.NotInitializedException\")", await("applet_exception"));
	}

	/** Writes one message to the applet over MessaJS, as messajs.js does. */
	private void write(String id, String message) {
		// The whole message goes as one chunk at offset 0, so it must fit the 1024-character chunk
		// size.
		applet.mjsBegin(id, "urn:ASRApplet:test", "text", 1024, "write");
		applet.mjsWrite(id, 0, message);
		applet.mjsEnd(id, 0, "done");
	}

	/** Reads the next message that the applet sent over MessaJS. */
	private String read(String id) throws Exception {
		applet.mjsBegin(id, "urn:ASRApplet:test", "text", 1024, "read");
		// Reading at offset 0 makes the applet post the message; reading at 1024, past its end,
		// makes it answer Messajs.posted, so a message over 1024 characters would not be read
		// whole here.
		applet.mjsRead(id, 0);
		String post = await("Messajs.post");
		applet.mjsRead(id, 1024);
		assertEquals("Messajs.posted(\"" + id + "\",1024);", await("Messajs.posted"));
		return post;
	}

	@Test
	public void messajsChannelDrivesRecordingAndRecognition() throws Exception {
		load("lan");
		speak("open_the_door.wav");

		write("w1", "urn:page,initialize en");
		// The applet announces its reply with Messajs.send, from its own URI to the page, before
		// the page reads it as r1.
		assertEquals("Messajs.send(\"urn:ASRApplet:test\",\"urn:page\",\"text\",1024);", await("Messajs.send"));
		assertEquals("Messajs.post(\"r1\",0,\"initialized\");", read("r1"));

		write("w2", "urn:page,startrecording");
		// Starting a recording announces two replies, read in order as r2 and r3.
		await("Messajs.send");
		await("Messajs.send");
		assertEquals("Messajs.post(\"r2\",0,\"recordingStarted\");", read("r2"));
		assertEquals("Messajs.post(\"r3\",0,\"recordingStopped\");", read("r3"));
		write("w3", "urn:page,stoprecording");
		write("w4", "urn:page,recognize default");
		await("Messajs.send");
		assertEquals("Messajs.post(\"r4\",0,\"{ \\'namespace\\':\\'recognizer\\',  \\'command\\':\\'recognized\\', "
				+ "\\'pass1\\':\\'\\u003cs\\u003e OPEN THE DOOR \\u003c/s\\u003e\\', "
				+ "\\'pass2\\':\\'\\u003cs\\u003e OPEN THE DOOR \\u003c/s\\u003e\\', \\'result\\':\\'OPEN THE DOOR\\' }\");",
				read("r4"));
	}

	@Test
	public void messajsRecognitionFailureReachesThePage() throws Exception {
		// A language whose jar holds the grammar but no model: its initialization fails.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("target/codebase/xx.jar"))) {
			// Only the three grammar files under NETWORK are copied from the en model.
			for (String file : Arrays.asList("default.dfa", "default.dict", "default.lst")) {
				jar.putNextEntry(new JarEntry("NETWORK/" + file));
				jar.write(Files.readAllBytes(Paths.get("stubs/model/en/NETWORK", file)));
			}
		}
		load("wan");
		write("w1", "urn:page,initialize xx");

		// Recognition is asked for after the failed initialization; the first message the page
		// reads, r1, is recognize_failed.
		write("w2", "urn:page,recognize default");

		await("Messajs.send");
		assertEquals("Messajs.post(\"r1\",0,\"recognize_failed\");", read("r1"));
	}
}
