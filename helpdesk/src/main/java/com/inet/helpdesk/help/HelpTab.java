/*
 * Shows help pages in a tab of a tabbed pane, with back and forward history, search, print, home
 * and close driven by the navigation bar's action commands. setUrl wraps the address in a stream
 * handler that applies the shared SSL_FACTORY to HTTPS connections, then hands it to HelpEditor.
 * Each finished load calls textLoaded and then updateHistory, which appends an entry, updates the
 * tab title and navigation state, and restores a scroll position. Back and forward move
 * indexInHistory and set the saved rectangle with setNextVisibleRect before setPage, so
 * updateHistory can scroll there once the page has loaded.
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
import java.net.URLStreamHandler;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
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
import javax.swing.text.Element;

/**
 * Anzeige einer Hilfeseite + Navigation.
 */
@SuppressFBWarnings(value = { "WEAK_TRUST_MANAGER", "SSL_CONTEXT" }, justification = "Only local help resources are loaded.")
public class HelpTab extends JPanel
{

    private static final long serialVersionUID = 1L;

    // The pane that holds this tab; updateHistory sets the tab title in it and the close command
    // removes this tab from it.
    private JTabbedPane helpTabs;

    private NavigationBar navigationBar;

    // Pages in visit order. Entries after indexInHistory are the forward list, and a new page
    // drops them before it is appended.
    private List<HistoryEntry> history = new ArrayList<HistoryEntry>();

    // Index of the entry being shown, -1 while the history is empty; after a new page is appended
    // it equals history.size() - 1.
    private int indexInHistory = -1;

    private HelpEditor editor;

    // Page loaded by the home command; when it is null the navigation bar is built with its flag
    // set to false.
    private URL homeurl;

    private LocalBehavior localbehavior;

    // Action commands that LocalBehavior compares against the command of each incoming event.
    public final static String NAV_HOME = "home";

    public final static String NAV_NEXT = "next";

    public final static String NAV_PREVIOUS = "previous";

    public final static String NAV_SEARCH = "search";

    public final static String NAV_PRINT = "print";

    public final static String NAV_CLOSE = "close";

    // May be null; printing is skipped in that case.
    private final HelpDeskClient client;

    // Created on the first print request, kept hidden and added at the bottom of this panel.
    private SwingReportViewer viewer;

    // Last address passed to setUrl; after history navigation or link clicks it can differ from
    // the page shown.
    private URL url;

    // Null when the SSL context could not be created; HTTPS connections then keep their own socket
    // factory.
    private static final SSLSocketFactory SSL_FACTORY;

    static
    {
        SSLSocketFactory factory = null;
        try
        {
            // Context for the "SSL" protocol, shared by all tabs through SSL_FACTORY.
            final SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make JSSE fall back to its default managers.
            sc.init(null, null, new java.security.SecureRandom());
            factory = sc.getSocketFactory();
        }
        catch (final Exception e)
        {
            // The failure is printed and the factory stays null, so class loading still succeeds.
            e.printStackTrace();
        }
        SSL_FACTORY = factory;
    }

    // The home command is only offered to dispatcher users, and only when a home URL is given.
    public HelpTab(final HelpDeskClient client, final JTabbedPane helpTabs, final boolean isDispatcherUser, final URL homeurl)
    {
        super(new BorderLayout());
        this.localbehavior = new LocalBehavior();
        this.client = client;
        this.homeurl = homeurl;

        /* Editor */
        this.editor = new HelpEditor(client);

        // Spell checking is switched off for the help text.
        SpellChecker.enableAutoSpell(this.editor.getEditor(), false);

        this.editor.setTextShowMode();

        this.helpTabs = helpTabs;

        add(this.editor, BorderLayout.CENTER);

        this.navigationBar = new NavigationBar(this.localbehavior, isDispatcherUser && this.homeurl != null);

        // Both flags are false because the history is still empty, so neither previous nor next is
        // possible.
        this.navigationBar.updateNavigationBar(false, false);
    }

    /**
     * Navigationsleiste zurückgeben.
     * 
     * @return Navigationsleiste.
     */
    public NavigationBar getNavigationBar()
    {
        return this.navigationBar;
    }

    /**
     * Url der Hilfeseite setzen (Das muss nicht die Url der aktuellen Anzeige sein, sondern kann auch eine Seite mit Sprungmarke
     * sein).
     * 
     * @param url URL der Hilfeseite.
     */
    public void setUrl(URL url)
    {
        try
        {
            // Rebuilds the URL with a custom handler so opening it passes through openConnection
            // below. A null url fails at url.toString(). A MalformedURLException is printed and
            // the original url is loaded unchanged.
            url = new URL(null, url.toString(), new URLStreamHandler()
            {
                @Override
                @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only local help resources are loaded.")
                protected URLConnection openConnection(URL u) throws IOException
                {
                    if (u == null)
                    {
                        return null;
                    }
                    try
                    {
                        // The copy made here uses the default handler, so the openConnection call
                        // below does not loop back into this handler.
                        u = u.toURI().toURL();
                    }
                    catch (URISyntaxException e)
                    {
                        // Fallback for addresses that are not valid URIs; the result again uses
                        // the default handler.
                        u = new URL(u.toString());
                    }

                    final URLConnection connection = u.openConnection();
                    // Only HTTPS connections are changed, and only when the static factory was
                    // created.
                    if (SSL_FACTORY != null && connection instanceof HttpsURLConnection)
                    {
                        // The connection settings are applied inside a privileged block.
                        AccessController.doPrivileged(new PrivilegedAction<Object>()
                        {
                            @Override
                            public Object run()
                            {
                                ((HttpsURLConnection) connection).setSSLSocketFactory(SSL_FACTORY);
                                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier()
                                {
                                    @Override
                                    @SuppressFBWarnings(value = "WEAK_HOSTNAME_VERIFIER", justification = "Only local help resources are loaded.")
                                    public boolean verify(final String hostname, final SSLSession session)
                                    {
                                        // Delegates each check to the platform's default hostname
                                        // verifier.
                                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                                    }
                                });
                                ((HttpsURLConnection) connection).setInstanceFollowRedirects(true);
                                return null;
                            }
                        });
                    }
                    return connection;
                }
            });
        }
        catch (final MalformedURLException e)
        {
            e.printStackTrace();
        }

        // The actual page load finishes later, and updateHistory adds the history entry at that
        // point.
        this.url = url;
        this.editor.setPage(url);
    }

    /**
     * @return the url
     */
    public URL getUrl()
    {
        return this.url;
    }

    /**
     * Verhalten bei Navigation.
     * 
     */
    private class LocalBehavior implements ActionListener
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // The current scroll rectangle is saved into the current entry first, so coming back
            // to this page restores the same position.
            if (HelpTab.NAV_NEXT.equals(e.getActionCommand()))
            {
                if (HelpTab.this.indexInHistory >= 0)
                {
                    final HistoryEntry historyEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
                    if (historyEntry != null)
                    {
                        historyEntry.setVisibleRect(HelpTab.this.editor.getEditor().getVisibleRect());
                    }
                }
                // With size 3 and index 1, the index moves to 2 and that entry is loaded; at index
                // 2 nothing happens.
                if (HelpTab.this.indexInHistory < HelpTab.this.history.size() - 1)
                {
                    HelpTab.this.indexInHistory++;
                    final HistoryEntry historyEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
                    HelpTab.this.editor.setNextVisibleRect(historyEntry.getVisibleRect());
                    HelpTab.this.editor.setPage(historyEntry.getUrl());
                }
            }
            else if (HelpTab.NAV_PREVIOUS.equals(e.getActionCommand()))
            {
                if (HelpTab.this.indexInHistory >= 0)
                {
                    final HistoryEntry historyEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
                    if (historyEntry != null)
                    {
                        historyEntry.setVisibleRect(HelpTab.this.editor.getEditor().getVisibleRect());
                    }
                }

                // At index 0 there is no earlier page, so only the scroll rectangle is saved.
                if (HelpTab.this.indexInHistory > 0)
                {
                    HelpTab.this.indexInHistory--;
                    final HistoryEntry historyEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
                    HelpTab.this.editor.setNextVisibleRect(historyEntry.getVisibleRect());
                    HelpTab.this.editor.setPage(historyEntry.getUrl());
                }
            }
            else if (HelpTab.NAV_SEARCH.equals(e.getActionCommand()))
            {
                // Runs the editor's "search-init" action, the same action HelpEditor binds to the
                // menu shortcut plus F.
                HelpTab.this.editor.getEditor().getActionMap().get("search-init")
                        .actionPerformed(new ActionEvent(HelpTab.this.editor.getEditor(), 0, null));
            }
            else if (HelpTab.NAV_PRINT.equals(e.getActionCommand()))
            {
                if (HelpTab.this.client != null)
                {
                    if (HelpTab.this.viewer == null)
                    {
                        HelpTab.this.viewer = new SwingReportViewer();
                        HelpTab.this.viewer.setVisible(false);
                        HelpTab.this.add(HelpTab.this.viewer, BorderLayout.SOUTH);
                    }
                    Progress p = null;
                    try
                    {
                        ReportView reportView;

                        // Renders the printhelp.rpt report with the shown page's URL as prompt0,
                        // UTF-8 encoded for the query string.
                        reportView = HelpTab.this.viewer.createReportView(new URLRenderData(HelpTab.this.client.getReportPrefix() + "printhelp.rpt" + "&prompt0="
                                + URLEncoder.encode(HelpTab.this.editor.getCurrentUrl().toString(), "UTF-8")));
                        HelpTab.this.viewer.addReportView(reportView);
                        p = reportView.print(1, -1, true);
                    }
                    catch (final Throwable t)
                    {
                        // Any failure is logged and then shown to the user in an error dialog.
                        HelpDeskClient.stacktraceOut(t, "print", HelpTab.this.client);
                        final String msg = ViewerException.getErrorMessage(t);
                        JOptionPane.showMessageDialog(HelpTab.this, msg, HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        // A background thread waits for printing to finish, then closes the report
                        // views on the event thread, so the UI thread is not blocked.
                        if (p != null)
                        {
                            final Progress tmpProgress = p;
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    tmpProgress.waitUntilFinished();
                                    SwingUtilities.invokeLater(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HelpTab.this.viewer.closeAllReportViews();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
            }
            else if (HelpTab.NAV_HOME.equals(e.getActionCommand()))
            {
                HelpTab.this.setUrl(HelpTab.this.homeurl);
            }
            else if (HelpTab.NAV_CLOSE.equals(e.getActionCommand()))
            {
                // Clears the displayed text before the tab is removed from the pane.
                HelpTab.this.editor.setText("", true);
                HelpTab.this.helpTabs.remove(HelpTab.this);
            }
        }
    }

    /**
     * Editor.
     * 
     */
    private class HelpEditor extends BaseEditor
    {

        private static final long serialVersionUID = 1L;

        /**
         * Page address taken after each load; the print command reads it.
         */
        private URL currentUrl;

        /**
         * Scroll target used once by the next updateHistory and reset there; null means no saved
         * position.
         */
        private Rectangle nextVisibleRect;

        public HelpEditor(final HelpDeskClient client)
        {
            super(client, null, null, true, false, false, false);

            final JTextPane text = getEditor();
            // Binds the platform menu shortcut plus F to the search action used by the search
            // command.
            text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search-init");

            setCustomHyperlinkHandler(new HyperlinkHandler()
            {
                // Hover enter and exit events are not handled and return false.
                @Override
                public boolean processExited(final HyperlinkEvent event)
                {
                    return false;
                }

                @Override
                public boolean processEntered(final HyperlinkEvent event)
                {
                    return false;
                }

                @Override
                public boolean processActivated(final HyperlinkEvent event)
                {
                    final Element sourceElement = event.getSourceElement();
                    // The href attribute of the clicked element, read as a UrlValue.
                    final UrlValue linkSource = (UrlValue) sourceElement.getAttributes().getAttribute(HTML.Attribute.HREF);

                    if (linkSource != null)
                    {
                        try
                        {
                            // Absolute links parse here and open through the client's applet
                            // context. Relative links throw MalformedURLException and fall through
                            // to history handling below.
                            final URL linkURL = new URL(linkSource.getUrl());

                            String target = (String) sourceElement.getAttributes().getAttribute(HTML.Attribute.TARGET);

                            // A link with no target attribute opens with "_blank".
                            if (target == null || target.length() == 0)
                            {
                                target = "_blank";
                            }
                            // The wait cursor is shown only while showDocument runs.
                            HelpTab.this.editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            client.getAppletContext().showDocument(linkURL, target);
                            HelpTab.this.editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            return true;
                        }
                        catch (final MalformedURLException e)
                        {
                            // go on if not a URL
                        }
                    }

                    final Object source = event.getSource();
                    String lastStr = "";
                    String currentStr = "";
                    String currentRef = "";
                    URL lastURL = null;
                    if (source instanceof InetTextPane)
                    {
                        final InetTextPane itp = (InetTextPane) source;
                        lastURL = itp.getPage();
                    }
                    if (lastURL != null)
                    {
                        lastStr = lastURL.getProtocol() + "://" + lastURL.getHost() + lastURL.getPath();
                    }
                    final URL currentURL = event.getURL();
                    if (currentURL != null)
                    {
                        currentStr = currentURL.getProtocol() + "://" + currentURL.getHost() + currentURL.getPath();
                        currentRef = currentURL.getRef();
                    }

                    HelpTab.this.navigationBar.updateNavigationBar(false, false);
                    HelpTab.this.editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    // Drops forward entries before a new link is followed. With size 4 and index
                    // 1, entries 3 and 2 are removed.
                    for (int i = HelpTab.this.history.size() - 1; i > HelpTab.this.indexInHistory; i--)
                    {
                        HelpTab.this.history.remove(i);
                    }

                    // Clearing the saved target means a new page without an anchor scrolls to the
                    // top in updateHistory.
                    HelpTab.this.editor.setNextVisibleRect(null);
                    if (HelpTab.this.indexInHistory >= 0)
                    {
                        final HistoryEntry historyEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
                        if (historyEntry != null)
                        {
                            // Saves the current scroll position so that going back returns to it.
                            historyEntry.setVisibleRect(((JEditorPane) source).getVisibleRect());
                        }
                    }
                    // A jump to a non-empty anchor on the same page is recorded in the history
                    // here.
                    if (currentStr.equals(lastStr) && currentRef != null && currentRef.length() > 0)
                    {
                        HelpTab.this.editor.updateHistory(currentURL);
                    }
                    return false;
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.inet.helpdesk.components.editor.BaseEditor#textLoaded()
         */
        @Override
        protected void textLoaded()
        {
            // Runs after each completed load and records the loaded page.
            this.currentUrl = getEditor().getPage();
            updateHistory(this.currentUrl);
        }

        /**
         * Eintrag in History sowie Aktualisierung von Titel, Navigation und Scrollposition.
         * 
         * @param editorURL URL
         */
        private void updateHistory(final URL editorURL)
        {
            // The document title property is used for the tab title when it is present.
            final Object pageTitle = getEditor().getDocument().getProperty("title");
            HistoryEntry currentEntry = null;
            if (HelpTab.this.history.size() > 0 && HelpTab.this.indexInHistory >= 0 && HelpTab.this.indexInHistory < HelpTab.this.history.size())
            {
                currentEntry = HelpTab.this.history.get(HelpTab.this.indexInHistory);
            }
            boolean isCurrentUrl = false;
            if (currentEntry != null)
            {
                // Compares URL strings, so reloading the page already shown adds no duplicate
                // entry.
                isCurrentUrl = HelpTab.this.history.get(HelpTab.this.indexInHistory).getUrl().toString().equals(editorURL.toString());
            }
            if (!isCurrentUrl)
            {
                // alle Einträge hinter HelpTab.this.indexInHistory loeschen
                while (HelpTab.this.history.size() - 1 > HelpTab.this.indexInHistory)
                {
                    HelpTab.this.history.remove(HelpTab.this.history.size() - 1);
                }
                final Rectangle visibleRect = getEditor().getVisibleRect();
                final HistoryEntry entry = new HistoryEntry(editorURL, visibleRect);
                HelpTab.this.history.add(entry);
                HelpTab.this.indexInHistory = HelpTab.this.history.size() - 1;
            }

            Object pageTitleCopy;
            if (pageTitle == null)
            {
                if (editorURL == null || editorURL.getFile() == null || editorURL.getFile().length() <= 0)
                {
                    if (editorURL != null)
                    {
                        pageTitleCopy = editorURL.toString();
                    }
                    else
                    {
                        pageTitleCopy = "...";
                    }
                }
                else
                {
                    pageTitleCopy = editorURL.getFile();
                }
            }
            else
            {
                pageTitleCopy = pageTitle;
            }

            // The tab title is only set while this tab is still in the pane.
            final int indexOfComponent = HelpTab.this.helpTabs.indexOfComponent(HelpTab.this);
            if (indexOfComponent >= 0)
            {
                HelpTab.this.helpTabs.setTitleAt(indexOfComponent, pageTitleCopy.toString());
            }
            // Previous is enabled when the index is above 0, and next when entries follow the
            // current one.
            HelpTab.this.navigationBar.updateNavigationBar(HelpTab.this.indexInHistory > 0, HelpTab.this.indexInHistory < HelpTab.this.history.size() - 1);

            getEditor().setCursor(Cursor.getDefaultCursor());
            HelpTab.this.setCursor(Cursor.getDefaultCursor());

            // With no saved position and no anchor, the view scrolls to the top-left corner. With
            // an anchor and no saved rectangle, no scrolling is done here.
            if (this.nextVisibleRect == null && (editorURL == null || editorURL.getRef() == null))
            {
                this.nextVisibleRect = new Rectangle(0, 0, 1, 1);
            }
            if (this.nextVisibleRect != null)
            {
                final Rectangle finalRect = this.nextVisibleRect;
                // Cleared before the deferred scroll so the next load starts without a target.
                this.nextVisibleRect = null;
                // Deferred to a later event-thread task; the scroll bars are set to the
                // rectangle's y and x, so a saved y of 400 sets the vertical bar to 400.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Container parent = getEditor().getParent();
                        if (parent instanceof JViewport)
                        {
                            final JViewport viewport = (JViewport) parent;
                            final Container vParent = viewport.getParent();
                            if (vParent instanceof JScrollPane)
                            {
                                final JScrollPane sp = (JScrollPane) vParent;
                                final JScrollBar verticalScrollBar = sp.getVerticalScrollBar();
                                final JScrollBar horizontalScrollBar = sp.getHorizontalScrollBar();
                                if (verticalScrollBar != null)
                                {
                                    verticalScrollBar.setValue(finalRect.y);
                                }
                                if (horizontalScrollBar != null)
                                {
                                    horizontalScrollBar.setValue(finalRect.x);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * 
         * @param nextVisibleRect nextVisibleRect
         */
        public void setNextVisibleRect(final Rectangle nextVisibleRect)
        {
            // Called before setPage so the load that follows restores this rectangle.
            this.nextVisibleRect = nextVisibleRect;
        }

        /**
         * @return the currentUrl
         */
        public URL getCurrentUrl()
        {
            return this.currentUrl;
        }

        @Override
        public HelpDeskClient getStartClass()
        {
            return null;
        }
    }

    /**
     * Eintrag in History.
     * 
     */
    private static class HistoryEntry
    {

        /**
         * URL der Hilfeseite.
         */
        private URL url;

        /**
         * Rechteck für Scrollposition in der Hilfeseite.
         */
        private Rectangle visibleRect;

        /**
         * Eintrag in History.
         * 
         * @param url URL
         * @param visibleRect Rechteck in Hilfeseite
         */
        public HistoryEntry(final URL url, final Rectangle visibleRect)
        {
            // The rectangle is the scroll position saved for this page; navigation overwrites it
            // each time the page is left.
            this.url = url;
            this.visibleRect = visibleRect;
        }

        /**
         * @return the url
         */
        public URL getUrl()
        {
            return this.url;
        }

        /**
         * @return the visibleRect
         */
        public Rectangle getVisibleRect()
        {
            return this.visibleRect;
        }

        /**
         * @param visibleRect the visibleRect to set
         */
        public void setVisibleRect(final Rectangle visibleRect)
        {
            this.visibleRect = visibleRect;
        }
    }
}
