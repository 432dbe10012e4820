/*
 * Launches the desktop client for a HelpDesk server chosen by one of three routes: a
 * helpdesk-scheme URL on the command line, the address saved from an earlier launch, or a server
 * picked in a Swing window. In the window, servers are found over multicast DNS, each one is asked
 * for its title over HTTP, and the results fill a combo box; a custom entry lets the user type an
 * address instead. Every route ends in connect, which builds a JNLP download URL from the address
 * and the collected arguments, then parses and starts it through JnlpLaucher. The static launched
 * flag links the routes: once it is set, the window is never built, discovery results are ignored
 * and the auto-connect is skipped.
 */
package com.inet.helpdesk;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.macos.InitOSX;
import com.inet.helpdesk.webstart.JnlpLaucher;
import com.inet.http.security.CombinedProvider;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.mdns.AbstractMulticastDNS;
import com.inet.mdns.ServiceListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Creates the GUI for Selecting the server and displays status messages if something does not work.
 */
public class Startup extends JFrame {

    private static final String VERSION = "";

    public static final boolean JNLP_LAUNCHER = true;

    static {
        /*
         * Allow the HttpURLConnection class to do ntlm:
         */
        System.setProperty("jdk.http.ntlm.transparentAuth", "allHosts");

        // called for its side effect of initializing the provider
        CombinedProvider.getKeystoreType();
    }

    /**
     * Preference key under the user root node; connect writes the address here only after a
     * successful parse with saveToPrefs set, and the constructor reads it back on the next start.
     */
    private static final String PREFKEY_HELPDESKSTARTUPADDRESS = "helpdeskstartupaddress";

    /**
     * Monitor held by the discovery thread so lock.wait can serve as a timed pause; nothing in
     * this class notifies it, so each wait runs its full interval.
     */
    private static final Object lock = new Object();

    /**
     * Assigned once in main before the window is built, so lambdas queued on the EDT can reach the
     * instance.
     */
    public static Startup STARTUP;
    /**
     * Set to null by the shutdown hook after reset, so the hook's null check keeps it from
     * resetting twice.
     */
    private static StartupLogger logger = new StartupLogger();
    /**
     * Extra name=value pairs that connect appends to the JNLP query; filled from plain
     * command-line arguments or replaced by setArguments with the query of a helpdesk URL.
     */
    private static List<String> arguments = new ArrayList<>();
    private static AbstractMulticastDNS multicastDNS;

    /**
     * Assigned in the constructor before any connect call, which relies on it when saving the
     * address.
     */
    private static Preferences preferences;

    private static ResourceBundle resources = ResourceBundle.getBundle("com.inet.helpdesk.LanguageResources");
    /**
     * Localized label of the last combo entry; selecting it swaps the combo box for the free-text
     * address field.
     */
    private static String customOption = resources.getString("custom");
    private static String storedAddress;

    /**
     * Message from a failed auto-connect in the constructor, kept until buildWindow can show it in
     * a dialog.
     */
    private String startupError;
    /**
     * Guards against a second connect starting while one is running; the finally block in connect
     * clears it on every exit path.
     */
    private boolean connecting = false;
    /**
     * Becomes true only after the JNLP descriptor parses; main, the mDNS listener, the discovery
     * thread and the constructor all check it to stop further startup work.
     */
    public static boolean launched = false;
    /**
     * Start of the current discovery window; each newly found server moves it forward, so the
     * discovery thread keeps waiting while servers keep appearing.
     */
    private static long lastDiscoveryTime = 0;
    private static JTextField addressField;
    /**
     * Holds either the combo box or the address field; its parent stays null until showServerList
     * adds it, which that method uses to run its layout only once.
     */
    private static JPanel serverPanel = new JPanel();

    /**
     * Writes one interface's names and addresses to the debug log to help diagnose discovery
     * problems.
     */
    private static void logNetworkInterface(NetworkInterface netint) {
        logger.debug("Display name: " + netint.getDisplayName());
        logger.debug("Name: \n" + netint.getName());

        for (InetAddress inetAddress : Collections.list(netint.getInetAddresses())) {
            logger.debug("InetAddress: " + inetAddress);
        }
        logger.debug("\n");
    }

    /**
     * Starts off the application.
     * 
     * @param args
     *            String -
     */
    public static void main(String[] args) {
        // Interface logging happens before System.out is redirected; a SocketException is only
        // logged and startup continues.
        try {
            Enumeration<NetworkInterface> netints = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(netints)) {
                logNetworkInterface(netint);
            }
        } catch (SocketException e1) {
            logger.error(e1);
        }
        // Anything printed to System.out from here on goes through the startup logger.
        System.setOut(logger.getOutputStream());
        logger.debug("Starting Desktop Client " + VERSION);
        logger.debug("Received arguments: " + String.join(" ", args));
        // NoClassDefFoundError is caught so that a missing macOS support class does not stop the
        // client from starting.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac")) {
            try {
                InitOSX.init(logger);
            } catch (NoClassDefFoundError e1) {
                logger.error(e1);
            }
        }
        // The constructor may already connect and set launched, in which case the lambda below
        // skips building the window.
        STARTUP = new Startup(args);
        // The window is built on the EDT; any exception from it is logged and shown in a dialog
        // rather than ending the program silently.
        SwingUtilities.invokeLater(() -> {
            try {
                if (!Startup.launched) {
                    STARTUP.buildWindow();
                }
            } catch (Exception e) {
                logger.error(e);
                JOptionPane.showMessageDialog(null, StringFunctions.getUserFriendlyErrorMessage(e), "Error", 
                    JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Constructs the initial startup.
     * 
     * @param args
     *            String -
     */
    private Startup(String[] args) {
        // When the system property is "true", the saved address is ignored and the selection
        // window is shown instead.
        boolean forceFlag = System.getProperty("LaunchModifierFlagOption", "false")
            .equalsIgnoreCase("true");
        
        preferences = Preferences.userRoot();
        storedAddress = preferences.get(PREFKEY_HELPDESKSTARTUPADDRESS, "");
        for (String url : args) {
            if (url.startsWith("helpdesk") && url.contains("://")) {
                try {
                    logger.debug("Received a startup parameter: " + url);
                    URI startURI = new URI(url);
                    String qp = startURI.getQuery();
                    String address = startURI.toString();
                    if (address.startsWith("helpdesk")) {
                        address = "http" + address.substring("helpdesk".length());
                    }
                    if (address.indexOf("?") > 0) {
                        address = address.substring(0, address.indexOf("?"));
                    }
                    if (qp != null && !qp.isEmpty()) {
                        setArguments(qp.split("&"));
                    }
                    // Not saved to preferences, so a link-driven launch leaves the remembered
                    // address unchanged; the constructor runs off the EDT, so connect does its
                    // work inline here.
                    connect(address, false);
                } catch (Exception e) {
                    logger.error(e);
                }
                // Returning skips the auto-connect to the saved address, and any later arguments
                // are not collected.
                return;
            }
            arguments.add(url);
        }
        // Auto-connect is tried only when there is a saved address, no force flag and no earlier
        // launch.
        if (!forceFlag && (storedAddress != null) && !storedAddress.isEmpty() && !launched) {
            try {
                logger.debug("Connecting to existing address: " + storedAddress);
                connect(storedAddress, true);
            } catch (Exception e) {
                // On failure the address is cleared in memory only; the preference entry stays,
                // and the error waits for buildWindow to display it.
                startupError = storedAddress + " - " + StringFunctions.getUserFriendlyErrorMessage(e);
                storedAddress = null;
                logger.error(e);
            }
        }
    }

    /**
     * Sets the overall design of the window.
     * 
     * @throws IOException if the page is not found.
     */
    private void buildWindow() throws IOException {
        // Shows the error from a failed auto-connect in the constructor before the selection
        // window appears.
        if (startupError != null) {
            JOptionPane.showMessageDialog(null, startupError, "Error", JOptionPane.ERROR_MESSAGE);
        }
        setTitle("i-net HelpDesk");
        setIconImages(Arrays.asList(
            new ImageIcon(Startup.class.getResource("icon_16.png")).getImage(),
            new ImageIcon(Startup.class.getResource("icon_32.png")).getImage(), 
            new ImageIcon(Startup.class.getResource("icon_48.png")).getImage(),
            new ImageIcon(Startup.class.getResource("icon_128.png")).getImage(),
            new ImageIcon(Startup.class.getResource("icon_256.png")).getImage(),
            new ImageIcon(Startup.class.getResource("icon_512.png")).getImage()));
        // Closing disposes only this frame; the Escape binding below routes through the same close
        // path.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Kept in a static field so showAddressInput can swap it in and connectSelected can read
        // it later.
        addressField = new JTextField("http://");

        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        getContentPane().setLayout(new FlowLayout());

        // Maps display title to server URL; it is concurrent because the mDNS listener writes it
        // while the discovery thread and the EDT read it.
        Map<String, String> servers = new ConcurrentHashMap<>();

        final JComboBox<String> combo = new JComboBox<String>(model);
        combo.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Selecting the custom entry replaces the combo box with the address field, which
                // is also how connectSelected later tells which input to read.
                if (customOption.equals(combo.getSelectedItem())) {
                    showAddressInput();
                }
            }
        });
        serverPanel.setBackground(new Color(219, 237, 255));
        serverPanel.setLayout(new BorderLayout());
        serverPanel.add(combo, BorderLayout.CENTER);
        
        // Shown while discovery runs; showServerList replaces it with the server list.
        JLabel scanning = new JLabel(resources.getString("scanning"));
        scanning.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(scanning);
        AbstractAction connectAction = new AbstractAction(resources.getString("connect")) {
            public void actionPerformed(ActionEvent e) {
                connectSelected(combo, servers);
            }
        };
        final JButton button = new JButton(connectAction);
        // The default button makes Enter trigger the same connect action as a click.
        getRootPane().setDefaultButton(button);
        JRootPane rootPane = getRootPane();
        // Escape sends a WINDOW_CLOSING event, so it behaves exactly like closing the window with
        // its close button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeClose");
        rootPane.getActionMap().put("escapeClose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
              dispatchEvent(new WindowEvent(Startup.this, WindowEvent.WINDOW_CLOSING));
            }
          });

        pack();

        setLocationRelativeTo(null);
        // Showing is queued as a separate EDT task, so discovery below starts before the frame
        // becomes visible.
        SwingUtilities.invokeLater(() -> {
            logger.info("Showing dialog");
            setVisible(true);
        });

        // Discovery runs until five seconds have passed since this moment or since the last new
        // server, whichever is later.
        lastDiscoveryTime = System.currentTimeMillis();
        
        multicastDNS = new AbstractMulticastDNS() {
            @Override
            protected void logError(Throwable e) {
                logger.error(e);
            }
        };
        ServiceListener listener = new ServiceListener() {
            @Override
            public void onServiceReceived(String instance, String service, int port) {
            }

            @Override
            public void onTextReceived(String txt, String url) {
                // Once a launch has succeeded, further announcements are ignored so no more
                // network calls are made.
                if (launched) {
                    // Forget about it, we are on our way up.
                    return;
                }
                // The title has the form "Title (host:port/)", or the bare URL if the request
                // fails; because it is the map key, two servers that return the same display title
                // collapse into a single entry.
                String title = fetchServerTitle(url);
                if (!servers.containsKey(title)) {
                    // Pushes back the discovery deadline so servers that answer slowly still have
                    // time to appear.
                    lastDiscoveryTime = System.currentTimeMillis();;
                    String str = title;
                    logger.info("Multicast found a new server: " + str);
                    servers.put(str, url);
                    // The model and layout are changed on the EDT, because this callback may run
                    // on another thread.
                    SwingUtilities.invokeLater(() -> {
                        model.addElement(str);
                        combo.invalidate();
                        pack();
                    });
                }
            }
        };
        String instanceSearch = "_inethelpdesk";
        // Queries the _inethelpdesk._tcp service type; matches arrive through the listener's
        // onTextReceived.
        multicastDNS.queryService(instanceSearch + "._tcp", listener);
        Thread discoveryThread = new Thread(() -> {
            synchronized (lock) {
                try {
                    // Wait loop: it polls every 500 ms until 5000 ms after lastDiscoveryTime. With
                    // no servers that is about 5 s; a server found at 3 s stretches it to about 8
                    // s.
                    long timeout = 5000;
                    long interval = 500;
                    do {
                        lock.wait(interval);
                    } while (System.currentTimeMillis() <= lastDiscoveryTime + timeout);

                    // With exactly one server found, it connects without asking; the value is the
                    // URL, and the key is used only if that value is empty.
                    if (servers.size() == 1) {
                        Entry<String, String> entrySet = servers.entrySet().stream().findFirst().get();
                        String title = entrySet.getValue();
                        if (title == null || title.isEmpty()) {
                            title = entrySet.getKey();
                        }

                        try {
                            // This thread is not the EDT, so connect runs inline, and launched is
                            // settled before the check below.
                            connect(title, true);
                        } catch (Exception e2) {
                            logger.error(e2);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                                    StringFunctions.getUserFriendlyErrorMessage(e2), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }
                    // Without a launch the window stays open: the custom entry is appended, and
                    // discovery stops listening only in this case.
                    if (!launched) {
                        SwingUtilities.invokeLater(() -> {
                            model.addElement(customOption);
                            serverPanel.invalidate();
                            // Didnt find any server addresses, make error msg
                            if (model.getSize() == 1) { 
                                JOptionPane.showMessageDialog(null, resources.getString("noHostFound"),
                                        resources.getString("noHostFoundTitle"),  JOptionPane.WARNING_MESSAGE);
                            }
                        });
                        showServerList(button);
                        multicastDNS.removeServiceListener(instanceSearch + "._tcp", listener);
                    }
                } catch (Exception e1) {
                    logger.error(e1);
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                            StringFunctions.getUserFriendlyErrorMessage(e1), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }
        });
        discoveryThread.start();

        // Resets the logger when the JVM exits, whichever route the launch took.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (logger != null) {
                logger.reset();
                logger = null;
            }
        }));
    }

    /**
     * Creates the additional window layout which opens when help desk server cannot be found automatically with the
     * given button that can be pressed to configure the host manually.
     * 
     * @param button
     *            the button to manually choose chosen server
     */
    private void showServerList(final JButton button) {
        // Runs once: it removes the scanning label, then lays out the server panel, the connect
        // button and a gradient header. The frame is hidden and shown again so it is repacked and
        // re-centered at its new size.
        SwingUtilities.invokeLater(() -> {
            if (serverPanel.getParent() == null) {
                setVisible(false);
                getContentPane().removeAll();
                getContentPane().setLayout(new BorderLayout());
                // layout panel
                JPanel panel = new JPanel();
                panel.add(serverPanel);
                panel.add(button);
                panel.setBackground(new Color(219,237,255));
                add(panel, BorderLayout.CENTER);
                // gradient panel
                ColorGradientPanel gradient = new ColorGradientPanel(Color.WHITE, new Color(26, 65, 103));
                gradient.setPreferredSize(new Dimension(100, 50));
                gradient.setLayout(new BorderLayout());
                gradient.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                
                JLabel label = new JLabel();
                // The "<html>" prefix makes Swing render the header as HTML, so a long localized
                // header can wrap.
                label.setText("<html>" + resources.getString("headerlabel"));
                //font
                Font font = label.getFont();
                font = font.deriveFont(Font.BOLD);
                label.setFont(font);

                gradient.add(label);
                add(gradient, BorderLayout.NORTH);
                //dimensions
                pack();
                // set visible
                setLocationRelativeTo(null);
                setVisible(true);
            }
        });
    }


    /**
     * Fetches the title of the user entered server if it is exists and connects.
     * @param url the url of the server to fetch.
     * @return String of the title of the server.
     */
    @SuppressWarnings("resource")
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL resolved on client side")
    private String fetchServerTitle(String url) {

        // Adds a trailing slash so the RPC path joins cleanly, and the title suffix below also
        // ends in a slash.
        if (!url.endsWith("/")) {
            url += "/";
        }
        String restURL = url + "rpc/mobile_gethelpdesktitle";
        try {
            HttpURLConnection mobileAppDetails = (HttpURLConnection)new URL(restURL).openConnection();
            // Short timeouts of 700 ms keep an unresponsive server from holding up the discovery
            // callback for long.
            mobileAppDetails.setConnectTimeout(700);
            mobileAppDetails.setReadTimeout(700);
            // Setting doOutput and writing a body makes HttpURLConnection send a POST; the RPC
            // receives an empty JSON object.
            mobileAppDetails.setDoOutput(true);
            mobileAppDetails.setDoInput(true);
            mobileAppDetails.setRequestProperty("Content-Type", "application/json");
            TrustAllTrustManager.trustAllCerticates(mobileAppDetails, false);
            try (OutputStream os = mobileAppDetails.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8")) {
                osw.write("{}");
            }
            
            // Only a 200 response is parsed; other status codes, I/O errors and JSON errors all
            // fall through to returning the URL itself.
            if (mobileAppDetails.getResponseCode() == 200) {
                try (EncodedReader reader = new EncodedReader(new InputStreamReader(mobileAppDetails.getInputStream()))) {
                    TitleGetResponseData titleResponse = new Json().fromJson(reader, TitleGetResponseData.class);
                    return titleResponse.title + " (" + url.substring(url.indexOf("://") + 3) + ")";
                } catch (JsonException e) {
                    logger.error(e);
                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
        return url;
    }
 
    /**
     * Connects to the server selected from combo box
     * 
     * @param combo
     *            the list of options.
     * @param servers
     *            the map of URL and server titles.
     */
    private void connectSelected(final JComboBox<String> combo, Map<String, String> servers) {
        String title;
        // A null parent means showAddressInput removed the combo box, so the typed address is
        // used; otherwise the selected title is mapped back to its URL.
        if (combo.getParent() == null) {
            title = addressField.getText();
        } else {
            title = (String)combo.getSelectedItem();
            // getOrDefault handles entries that are not in the map, such as a title that failed
            // and is already a URL, by connecting to the item text itself.
            String url = servers.getOrDefault(title, title);
            title = url;
        }
        String t = title;
        logger.debug("Connecting to selected server: " + t);
        // Connecting runs on a new thread so the network calls do not block the EDT; failures are
        // shown back on the EDT.
        new Thread(() -> {
            try {
                connect(t, true);
            } catch (Exception e1) {
                logger.error(e1);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, StringFunctions.getUserFriendlyErrorMessage(e1), "Error",
                    JOptionPane.ERROR_MESSAGE));
            }
        }).start();
    }

    /**
     * Inserts address field if custom option is selected.
     */
    private void showAddressInput() {
        SwingUtilities.invokeLater(() -> {
            // Removing the combo box here clears its parent, which is what connectSelected checks
            // to read the address field instead.
            serverPanel.removeAll();
            serverPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
            serverPanel.add(addressField, BorderLayout.CENTER);
            // Widens the field to 400 px while keeping its natural height, so longer addresses are
            // visible.
            addressField.setPreferredSize(new Dimension(400, addressField.getPreferredSize().height));
            serverPanel.invalidate();
            pack();
            addressField.requestFocusInWindow();
            // The caret is moved in a later EDT task, after the focus request, so it lands after
            // the prefilled text.
            SwingUtilities.invokeLater(()-> {
                addressField.setCaretPosition(addressField.getText().length());
            });
        });
    }

    /**
     * Sets the arguments to be what the user enters.
     * 
     * @param arguments
     *            String - from user entry
     */
    public void setArguments(String[] arguments) {
        // Replaces the list rather than adding to it, so plain arguments collected earlier are
        // dropped.
        Startup.arguments = Arrays.asList(arguments);
    }


    /**
     * Connects to the server and launches the rich client with the given arguments. If any of the arguments fail to 
     * resolve, the rich client cannot launch.
     * 
     * @param address
     *            the address of the server to target
     * @param saveToPrefs
     *            whether the address is stored in the preferences
     * @throws Exception if anything bad happens
     */
    public void connect(String address, boolean saveToPrefs) throws Exception {
        // When called on the EDT, the work is handed to a new thread and this call returns at
        // once; the retry after an SSL prompt reaches here from the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            logger.error(new Throwable("WARNING: started connect() from non-EDT"));
            new Thread(() -> {
                try {
                    connect(address, saveToPrefs);
                } catch (Exception e) {
                    logger.error(e);
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, 
                        StringFunctions.getUserFriendlyErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start();
            return;
        }

        // Drops a concurrent request instead of queuing it; the caller sees a normal return
        // without any launch.
        if (connecting) {
            logger.debug("A connection is about to be established. "
                + "Not doing it again.");
            return;
        }
        connecting = true;
        try {
            
            StringBuilder sourceLink = new StringBuilder(address);
            if (address.endsWith("/")) {
                sourceLink.setLength(sourceLink.length() - 1);
            }
            // An address that already names the JNLP path and has a query gets its arguments
            // appended with & directly, without adding download=true.
            if (!address.contains("/jnlp/helpdesk")) {
                sourceLink.append("/jnlp/helpdesk?download=true");
            } else if (!address.contains("?")) {
                sourceLink.append("?download=true");
            }
            
            for (String argument : arguments) {
                // A limit of 2 keeps any further '=' inside the value; an argument without '=' is
                // sent as a bare, encoded name.
                String[] split = argument.split("=", 2);
                sourceLink.append("&").append(URLEncoder.encode(split[0], "UTF-8")); 
                if (split.length == 2) {
                    sourceLink.append("=").append(URLEncoder.encode(split[1], "UTF-8"));
                } 
            }
            logger.debug("Loading JNLP from source: " + sourceLink.toString());
            URL tempURL = new URL(sourceLink.toString());
            JnlpLaucher laucher = new JnlpLaucher();
            try {
                // launched is set and the address saved only after parsing succeeds; a failed
                // parse throws before either happens.
                laucher.parse(tempURL);
                launched = true;
                if (saveToPrefs) {
                    preferences.put(PREFKEY_HELPDESKSTARTUPADDRESS, address);
                }
            } catch (SSLException e) {
                logger.debug(e.toString());
                if (e.getCause() != null) {
                    logger.error(e.getCause());
                }
                // If the allow-all verifier is already installed, the failure is passed to the
                // caller instead of asking the user again.
                if (HttpsURLConnection.getDefaultHostnameVerifier() == allowAllHostnameVerifier) {
                    throw e;
                } else {
                    SwingUtilities.invokeLater(() -> {
                        // After the user confirms, a host name verifier and socket factory are
                        // installed as process-wide defaults for HttpsURLConnection, and connect
                        // is retried; that retry comes from the EDT, so it moves to a new thread.
                        boolean wantToTry = JOptionPane.showConfirmDialog(null,
                            resources.getString("sslInvalid"), resources.getString("sslInvalidTitle"),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                        if (wantToTry) {
                            logger.warn("User Disabled SSL verification!");
                            HttpsURLConnection.setDefaultHostnameVerifier(allowAllHostnameVerifier);
                            try {
                                HttpsURLConnection.setDefaultSSLSocketFactory(TrustAllTrustManager.getSSLSocketFactory());
                                connecting = false;
                                connect(address, saveToPrefs);
                            } catch (Exception e2) {
                                logger.error(e2);
                                if (e2.getCause() != null) {
                                    logger.error(e2.getCause());
                                }
                            }
                        }
                    });
                    // Returns without launching; the finally block clears connecting before the
                    // queued dialog is answered.
                    return;
                }
            }
            // Starts the parsed application, then hides the selection window.
            laucher.start();

            setVisible(false);
        }
        finally {
            // Cleared on every exit, including exceptions, so a failed attempt can be retried.
            connecting = false;
        }
    }

    /**
     * JSON data transfer object for deserialize title get rpc call. 
     */
    @JsonData
    public static class TitleGetResponseData {
        /**
         * Filled by the JSON reader in fetchServerTitle and shown as the first part of the display
         * title.
         */
        private String title;

        private String serverVersion;
    }
    
    
    /**
     * Accepts every host name; connect installs it as the default only after the user confirms,
     * and compares by identity at that check to see whether it is already installed.
     */
    private final static HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        @SuppressFBWarnings(value = "WEAK_HOSTNAME_VERIFIER", justification = "Intention is to allow all host names")
        public boolean verify(String hostname, SSLSession sslSession) {
            return true;
        }

    };
}
