/*
 * A Swing panel that shows help pages in an editor inside a tabbed pane, with its own back/forward
 * history and a navigation bar. setUrl wraps a URL so that HTTPS connections use a shared socket
 * factory, then loads it. When the editor reports a loaded page, HelpEditor.updateHistory records
 * it, renames the tab and restores the scroll position. Link clicks go through a custom hyperlink
 * handler. Navigation buttons go to LocalBehavior, which moves through the history, searches,
 * prints through a hidden report viewer, goes home or closes the tab. The history list and
 * indexInHistory are shared by all three.
 */
package com.inet.helpdesk.help;

import com.inet.editor.InetTextPane;
import com.inet.editor.handler.HyperlinkHandler;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.html.css.HTML;
import com.inet.html.parser.converter.UrlValue;
import com.inet.jortho.SpellChecker;
import com.inet.viewer.Progress;
import com.inet.viewer.ReportView;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.URLRenderData;
import com.inet.viewer.ViewerException;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * TabPanel für die Online Dokumentation
 */
public class HelpTab extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The tabbed pane this panel is a tab of; it is used to rename the tab and to remove it on
     * close.
     */
    private JTabbedPane mailTabs;
    private NavigationBar navigationBar;
    /**
     * Visited pages in order. indexInHistory points at the shown entry and is -1 while the list is
     * empty; entries after the index are the forward pages and are dropped when a new page is
     * visited.
     */
    private List<HistoryEntry> history = new ArrayList<HistoryEntry>();
    private int indexInHistory = -1;
    private HelpEditor editor;
    private URL homeurl;
    /**
     * A single listener for all navigation buttons, handed to the NavigationBar in the
     * constructor.
     */
    private LocalBehavior localbehavior = new LocalBehavior();

    /**
     * Constant for the navigate home button
     */
    public static final String NAV_HOME = "home";
    /**
     * Constant for the navigate next button
     */
    public static final String NAV_NEXT = "next";
    /**
     * Constant for the navigate back button
     */
    public static final String NAV_PREVIOUS = "previous";
    /**
     * Constant for the search button
     */
    public static final String NAV_SEARCH = "search";
    /**
     * Constant for the print button
     */
    public static final String NAV_PRINT = "print";
    /**
     * Constant for the close button
     */
    public static final String NAV_CLOSE = "close";

    private final HelpDeskClient client;

    /**
     * Created on the first print and kept hidden at the bottom of the panel for later prints.
     */
    private SwingReportViewer viewer;

    /**
     * The wrapped URL from the latest setUrl call. Back/forward and link clicks do not change it,
     * so it can differ from the page now shown; the print action uses the editor's current URL
     * instead.
     */
    private URL url;

    /**
     * Null if context creation failed. In that case setUrl leaves HTTPS connections with the
     * factory they get by default.
     */
    private static final SSLSocketFactory SSL_FACTORY;

    static {
        // Socket factory with the default certificate validation
        SSLSocketFactory factory = null;
        try {
            // Passing null key and trust managers to init makes the context use the platform
            // defaults. The factory also becomes the process-wide default for HttpsURLConnection,
            // which affects every HTTPS connection in the JVM, not only help pages.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            factory = sc.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SSL_FACTORY = factory;
    }

    /**
     * Create a new instance
     *
     * @param client the main client class
     * @param mailTabs The TabbedPane that shows the help tabs
     * @param isDispatcherUser true, if the current user is accessing as dispatcher user
     * @param homeurl this is the url that is loaded if the user presses the home button
     */
    public HelpTab(HelpDeskClient client, JTabbedPane mailTabs, boolean isDispatcherUser, URL homeurl) {
        super(new BorderLayout());
        this.client = client;
        this.homeurl = homeurl;
        editor = new HelpEditor(client);
        SpellChecker.enableAutoSpell(editor.getEditor(), false); //disable spellcheck as default
        editor.setTextShowMode();
        this.mailTabs = mailTabs;
        add(editor, BorderLayout.CENTER);
        // The home button is offered only to dispatcher users, and only when a home URL exists.
        navigationBar = new NavigationBar(localbehavior, isDispatcherUser && this.homeurl != null);
        // Back and forward start disabled because the history is still empty.
        navigationBar.updateNavigationBar(false, false);
    }

    /**
     * Get the navigation bar that shows the navigation buttons.
     *
     * @return the navigationbar, it cannot be null
     */
    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    /**
     * Set the url that should be shown.
     *
     * @param url the url. It cannot be null
     */
    public void setUrl(URL url) {
        try {
            // Rebuilds the URL with a custom handler, so that every connection opened through it
            // goes through openConnection below. The null context means the string must be
            // absolute; if it cannot be parsed, the original URL is used unchanged.
            url = new URL(null, url.toString(), new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (u == null) {
                        return null;
                    }
                    try {
                        // The round trip through URI produces a URL with the default protocol
                        // handler, so openConnection does not recurse into this handler. Strings
                        // that are not valid URIs are reparsed directly for the same reason.
                        u = u.toURI().toURL();
                    } catch (URISyntaxException e) {
                        // not a valid URI
                        u = new URL(u.toString());
                    }
                    final URLConnection connection = u.openConnection();
                    // Only HTTPS connections get the shared factory and redirect following; other
                    // protocols are returned exactly as opened.
                    if (SSL_FACTORY != null && connection instanceof HttpsURLConnection) {
                        // Runs the setters as a privileged action, so they are checked against
                        // this code's permissions rather than those of its callers when a security
                        // manager is active.
                        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                            @Override
                            public Object run() {
                                ((HttpsURLConnection)connection).setSSLSocketFactory(SSL_FACTORY);
                                ((HttpsURLConnection)connection).setInstanceFollowRedirects(true);
                                return null;
                            }
                        });
                    }
                    return connection;
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // ignore it and use the original url
        }
        this.url = url;
        editor.setPage(url);
    }

    /**
     * Get the url that was set by the latest setUrl() call.
     *
     * @return the url, or null if not set
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Behavior for the navigation buttons of the Online Documentation
     */
    private class LocalBehavior implements ActionListener {

        /**
         * Dispatches on the action command of the navigation bar buttons; unknown commands are
         * ignored.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (NAV_NEXT.equals(e.getActionCommand())) {
                // Stores the scroll position of the page being left, so that returning to it
                // restores the view.
                if (indexInHistory >= 0) {
                    HistoryEntry historyEntry = history.get(indexInHistory);
                    if (historyEntry != null) {
                        historyEntry.setVisibleRect(editor.getEditor().getVisibleRect());
                    }
                }
                // Moves forward only if entries follow the index: with 3 entries and index 1 it
                // goes to index 2, and at index 2 nothing loads. The saved rect is set before
                // setPage so that updateHistory scrolls to it. Because the index already points at
                // the loaded URL, updateHistory finds that entry current and adds nothing.
                if (indexInHistory < history.size() - 1) {
                    indexInHistory++;
                    HistoryEntry historyEntry = history.get(indexInHistory);
                    editor.setNextVisibleRect(historyEntry.getVisibleRect());
                    editor.setPage(historyEntry.getUrl());
                }
            } else if (NAV_PREVIOUS.equals(e.getActionCommand())) {
                if (indexInHistory >= 0) {
                    HistoryEntry historyEntry = history.get(indexInHistory);
                    if (historyEntry != null) {
                        historyEntry.setVisibleRect(editor.getEditor().getVisibleRect());
                    }
                }
                // Moves back only when the index is above 0, since entry 0 is the first page
                // visited.
                if (indexInHistory > 0) {
                    indexInHistory--;
                    HistoryEntry historyEntry = history.get(indexInHistory);
                    editor.setNextVisibleRect(historyEntry.getVisibleRect());
                    editor.setPage(historyEntry.getUrl());
                }
            } else if (NAV_SEARCH.equals(e.getActionCommand())) {
                // Fires the same search-init action that the menu-shortcut+F binding in HelpEditor
                // triggers. The action map must contain it, otherwise get returns null.
                editor.getEditor().getActionMap()
                        .get("search-init").actionPerformed(new ActionEvent(editor.getEditor(), 0, null));
            } else if (NAV_PRINT.equals(e.getActionCommand())) {
                // Printing needs the client for the report prefix; without a client the button
                // does nothing.
                if (client != null) {
                    if (viewer == null) {
                        viewer = new SwingReportViewer();
                        viewer.setVisible(false);
                        add(viewer, BorderLayout.SOUTH);
                    }
                    Progress p = null;
                    try {
                        // The shown page's URL is URL-encoded into the report's prompt parameter,
                        // so characters such as & or = in it do not split the request.
                        ReportView reportView = viewer.createReportView(new URLRenderData(
                            client.getReportPrefix() + "printhelp.rpt&prompt0="
                                + URLEncoder.encode(editor.getCurrentUrl().toString(), "UTF-8")));
                        viewer.addReportView(reportView);
                        p = reportView.print(1, -1, true);
                    } catch (Throwable t) {
                        // Any Throwable is logged and shown in an error dialog; the viewer is kept
                        // for the next print.
                        HelpDeskClient.stacktraceOut(t, "print", client);
                        String msg = ViewerException.getErrorMessage(t);
                        JOptionPane.showMessageDialog(HelpTab.this, msg,
                                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    } finally {
                        if (p != null) {
                            // Waiting happens on a separate thread so the event thread is not
                            // blocked. The report views are then closed back on the event thread,
                            // where Swing components must be changed.
                            final Progress tmpProgress = p;
                            // close viewer after printing
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    tmpProgress.waitUntilFinished();
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            viewer.closeAllReportViews();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
            } else if (NAV_HOME.equals(e.getActionCommand())) {
                // Goes through setUrl, so the home page gets the HTTPS wrapping. Once loaded, it
                // becomes a new history entry unless it is already the current one.
                setUrl(homeurl);
            } else if (NAV_CLOSE.equals(e.getActionCommand())) {
                editor.setText("", true);
                mailTabs.remove(HelpTab.this);
            }
        }
    }

    /**
     * Special editor component that is used for the online help
     */
    private class HelpEditor extends BaseEditor {
        private static final long serialVersionUID = 1L;
        /**
         * The URL of the page last reported as loaded; the print action sends it to the report.
         */
        private URL currentUrl;
        /**
         * The scroll position to apply after the next load, consumed once by updateHistory. Null
         * means the top of the page unless the URL has an anchor.
         */
        private Rectangle nextVisibleRect;

        public HelpEditor(HelpDeskClient client) {
            super(client, null, null, true, false, false, false);
            JTextPane text = getEditor();
            // Binds the platform menu shortcut plus F (Ctrl+F or Cmd+F) to search-init, the same
            // action the search button fires.
            text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()), "search-init");
            setCustomHyperlinkHandler(new HyperlinkHandler() {

                @Override
                public boolean processExited(HyperlinkEvent event) {
                    return false;
                }

                @Override
                public boolean processEntered(HyperlinkEvent event) {
                    return false;
                }

                @Override
                public boolean processActivated(HyperlinkEvent event) {
                    // A link whose href parses as an absolute URL is passed to the applet
                    // context's showDocument, by default with the _blank target, and is not
                    // recorded in this tab's history.
                    Element sourceElement = event.getSourceElement();
                    AttributeSet attributes2 = sourceElement.getAttributes();
                    UrlValue linkSource = (UrlValue)attributes2.getAttribute(HTML.Attribute.HREF);
                    if (linkSource != null) {
                        try {
                            // new URL(String) throws for relative hrefs such as page2.html#x;
                            // those fall through to the in-pane handling below.
                            URL linkURL = new URL(linkSource.getUrl());
                            String target = (String)sourceElement.getAttributes().getAttribute(HTML.Attribute.TARGET);
                            if (target == null || target.length() == 0) {
                                target = "_blank";
                            }
                            // The wait cursor is shown only while showDocument runs and is reset
                            // right after it.
                            editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            client.getAppletContext().showDocument(linkURL, target);
                            editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            return true;
                        } catch (MalformedURLException e) {
                            // ignore the link
                        }
                    }
                    // In-pane links: the current and target pages are compared by protocol, host
                    // and path, ignoring query and anchor.
                    Object source = event.getSource();
                    String lastStr = "";
                    String currentStr = "";
                    String currentRef = "";
                    URL lastURL = null;
                    if (source instanceof InetTextPane) {
                        InetTextPane itp = (InetTextPane)source;
                        lastURL = itp.getPage();
                    }
                    if (lastURL != null) {
                        lastStr = lastURL.getProtocol() + "://" + lastURL.getHost() + lastURL.getPath();
                    }
                    URL currentURL = event.getURL();
                    if (currentURL != null) {
                        currentStr = currentURL.getProtocol() + "://" + currentURL.getHost()
                            + currentURL.getPath();
                        currentRef = currentURL.getRef();
                    }
                    // Disables back and forward while the link is handled; updateHistory enables
                    // them again according to the new index.
                    navigationBar.updateNavigationBar(false, false);
                    editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Drops all forward entries before navigating: with 4 entries and index 1,
                    // entries 3 and then 2 are removed.
                    for (int i = history.size() - 1; i > indexInHistory; i--) {
                        history.remove(i);
                    }
                    // A clicked link opens at the top or at its anchor, never at a stored scroll
                    // position.
                    editor.setNextVisibleRect(null);
                    if (indexInHistory >= 0) {
                        HistoryEntry historyEntry = history.get(indexInHistory);
                        if (historyEntry != null) {
                            // Stores the scroll position of the page being left. The event source
                            // must be a JEditorPane at this point.
                            historyEntry.setVisibleRect(((JEditorPane)source).getVisibleRect());
                        }
                    }
                    // An empty anchor does not count: a link to the same page without an anchor is
                    // left to the normal load, which records it through textLoaded.
                    if (currentStr.equals(lastStr) && currentRef != null && currentRef.length() > 0) {
                        // anchor on the same page: update the history manually
                        editor.updateHistory(currentURL);
                    }
                    return false;
                }
            });
        }

        /**
         * Execute code if a text of this editor is loaded.
         */
        @Override
        protected void textLoaded() {
            // The URL is read from the pane, so pages reached through history navigation are
            // covered as well as setUrl loads.
            currentUrl = getEditor().getPage();
            updateHistory(currentUrl);
        }

        /**
         * Update the history
         *
         * @param editorURL the url of the current editor page
         */
        private void updateHistory(URL editorURL) {
            Object pageTitle = getEditor().getDocument().getProperty("title");
            HistoryEntry currentEntry = null;
            if (history.size() > 0 && indexInHistory >= 0 && indexInHistory < history.size()) {
                currentEntry = history.get(indexInHistory);
            }
            // Reloading the entry already at the index (back, forward or a repeated load) adds
            // nothing. The comparison is by full URL string, so a different anchor on the same
            // page counts as a new entry.
            boolean isCurrentUrl = currentEntry != null
                    && history.get(indexInHistory).getUrl().toString().equals(editorURL.toString());
            if (!isCurrentUrl) {
                // Forward entries are trimmed before appending, so the new page becomes the last
                // entry: 5 entries at index 2 shrink to 3, and the new one gets index 3.
                while (history.size() - 1 > indexInHistory) {
                    history.remove(history.size() - 1);
                }
                // The rect at load time is only a starting value; it is overwritten when the user
                // leaves the page.
                Rectangle visibleRect = getEditor().getVisibleRect();
                HistoryEntry entry = new HistoryEntry(editorURL, visibleRect);
                history.add(entry);
                indexInHistory = history.size() - 1;
            }
            if (pageTitle == null) {
                if (editorURL != null && editorURL.getFile() != null && editorURL.getFile().length() > 0) {
                    pageTitle = editorURL.getFile();
                } else if (editorURL != null) {
                    pageTitle = editorURL.toString();
                } else {
                    pageTitle = "...";
                }
            }
            // The tab is renamed only while this panel is still part of the tabbed pane.
            final int indexOfComponent = mailTabs.indexOfComponent(HelpTab.this);
            final Object pageTitleCopy = pageTitle;
            if (indexOfComponent >= 0) {
                mailTabs.setTitleAt(indexOfComponent, pageTitleCopy.toString());
            }
            // Back is enabled from index 1 onward, and forward while any entries follow the index.
            navigationBar.updateNavigationBar(indexInHistory > 0, indexInHistory < history.size() - 1);
            getEditor().setCursor(Cursor.getDefaultCursor());
            HelpTab.this.setCursor(Cursor.getDefaultCursor());

            // With an anchor and no saved rect, nothing is scrolled here, and the position is left
            // to the pane's own anchor handling.
            if (nextVisibleRect == null) {
                if (editorURL == null || editorURL.getRef() == null) {
                    // Falls kein Anker, dann auf den Anfang der Seite setzen
                    nextVisibleRect = new Rectangle(0, 0, 1, 1);
                }
            }

            // The rect is cleared so the next load starts fresh. Scrolling is deferred to a later
            // event on the event thread.
            if (nextVisibleRect != null) {
                final Rectangle finalRect = nextVisibleRect;
                nextVisibleRect = null;
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        Container parent = getEditor().getParent();
                        // Scrolls only when the pane sits in a JScrollPane's viewport; the rect's
                        // y and x become the vertical and horizontal scroll bar values.
                        if (parent instanceof JViewport) {
                            JViewport viewport = (JViewport)parent;
                            Container vParent = viewport.getParent();
                            if (vParent instanceof JScrollPane) {
                                JScrollPane sp = (JScrollPane)vParent;
                                JScrollBar verticalScrollBar = sp.getVerticalScrollBar();
                                JScrollBar horizontalScrollBar = sp.getHorizontalScrollBar();
                                if (verticalScrollBar != null) {
                                    verticalScrollBar.setValue(finalRect.y);
                                }
                                if (horizontalScrollBar != null) {
                                    horizontalScrollBar.setValue(finalRect.x);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * This method set the rectangle that will be visible if another page is loaded
         * (otherwise the first page would be shown)
         *
         * @param nextVisibleRect the rectangle. If null, then the first page is shown, otherwise the whole rectangle
         */
        public void setNextVisibleRect(Rectangle nextVisibleRect) {
            this.nextVisibleRect = nextVisibleRect;
        }

        /**
         * Get the current URL
         *
         * @return the current URL or null, if not set
         */
        public URL getCurrentUrl() {
            return currentUrl;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public HelpDeskClient getStartClass() {
            // Returns null here instead of the client passed to the constructor.
            return null;
        }
    }

    /**
     * An entry in the history of help pages
     */
    private static class HistoryEntry {
        private URL url;
        /**
         * The scroll position last seen on this page, replaced each time the user leaves it by
         * back, forward or a link.
         */
        private Rectangle visibleRect;

        /**
         * Create a new instance
         *
         * @param url the url of the page
         * @param visibleRect the rectangle that is shown
         */
        public HistoryEntry(URL url, Rectangle visibleRect) {
            this.url = url;
            this.visibleRect = visibleRect;
        }

        /**
         * Get the url
         *
         * @return the url of the page
         */
        public URL getUrl() {
            return url;
        }

        /**
         * Get the visible Rectangle
         *
         * @return the visible rectangle
         */
        public Rectangle getVisibleRect() {
            return visibleRect;
        }

        /**
         * Set the visible Rectangle
         *
         * @param visibleRect the visible Rectangle
         */
        public void setVisibleRect(Rectangle visibleRect) {
            this.visibleRect = visibleRect;
        }
    }
}
