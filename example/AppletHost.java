import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;

import com.obvotor.speechinterfaceapplet.SpeechInterfaceApplet;

/**
 * Example host: does the browser's part for SpeechInterfaceApplet, and no more. It hands the applet
 * its page parameters and codebase, shows it in a window, passes on every javascript: command the
 * applet sends, and plays the page's JavaScript: each line "method arg ..." read from standard input
 * calls the applet's public method of that name and number of arguments (the last argument takes
 * the rest of the line) and prints what it returns.
 *
 * Usage: java -cp target/classes example/AppletHost.java CODEBASE_FOLDER [NAME=VALUE ...]
 */
public class AppletHost implements AppletStub, AppletContext {

	static {
		// JSObject finds no browser window in this JDK, so the applet falls back to javascript: URLs.
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
			// Keeps all text after "javascript:" as the path and a "#" part as the ref, so
			// URL.toString() gives back the scheme and the whole command for showDocument to
			// strip.
			@Override
			protected void parseURL(URL u, String spec, int start, int limit) {
				setURL(u, protocol, null, -1, null, null, spec.substring(start, limit), null, u.getRef());
			}

			// Commands reach the page only through showDocument; opening one fails, so nothing is
			// ever fetched.
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				throw new IOException("javascript: URLs are only shown, not opened");
			}
		});
	}

	private final Applet applet;
	private final URL codebase;
	private final Map<String, String> parameters;
	private final Consumer<String> page;

	/**
	 * @param page receives each JavaScript command the applet sends to the page
	 */
	public AppletHost(Applet applet, URL codebase, Map<String, String> parameters, Consumer<String> page) {
		this.applet = applet;
		this.codebase = codebase;
		this.parameters = parameters;
		this.page = page;
	}

	/** Loads the applet as a page would: stub, init(), a window, start(). */
	public void start() {
		// The stub goes in before init(), because getParameter and getCodeBase called from init()
		// go through it.
		applet.setStub(this);
		applet.init();
		JFrame frame = new JFrame(applet.getClass().getSimpleName());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(applet);
		frame.setSize(300, 100);
		frame.setVisible(true);
		applet.start();
	}

	/**
	 * Calls the applet's public method named by the first word of the line, with the rest of the
	 * line as its arguments.
	 */
	public Object call(String line) throws Exception {
		// Limit 2: the first word names the method and the rest stays whole. An empty line leaves
		// words[0] as "", which matches nothing.
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		for (Method method : applet.getClass().getMethods()) {
			int count = method.getParameterCount();
			// The split limit is the parameter count, so the last argument keeps its spaces:
			// "recognizeFile default /a b.wav" gives "default" and "/a b.wav". A method with no
			// parameters matches only an empty rest.
			String[] texts = rest.isEmpty() ? new String[0] : rest.split("\\s+", Math.max(count, 1));
			// Among overloads with the same name and count, whichever getMethods lists first is
			// called, and that order is unspecified.
			if (!method.getName().equals(words[0]) || texts.length != count)
				continue;
			Object[] arguments = new Object[count];
			Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < count; i++) {
				// Only int, float and boolean are converted; other types get the text. A bad
				// number throws NumberFormatException, which main prints.
				arguments[i] = types[i] == int.class ? (Object) Integer.valueOf(texts[i])
						: types[i] == float.class ? (Object) Float.valueOf(texts[i])
						: types[i] == boolean.class ? (Object) Boolean.valueOf(texts[i]) : texts[i];
			}
			return method.invoke(applet, arguments);
		}
		throw new NoSuchMethodException(line);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			// Each NAME=VALUE needs an "="; without one this throws. The value itself may hold
			// "=".
			parameters.put(pair[0], pair[1]);
		}
		AppletHost host = new AppletHost(new SpeechInterfaceApplet(), new File(args[0]).toURI().toURL(),
				parameters, System.out::println);
		host.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank())
				continue;
			try {
				Object result = host.call(line);
				if (result != null)
					System.out.println("=> " + result);
			} catch (InvocationTargetException e) {
				// Print the applet's own exception, not the reflection wrapper.
				System.out.println("=> " + e.getCause());
			} catch (Exception e) {
				System.out.println("=> " + e);
			}
		}
		// The window's event thread keeps the JVM alive after input ends, so exit explicitly.
		System.exit(0);
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codebase;
	}

	public URL getCodeBase() {
		return codebase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext: only showDocument is used, for the javascript: commands.

	public void showDocument(URL url, String target) {
		// The target is ignored; the page gets the command without its scheme.
		page.accept(url.toString().substring("javascript:".length()));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
