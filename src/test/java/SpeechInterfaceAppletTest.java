import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.obvotor.speechinterfaceapplet.SpeechInterfaceApplet;

/**
 * Drives the applet through the example host, as a page would, and reads its callbacks.
 */
public class SpeechInterfaceAppletTest {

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

	private void initialize(String installationType) throws Exception {
		load(installationType);
		applet.initializeASR("en");
		String initialized = await("asr_initialized");
		assertTrue(initialized, initialized.contains("\"success\":\"true\""));
		assertTrue(initialized, initialized.contains("\"samplerate\":\"16000\""));
	}

	/** Waits for the next callback of the given function, passing over others. */
	private String await(String function) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		String command;
		while ((command = page.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (command.startsWith(function + "("))
				return command;
		}
		fail("no " + function + " callback");
		return null;
	}

	private static String wav(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	@Test
	public void startCallsBackTheVersion() throws Exception {
		Properties asr = new Properties();
		asr.load(getClass().getResourceAsStream("/asr.properties"));

		load("lan");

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
		jconf.delete();

		initialize("wan");

		assertTrue(jconf.isFile());
	}

	@Test
	public void recognizesSpeechAgainstOneOrSeveralGrammars() throws Exception {
		initialize("wan");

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
		assertEquals("{ \"phrases\" : [\"OPEN THE DOOR\", \"OPEN THE WINDOW\", \"CLOSE THE DOOR\", \"CLOSE THE WINDOW\"]}",
				applet.getGrammarPhrases("default"));
	}

	@Test
	public void recognizingBeforeInitializationFails() throws Exception {
		load("lan");

		applet.recognizeFile("default", wav("open_the_door.wav"));

		assertEquals("recognize_failed(com.obvotor.speechinterface.NotInitializedException)", await("recognize_failed"));
	}
}
