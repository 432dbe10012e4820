/*
 * Provides the help-desk client's rich-text editor on top of the generic editor base class, adding
 * a zero-margin default paragraph style, text-module insertion, search shortcuts, highlighting of
 * the dialog's search words, and attachment-aware URL handling. When a HelpDeskClient is supplied,
 * the auto-spell state is stored in its user options and kept in step both ways: from the toolbar
 * toggle and from profile-change events. The profile listener is attached in addNotify and
 * detached in removeNotify. With a null client, spell state, base URL and link opening fall back
 * to the superclass. The text-module submenu is built in createPopup, filled on every popup show
 * and emptied on every hide. Relative resources resolve against a base URL whose stream handler
 * rewrites attachment paths and re-encodes URLs before they are opened.
 */
package com.inet.helpdesk.components.editor;

import com.inet.helpdesk.components.ScrollMenu;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.PushReader;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;

import inet.HelpDeskClient;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

/**
 * Editor fuer HTML- und Text-Texte im HelpDesk-Client.
 */
public class BaseEditor extends com.inet.editor.BaseEditor<Object, Object> implements PopupMenuListener {

    private static final String PROPERTY_AUTOSPELL = "autospell";

    /**
     Serial id
     */
    private static final long serialVersionUID = 1L;

    /**
     * May be null, and many methods check it: without a client, spell state, base URL and link
     * opening use the superclass behaviour.
     */
    private final HelpDeskClient startClass;

    /**
     * Built in createPopup whenever textBausteineKey is non-null, filled in
     * popupMenuWillBecomeVisible and emptied in popupMenuWillBecomeInvisible.
     */
    private ScrollMenu textBausteine;

    /**
     * A null key disables the text-module submenu, and a null or empty key disables the F3 and
     * Ctrl+Space shortcuts.
     */
    private String textBausteineKey;

    /**
     * Optional; when set it supplies the words highlighted after each load and may rewrite text
     * modules before insertion.
     */
    private HelpDeskDialog hdDlg;

    /**
     * Guards against adding a second listener to the toolbar toggle, because setEditable can call
     * registerAutoSpellListener many times.
     */
    private boolean autoSpellRegistered;

    /**
     * Created only when a client exists, so addNotify and removeNotify can call getStartClass()
     * without a null check whenever this is non-null.
     */
    private PropertyChangeListener propertiesListener;

    /**
     * Shared by every instance and filled once by the static block below with the single
     * p.hddefault rule.
     */
    private final static Styles DEFAULT_STYLES = new Styles( "Default" );
    /**
     * Name an CSS Class, welche in HelpDesk Editoren als default Style im
     * {@link InetHtmlDocument} gesetzt ist.
     */
    public final static String DEFAULT_STYLE_CLASS = "hddefault";
    // the parser fills DEFAULT_STYLES
    static {
        // Zero top and bottom margins make paragraphs of the default class sit flush against each
        // other.
        String styles = " p." + DEFAULT_STYLE_CLASS + " { margin-top: 0px; margin-bottom: 0px; } ";
        PushReader reader = new PushReader( new StringReader( styles ) );
        CssParser parser = new CssParser( reader, DEFAULT_STYLES, true );
        try {
            // The source is an in-memory StringReader, so the IOException branch is not expected
            // to run in practice.
            parser.parse();
        } catch( IOException e ) {
            // ignore
        }

        // Static setter, so the rendering mode applies to every InetHtmlEditorKit once this class
        // is loaded.
        InetHtmlEditorKit.setRenderingMode( InetHtmlEditorKit.RENDER_MODE.os_native_rounded );
    }

    /**
     * @param startClass {@link HelpDeskClient}
     * @param textBausteineKey KbGroup
     * @param hdDlg {@link HelpDeskDialog}
     * @param hasScrollpane scrollPane
     * @param editable Editable
     * @param hasToolbar toolbar
     * @param isHtml ishtml
     */
    protected BaseEditor( HelpDeskClient startClass, String textBausteineKey, HelpDeskDialog hdDlg, boolean hasScrollpane, boolean editable,
            boolean hasToolbar, boolean isHtml ) {
        super( hasScrollpane, editable, hasToolbar, isHtml );
        setCustomHyperlinkHandler( createHyperlinkFilter( startClass ) );
        setDocumentProperty( InetHtmlDocument.PROPERTY_DROP_UNKNOWN_STYLES, Boolean.TRUE );

        this.startClass = startClass;
        this.textBausteineKey = textBausteineKey;
        this.hdDlg = hdDlg;
        if( getStartClass() != null ) {
            // Reads the stored user option and writes it back through the override, so the
            // editor's own spell state starts out matching the profile.
            setAutoSpellCkeck( isAutoSpellCheck() );
            propertiesListener = e -> {
                if( PROPERTY_AUTOSPELL.equals( e.getPropertyName() ) ) {
                    boolean isActive = Boolean.valueOf( (String)e.getNewValue() ).booleanValue();
                    // Compares with super.isAutoSpellCheck(), the editor's current state, because
                    // the override would read the user option that has just changed and always
                    // report it as already applied.
                    if( isActive != super.isAutoSpellCheck() ) {
                        setAutoSpellCkeck( isActive );
                    }
                }
            };
            // The toolbar toggle may be absent at this point, in which case setEditable tries the
            // registration again later.
            registerAutoSpellListener();
        }
        if( startClass != null && textBausteineKey != null && textBausteineKey.length() > 0 ) {
            // Both keys share the id "insert-textmodule", so the second put replaces the first
            // F3Action in the ActionMap, and both keys then run the Ctrl+Space instance.
            addKeyAction( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), "insert-textmodule", new F3Action( startClass, textBausteineKey, hdDlg ) );
            addKeyAction( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK ), "insert-textmodule",
                    new F3Action( startClass, textBausteineKey, hdDlg ) );
        }

        addKeyAction( KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ), "search", EditorSearchAction.ACTION );
        // getMenuShortcutKeyMask picks the platform's menu modifier, for example Ctrl on Windows,
        // so this binding is Ctrl+F there and both this key and F4 run the shared search action.
        addKeyAction( KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "search",
                EditorSearchAction.ACTION );

        // Hands the document the zero-margin p.hddefault rule and names that class as its default
        // style class.
        setDocumentProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, DEFAULT_STYLES );
        setDocumentProperty( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS, DEFAULT_STYLE_CLASS );

        // Relative links and images are resolved against getBase(), which, with a client, is the
        // attachment URL carrying AttachmentPatchHandler.
        Document doc = getEditor().getDocument();
        if( doc instanceof InetHtmlDocument ) {
            ((InetHtmlDocument)doc).setBase( getBase() );
        }

        if( startClass != null ) {
            Object obj = startClass.getParameter( 7 );
            if( obj != null ) {
                try {
                    // The parameter is read as a percentage added to 100: "20" gives 120 and scale
                    // 1.2, "-10" gives 0.9. A non-numeric value throws, is logged, and leaves the
                    // scale unchanged.
                    int scale = Integer.parseInt( obj.toString() ) + 100;
                    setFontScale( scale / 100f );
                } catch( Exception ex ) {
                    HelpDeskClient.stacktraceOut( ex, null, null );
                }
            }
        }
        setSearchVisible( false );
    }

    @Override
    public void setEditable( boolean editable ) {
        super.setEditable( editable );
        // Retries the registration in case the auto-spell toggle was missing when the constructor
        // ran.
        if( getStartClass() != null && getToolBarController().getAutoSpell() != null ) {
            registerAutoSpellListener();
        }
    }

    private void registerAutoSpellListener() {
        // The toolbar may have no auto-spell control; registration is skipped until one is
        // present.
        if( getToolBarController().getAutoSpell() == null ) {
            return;
        }
        if( autoSpellRegistered ) {
            return;
        }
        // A click on the toolbar toggle is written back only when it differs from the stored
        // option, so the option and the toggle do not echo each other.
        getToolBarController().getAutoSpell().addActionListener( e -> {
            boolean newState = getToolBarController().getAutoSpell().isSelected();
            if( newState != isAutoSpellCheck() ) {
                setAutoSpellCkeck( newState );
            }
        } );
        autoSpellRegistered = true;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if( propertiesListener != null ) {
            // Registering only while the editor is in a displayed hierarchy lets profile events
            // reach it only then; removeNotify undoes this.
            getStartClass().addUserProfileListener( propertiesListener );
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if( propertiesListener != null ) {
            getStartClass().removeUserProfileListener( propertiesListener );
        }
    }

    /**
     * @param startClass {@link HelpDeskClient}
     * @return HyperlinkFilter
     */
    protected HyperlinkFilter createHyperlinkFilter( HelpDeskClient startClass ) {
        return new HyperlinkFilter( startClass, this );
    }

    /**
     * @param key StrokeKey
     * @param actionID KeyName
     * @param action EventAction
     */
    protected void addKeyAction( KeyStroke key, String actionID, Action action ) {
        // Uses the WHEN_FOCUSED input map, so the key works only while the text pane has focus.
        // Reusing an actionID replaces the action for every key mapped to it.
        JTextPane text = getEditor();
        ActionMap actionMap = text.getActionMap();
        InputMap inputMap = text.getInputMap();
        inputMap.put( key, actionID );
        actionMap.put( actionID, action );
    }

    /**
     * @param name Filename
     * @return ImageIcon
     */
    protected ImageIcon getIcon( String name ) {
        return ResourceCache.getResourceImage( name );
    }

    /**
     * Abfragen ob autohspell check an oder aus ist
     * @return true or false
     */
    @Override
    protected boolean isAutoSpellCheck() {
        // Boolean.valueOf gives true only for "true" ignoring case, so a missing option (null) or
        // any other text means auto-spell is off.
        return getStartClass() == null //
                ? super.isAutoSpellCheck() //
                : Boolean.valueOf( getStartClass().getUserOption( PROPERTY_AUTOSPELL ) ).booleanValue();
    }

    /**
     * autospell status setzen
     * @param enabled enable flag
     */
    @Override
    protected void setAutoSpellCkeck( boolean enabled ) {
        if( getStartClass() != null ) {
            // Stores the state in the user profile, which can send a profile-change event back to
            // propertiesListener; that listener ignores it because the states already match.
            getStartClass().setUserOption( PROPERTY_AUTOSPELL, Boolean.toString( enabled ) );
        }
        super.setAutoSpellCkeck( enabled );
    }

    /**
     * initializes the popup (show and hide action)
     *
     * @param popupMenu editor menue
     */
    @Override
    protected void createPopup( JPopupMenu popupMenu ) {
        // Removing before adding keeps a single listener registration when createPopup runs more
        // than once.
        popupMenu.removePopupMenuListener( this );
        if( textBausteineKey != null )
        {
            // Created even when the editor is read-only so the popup listener always has a menu to
            // work with; it is only shown when editable.
            textBausteine = new ScrollMenu( HelpDeskClient.getTranslation( "150" ) ); //NO18N
            if( isEditable() ) {
                popupMenu.add( textBausteine );
            }
        }
        popupMenu.addPopupMenuListener( this );
        super.createPopup( popupMenu );
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        if( textBausteineKey != null ) {
            if( isEditable() && getStartClass() != null ) {
                // Fills the submenu fresh on each show from the text modules for textBausteineKey.
                // Choosing an item inserts its action command as HTML through insertHtml.
                getStartClass().getTextBaustein().configTextbausteineMenu( textBausteine, new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        insertHtml( e.getActionCommand() );
                    }
                }, textBausteineKey );
            }
            // Disabled when read-only or when no module was added, for example when there is no
            // client and the menu stays empty.
            textBausteine.setEnabled( isEditable() && textBausteine.getItemCount() > 0 );
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        if( textBausteine != null ) {
            // Emptied on hide so the next show rebuilds the entries from current data.
            textBausteine.removeAll();
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        // nothing
    }

    @Override
    protected URL getBase() {
        if( getStartClass() == null ) {
            return super.getBase();
        }
        // Builds a URL equal to the attachment URL but tied to AttachmentPatchHandler; URLs
        // resolved against it with the same protocol reuse that handler, so their connections are
        // rewritten by openConnection.
        URL baseUrl = getStartClass().getURLFactory().getAttachmentURL( "" );
        AttachmentPatchHandler handler = new AttachmentPatchHandler( baseUrl );
        try {
            return new URL( baseUrl, "", handler );
        } catch( MalformedURLException e ) {
            // If the handler-backed URL cannot be built, the plain attachment URL is used without
            // path rewriting.
            return baseUrl;
        }
    }

    @Override
    protected void textLoaded() {
        super.textLoaded();
        // Loading new text replaces the content, so the highlights are recomputed after every
        // load.
        highlightSearchWords();
    }

    /**
     * Highlightet die Suchworte des Dialogs
     */
    private void highlightSearchWords() {
        if( hdDlg == null ) {
            return;
        }
        String[] words = hdDlg.getHighlightList();
        if( words == null ) {
            return;
        }

        JTextPane editor = getEditor();
        Document doc = editor.getDocument();
        Highlighter highlighter = editor.getHighlighter();
        // Clears the highlights from the previous load before any early return, so stale marks
        // never remain.
        highlighter.removeAllHighlights();
        try {
            // Yellow at alpha 127, about half transparent, so the text stays readable under the
            // mark.
            DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter( new Color( 255, 255, 0, 127 ) );
            if( doc.getLength() == 0 ) {
                return;
            }
            String plainText = doc.getText( 0, doc.getLength() );
            if( plainText.trim().length() == 0 ) {
                return;
            }
            for( String searchWord : words ) {
                // Builds a regex per word. Backslashes and []{}.?+() are escaped, each whitespace
                // character becomes a run of whitespace or underscores, and * becomes any
                // non-space run. The lookarounds require a word boundary, which here includes
                // underscores. Example: "help desk*" matches "Help_Desktop" but not "helpdesk".
                searchWord = "(?<=^|\\W|_)" //
                        + searchWord.replaceAll( "\\\\", "\\\\\\\\" ) //
                                .replaceAll( "([\\[\\]\\{\\}\\.\\?\\+\\(\\)])", "\\\\$1" ) //
                                .replaceAll( "\\s", "[\\\\s\\\\n\\\\r_]+" ) //
                                .replaceAll( "\\*", "\\\\S*" ) //
                        + "(?=$|\\W|_)";
                int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                Pattern pattern = Pattern.compile( searchWord, flags );
                Matcher matcher = pattern.matcher( plainText );
                while( matcher.find() ) {
                    int start = matcher.start();
                    int end = matcher.end();
                    // Skips empty matches, which a pattern made only of \S* parts can produce.
                    if( start >= end || start == plainText.length() ) {
                        continue;
                    }

                    // leading and trailing whitespace is not highlighted
                    boolean nwsFirst = !Character.isWhitespace( plainText.charAt( start ) );
                    boolean nwsLast = !Character.isWhitespace( plainText.charAt( end - 1 ) );
                    // Only one character is trimmed at each end, which is enough when a whitespace
                    // run touches a match boundary.
                    start = nwsFirst ? start : start + 1;
                    end = nwsLast ? end : end - 1;
                    if( start >= end ) {
                        continue;
                    }
                    highlighter.addHighlight( start, end, painter );
                }
            }
        } catch( BadLocationException e ) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.editor.BaseEditor#insertHtml(java.lang.String)
     */
    @Override
    public void insertHtml( String htmlText ) {
        if( hdDlg != null ) {
            // The dialog may rewrite the text module, for example to fill in values, before it is
            // inserted.
            htmlText = hdDlg.modifyTextbaustein( htmlText );
        }
        super.insertHtml( htmlText );
        // Returns focus to the text after an insert started from the popup menu or a key action.
        requestFocus();
    }

    /**
     * {@inheritDoc}
     *
     * With a {@link HelpDeskClient} the document is shown through its applet
     * context, unless only an anchor in this document is targeted.
     */
    @Override
    public void showDocument( final URL url, final String string ) {
        boolean isScrolltoAnchor = false;
        if( url != null ) { // we just want to scroll to an anchor
            URL base = getBase();
            String basePath = base != null ? base.getPath() : null;
            String urlPath = url.getPath();
            // An anchor-only link has the same path as the base (or both paths are null), a
            // fragment, and an HTML document. It is left to the superclass so the editor scrolls
            // instead of opening a new document.
            if( ( basePath == null && urlPath == null || //
                    basePath != null && urlPath != null && basePath.equals( urlPath ) ) //
                    && url.getRef() != null && isHtml() ) {
                isScrolltoAnchor = true;
            }
        }
        if( getStartClass() != null && !isScrolltoAnchor ) {
            // Opening the document runs in a privileged block so the applet context call uses this
            // code's own permissions.
            AccessController.doPrivileged( new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    URL localURL = url;
                    if( url != null && "file".equals( url.getProtocol() ) ) {
                        String path = url.getPath();
                        if( path != null && path.startsWith( "/" ) ) {
                            // path should begin with 3 slashes
                            int slashCount = 0;
                            for( int i = 0; i < path.length(); i++ ) {
                                if( path.charAt( i ) == '/' ) { // find the number of opening slashes
                                    slashCount++;
                                } else {
                                    break;
                                }
                            }
                            // Only two or four leading slashes are corrected by adding one:
                            // "//host/dir" becomes "///host/dir", and four become five. Other
                            // counts pass through unchanged.
                            if( slashCount == 2 || slashCount == 4 ) {
                                path = "/" + path;
                                try {
                                    localURL = new URL( url, path );
                                } catch( MalformedURLException ignored ) {
                                    // if we have an invalid URL, ignore it now
                                }
                            }
                        }
                    }
                    getStartClass().getAppletContext().showDocument( localURL, string );
                    return null;
                }
            } );
        } else {
            super.showDocument( url, string );
        }
    }

    /**
     * Open search dialog.
     */
    public void search() {
        // Sends the shared action an event whose source is this editor's text pane, which makes it
        // open the search dialog for this editor.
        EditorSearchAction.ACTION.actionPerformed( new ActionEvent( getEditor(), ActionEvent.ACTION_FIRST, null ) );
    }

    /**
     * @return {@link HelpDeskClient}
     */
    public HelpDeskClient getStartClass() {
        return startClass;
    }

    // we need this handler to add attachment/ to the path
    // and to ensure correct encoding
    private static class AttachmentPatchHandler extends URLStreamHandler {

        /**
         * Used to resolve "/Attachments…" paths relative to the attachment location.
         */
        private final URL baseURL;
        private final boolean basePathIsRoot;

        /**
         * @param baseURL baseURL
         */
        public AttachmentPatchHandler( URL baseURL ) {
            this.baseURL = baseURL;
            // A missing or root base path means nothing needs to be prefixed, so openConnection
            // skips the rewrite.
            basePathIsRoot = baseURL == null || baseURL.getPath() == null || "/".equals( baseURL.getPath() );
        }

        @Override
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only connections to coded locations are opened" )
        protected URLConnection openConnection( URL u ) throws IOException {
            if( u == null ) {
                return null;
            }
            String path = u.getPath();
            // Drops the leading slash and resolves the rest relative to the base: with base path
            // "/hd/", "/Attachments_1/a.png" becomes "/hd/Attachments_1/a.png".
            if( !basePathIsRoot && path != null && path.startsWith( "/Attachments" ) ) {
                path = path.substring( 1 );
                u = new URL( baseURL, path );
            } else {
                try {
                    // Passing through URI checks the syntax; characters such as spaces throw
                    // URISyntaxException and are handled below.
                    u = u.toURI().toURL();
                } catch( URISyntaxException e ) {
                    // encode the attachment URL
                    if( path != null && path.startsWith( "/Attachments_" ) ) {
                        // the URL might contain spaces
                        u = new URL( URLUtils.safeEncode( u.toString() ) );
                    } else {
                        // Other unparsable URLs are rebuilt unchanged and opened anyway, and only
                        // the syntax error is logged.
                        u = new URL( u.toString() );
                        Logger.error( e ); //log for other reasons
                    }

                }
            }
            // Delegates to the handler of the rewritten URL, so the connection uses the standard
            // protocol handler for its scheme.
            return u.openConnection();
        }

    }

}
