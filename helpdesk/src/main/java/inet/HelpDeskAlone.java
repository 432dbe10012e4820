/*
 * Starts the help desk application through a custom class loader that shows a download splash
 * window while it loads. The static block builds the loader and lists jar names to preload.
 * startMain sets the loader's debug flag, preloaded jars and base URL, then loads the named class
 * through it and reflectively calls that class's static main. Any failure is printed, shown in an
 * error dialog and rethrown.
 */
package inet;

import com.inet.shared.loader.AsynURLClassLoader;
import com.inet.shared.loader.DownloadWindow;

import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class HelpDeskAlone {
	private static final AsynURLClassLoader	LOADER;
	private static ArrayList<String> PRELOADED_JARFILES = new ArrayList<String>();

	static {
		// Lets the JDK HTTP client use transparent NTLM authentication for all hosts. It is set
		// before the loader is created.
		System.setProperty("jdk.http.ntlm.transparentAuth", "allHosts");
		LOADER = new AsynURLClassLoader(
				"/com/inet/helpdesk/loader/packages.lst",
				new DownloadWindow(
						new ImageIcon(HelpDeskAlone.class
								.getResource("/com/inet/helpdesk/loader/RemoteLoadingSplash.jpg")),
						new ImageIcon(HelpDeskAlone.class.getResource("/com/inet/helpdesk/loader/loader.gif")),
						Toolkit.getDefaultToolkit()
								.getImage(HelpDeskAlone.class.getResource("/com/inet/helpdesk/loader/icon_64.png"))));

		PRELOADED_JARFILES.add("Konnekter-Client.jar");
		PRELOADED_JARFILES.add("Dialog2.jar");
		PRELOADED_JARFILES.add("images.jar");
		PRELOADED_JARFILES.add("Dialog3.jar");
		PRELOADED_JARFILES.add("VividSwingAnimations.jar");
	}

	public static void main(String[] args) throws Throwable {
		startMain("inet.HelpDeskAlone2", args);
	}

	protected static void startMain(String className, String[] args)
			throws Throwable {
		// Debug is on only when jnlp.debug is exactly "true".
		LOADER.setDebug("true".equals(System.getProperty("jnlp.debug")));
		LOADER.setPreLoadedJarFiles(PRELOADED_JARFILES);
		LOADER.setBaseURL(getCodeBase());
		LOADER.setContextClassLoader();
		try {
			Class<?> helpdeskClass = Class.forName(className, true,
					LOADER);
			// Wrapping args in Object[] passes the array as main's single parameter rather than
			// spreading it as varargs.
			Method main = helpdeskClass.getMethod("main", args.getClass());
			main.invoke(null, new Object[] { args });
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.toString(), "HelpDesk",
					JOptionPane.ERROR_MESSAGE);
			throw ex;
		}
	}

	private static URL getCodeBase() {
		try {
			String value = System.getProperty("jnlp.hds.codebase");
			// jnlp.hds.codebase takes precedence over hds.codebase. If both are absent, the URL
			// constructor throws, which ends as IllegalStateException.
			return new URL(value != null ? value : System.getProperty("hds.codebase"));
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.toString(), "HelpDesk",
					JOptionPane.ERROR_MESSAGE);
			throw new IllegalStateException(ex);
		}
	}
}
