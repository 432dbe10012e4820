// Stand-in for the platform's text/HTML editor component, written from the program's calls; not the maker's code.
package com.inet.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.handler.PasteFileHandler;
import com.inet.html.utils.EmbeddedImage;

/**
 * An editor of plain or HTML text: a Swing text pane in a panel, with a tool bar and a popup menu. The HTML
 * kit is the one of com.inet.html.
 * @param <A> unused type of the platform's editor
 * @param <B> unused type of the platform's editor
 */
public class BaseEditor<A, B> extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Told when a text has been loaded into the editor.
     */
    public interface TextLoadListener {
        /**
         * @param doc the loaded document
         */
        void notifyTextLoaded( Document doc );
    }

    private final InetTextPane editor = new InetTextPane();

    private final JToolBar toolbar = new JToolBar();

    private final List<Component> editComponents = new ArrayList<>();

    private final List<Component> formatComponents = new ArrayList<>();

    private final List<TextLoadListener> loadListeners = new ArrayList<>();

    private final ToolBarController toolBarController;

    private final DocumentListener changeListener = new DocumentListener() {
        @Override
        public void insertUpdate( DocumentEvent e ) {
            changed = true;
        }

        @Override
        public void removeUpdate( DocumentEvent e ) {
            changed = true;
        }

        @Override
        public void changedUpdate( DocumentEvent e ) {
        }
    };

    private boolean html;

    private boolean editable;

    private boolean changed;

    private boolean loading;

    private boolean autoSpellCheck;

    private boolean imagePaste = true;

    private float fontScale = 1f;

    private int loadCounter;

    private int currentLoadID;

    private HyperlinkHandler hyperlinkHandler;

    private PasteFileHandler pasteHandler;

    /**
     * @param hasScrollpane true if the text pane scrolls
     * @param editable true if the text can be edited
     * @param hasToolbar true if the tool bar shows
     * @param isHtml true for HTML text, false for plain text
     */
    public BaseEditor( boolean hasScrollpane, boolean editable, boolean hasToolbar, boolean isHtml ) {
        super( new BorderLayout() );
        this.html = isHtml;
        this.editable = editable;
        editor.setEditorKit( createEditorKit( isHtml ) );
        editor.getDocument().addDocumentListener( changeListener );
        editor.setEditable( editable );
        editor.addHyperlinkListener( this::hyperlinkUpdate );
        editor.addPropertyChangeListener( "page", e -> fireTextLoaded() );
        editor.setTransferHandler( new FileTransferHandler( editor.getTransferHandler() ) );
        editor.getActionMap().put( "search-init", new SearchAction() );
        add( hasScrollpane ? new JScrollPane( editor ) : editor, BorderLayout.CENTER );

        List<Component> defaults = new ArrayList<>();
        addButtons( defaults, editComponents, formatComponents );
        JToggleButton autoSpell = null;
        for( Component c : editComponents ) {
            if( "autoSpell".equals( c.getName() ) ) {
                autoSpell = (JToggleButton)c;
            }
        }
        toolBarController = new ToolBarController( autoSpell );
        toolbar.setFloatable( false );
        for( Component c : defaults ) {
            toolbar.add( c );
        }
        for( Component c : editComponents ) {
            toolbar.add( c );
        }
        for( Component c : formatComponents ) {
            toolbar.add( c );
        }
        toolbar.setVisible( hasToolbar );
        add( toolbar, BorderLayout.NORTH );

        JPopupMenu popup = new JPopupMenu();
        createPopup( popup );
        editor.setComponentPopupMenu( popup );
        updateEditComponents();
    }

    /**
     * @param isHtml true for HTML text
     * @return the kit of the text pane
     */
    protected StyledEditorKit createEditorKit( boolean isHtml ) {
        return isHtml ? new InetHtmlEditorKit() : new StyledEditorKit();
    }

    /**
     * @return true if the tool bar has the format buttons (HTML only)
     */
    protected boolean hasFormatButton() {
        return true;
    }

    /**
     * Fills the tool bar. Subclasses add their own buttons and then call this.
     * @param defaultComponents always visible
     * @param editComponents visible while the editor is editable
     * @param formatComponents visible while an HTML editor is editable
     */
    protected void addButtons( List<Component> defaultComponents, List<Component> editComponents, List<Component> formatComponents ) {
        JToggleButton autoSpell = new JToggleButton( "ABC" );
        autoSpell.setName( "autoSpell" );
        autoSpell.setFocusable( false );
        autoSpell.setSelected( autoSpellCheck );
        editComponents.add( autoSpell );
        if( hasFormatButton() ) {
            formatComponents.add( toolButton( new StyledEditorKit.BoldAction(), "B" ) );
            formatComponents.add( toolButton( new StyledEditorKit.ItalicAction(), "I" ) );
            formatComponents.add( toolButton( new StyledEditorKit.UnderlineAction(), "U" ) );
        }
    }

    private static Component toolButton( javax.swing.Action action, String text ) {
        javax.swing.JButton button = new javax.swing.JButton( action );
        button.setText( text );
        button.setFocusable( false );
        return button;
    }

    /**
     * Fills the popup menu of the text pane. Subclasses add their own items and then call this.
     * @param popupMenu the menu
     */
    protected void createPopup( JPopupMenu popupMenu ) {
        popupMenu.add( new DefaultEditorKit.CutAction() ).setText( "Cut" );
        popupMenu.add( new DefaultEditorKit.CopyAction() ).setText( "Copy" );
        popupMenu.add( new DefaultEditorKit.PasteAction() ).setText( "Paste" );
    }

    private void updateEditComponents() {
        for( Component c : editComponents ) {
            c.setVisible( editable );
        }
        for( Component c : formatComponents ) {
            c.setVisible( editable && html );
        }
    }

    /**
     * @return the text pane
     */
    public JTextPane getEditor() {
        return editor;
    }

    /**
     * @return the tool bar
     */
    public JToolBar getToolbar() {
        return toolbar;
    }

    /**
     * @return the controller of the tool bar's buttons
     */
    public ToolBarController getToolBarController() {
        return toolBarController;
    }

    /**
     * @return true if the text can be edited
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @param editable true if the text can be edited
     */
    public void setEditable( boolean editable ) {
        this.editable = editable;
        editor.setEditable( editable );
        updateEditComponents();
    }

    /**
     * Shows the text read only, without tool bar.
     */
    public void setTextShowMode() {
        setEditable( false );
        toolbar.setVisible( false );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        editor.setEnabled( enabled );
        toolbar.setEnabled( enabled );
    }

    /**
     * @return true if the editor holds HTML: its content type, which a dialog may also set itself
     */
    public boolean isHtml() {
        return "text/html".equals( editor.getContentType() );
    }

    /**
     * @return the text; HTML for an HTML editor
     */
    public String getText() {
        return editor.getText();
    }

    /**
     * Loads a text.
     * @param text the text
     * @param isHtml true if it is HTML
     */
    public void setText( String text, boolean isHtml ) {
        setTextWithLoadID( text, isHtml );
    }

    /**
     * Loads a text.
     * @param text the text
     * @param isHtml true if it is HTML
     * @return the id of this load, see {@link #getCurrentLoadID()}
     */
    public int setTextWithLoadID( String text, boolean isHtml ) {
        int id = ++loadCounter;
        loading = true;
        try {
            if( isHtml != html ) {
                html = isHtml;
                Document old = editor.getDocument();
                old.removeDocumentListener( changeListener );
                editor.setEditorKit( createEditorKit( isHtml ) );
                updateEditComponents();
            }
            editor.getDocument().removeDocumentListener( changeListener );
            editor.setText( text == null ? "" : text );
            editor.getDocument().addDocumentListener( changeListener );
            editor.setCaretPosition( 0 );
            changed = false;
        } finally {
            loading = false;
        }
        currentLoadID = id;
        fireTextLoaded();
        return id;
    }

    /**
     * @return the id of the last load that has ended, 0 if none
     */
    public int getCurrentLoadID() {
        return currentLoadID;
    }

    /**
     * @return true while a text is loaded
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads the page of a URL; if it can't be read, the editor shows why.
     * @param url the page
     */
    public void setPage( URL url ) {
        try {
            editor.setPage( url );
        } catch( IOException e ) {
            setText( "Cannot load " + url + ": " + e.getMessage(), false );
        }
    }

    /**
     * Inserts an HTML fragment at the caret.
     * @param htmlText the fragment
     */
    public void insertHtml( String htmlText ) {
        Document doc = editor.getDocument();
        int pos = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        try {
            if( doc instanceof InetHtmlDocument ) {
                if( pos == end ) {
                    ( (InetHtmlDocument)doc ).insertHTML( htmlText, pos );
                } else {
                    ( (InetHtmlDocument)doc ).pasteHTML( htmlText, pos, end );
                }
            } else {
                // a plain text document, also where the dialog set the editor's content type to text/plain itself
                editor.replaceSelection( HtmlConverter.html2text( htmlText ) );
            }
        } catch( Exception e ) {
            editor.replaceSelection( HtmlConverter.html2text( htmlText ) );
        }
    }

    /**
     * Inserts the content of another editor at the caret.
     * @param other the other editor
     */
    public void insertFrom( BaseEditor<?, ?> other ) {
        String text = other.getText();
        if( html && other.isHtml() ) {
            insertHtml( text );
        } else {
            editor.replaceSelection( other.isHtml() ? HtmlConverter.html2text( text ) : text );
        }
    }

    /**
     * @return true if the text changed since it was loaded or {@link #setUnChanged()}
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Marks the text as not changed.
     */
    public void setUnChanged() {
        changed = false;
    }

    /**
     * @return the images of an HTML text
     */
    public EmbeddedImage[] getEmbeddedImages() {
        List<EmbeddedImage> images = new ArrayList<>();
        Document doc = editor.getDocument();
        if( doc instanceof HTMLDocument ) {
            ElementIterator it = new ElementIterator( doc );
            for( javax.swing.text.Element el = it.first(); el != null; el = it.next() ) {
                AttributeSet attrs = el.getAttributes();
                if( attrs.getAttribute( javax.swing.text.StyleConstants.NameAttribute ) == HTML.Tag.IMG ) {
                    Object src = attrs.getAttribute( HTML.Attribute.SRC );
                    if( src != null ) {
                        images.add( new EmbeddedImage( src.toString(), null ) );
                    }
                }
            }
        }
        return images.toArray( new EmbeddedImage[images.size()] );
    }

    /**
     * @param allow true if images (image files) may be pasted
     */
    public void allowImagePaste( boolean allow ) {
        this.imagePaste = allow;
    }


    /**
     * @param handler gets the files that are pasted or dropped into the editor
     */
    public void setCustomPasteHandler( PasteFileHandler handler ) {
        this.pasteHandler = handler;
    }

    /**
     * Hands pasted or dropped files to the paste handler (image files only if image paste is allowed); all other
     * transfers go to the text pane's own handler.
     */
    private class FileTransferHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        private final TransferHandler textHandler;

        FileTransferHandler( TransferHandler textHandler ) {
            this.textHandler = textHandler;
        }

        @Override
        public boolean canImport( TransferSupport support ) {
            if( pasteHandler != null && support.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
                return true;
            }
            return textHandler.canImport( support );
        }

        @Override
        public boolean importData( TransferSupport support ) {
            if( pasteHandler != null && support.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
                try {
                    boolean handled = false;
                    for( Object file : (List<?>)support.getTransferable().getTransferData( DataFlavor.javaFileListFlavor ) ) {
                        File f = (File)file;
                        String name = f.getName().toLowerCase();
                        boolean image = name.endsWith( ".png" ) || name.endsWith( ".gif" ) || name.endsWith( ".jpg" ) || name.endsWith( ".jpeg" );
                        if( !image || imagePaste ) {
                            handled |= pasteHandler.handlePaste( f, editor.getDocument() );
                        }
                    }
                    return handled;
                } catch( UnsupportedFlavorException | IOException e ) {
                    return false;
                }
            }
            return textHandler.importData( support );
        }

        @Override
        public int getSourceActions( JComponent c ) {
            return textHandler.getSourceActions( c );
        }

        @Override
        public void exportToClipboard( JComponent comp, Clipboard clip, int action ) {
            textHandler.exportToClipboard( comp, clip, action );
        }
    }


    /**
     * @param handler gets the hyperlink events first
     */
    public void setCustomHyperlinkHandler( HyperlinkHandler handler ) {
        this.hyperlinkHandler = handler;
    }

    private void hyperlinkUpdate( HyperlinkEvent e ) {
        boolean handled = false;
        if( hyperlinkHandler != null ) {
            if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                handled = hyperlinkHandler.processActivated( e );
            } else if( e.getEventType() == HyperlinkEvent.EventType.ENTERED ) {
                handled = hyperlinkHandler.processEntered( e );
            } else {
                handled = hyperlinkHandler.processExited( e );
            }
        }
        if( !handled && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
            showDocument( e.getURL(), "_blank" );
        }
    }

    /**
     * Shows a linked document: an anchor of this text is scrolled to, anything else goes to the desktop browser.
     * @param url the link
     * @param target the target frame
     */
    public void showDocument( URL url, String target ) {
        if( url == null ) {
            return;
        }
        if( url.getRef() != null && html ) {
            editor.scrollToReference( url.getRef() );
            return;
        }
        try {
            if( Desktop.isDesktopSupported() ) {
                Desktop.getDesktop().browse( url.toURI() );
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * @return the base of relative URLs, or null
     */
    protected URL getBase() {
        Document doc = editor.getDocument();
        return doc instanceof HTMLDocument ? ( (HTMLDocument)doc ).getBase() : null;
    }

    /**
     * @param key a property of the document
     * @param value its value
     */
    public void setDocumentProperty( String key, Object value ) {
        Document doc = editor.getDocument();
        if( doc instanceof InetHtmlDocument ) {
            ( (InetHtmlDocument)doc ).setDocumentProperty( key, value );
        } else {
            doc.putProperty( key, value );
        }
    }

    /**
     * @param font the font of plain text and of HTML without own font
     */
    public void setDefaultFont( Font font ) {
        if( font != null ) {
            editor.setFont( fontScale == 1f ? font : font.deriveFont( font.getSize2D() * fontScale ) );
            editor.putClientProperty( JTextPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE );
        }
    }

    /**
     * @param scale factor of the font sizes
     */
    public void setFontScale( float scale ) {
        this.fontScale = scale;
        Font font = editor.getFont();
        if( font != null ) {
            editor.setFont( font.deriveFont( font.getSize2D() * scale ) );
        }
    }

    /**
     * @param antialias true for anti aliased text
     */
    public void setTextAntiAlias( boolean antialias ) {
        editor.putClientProperty( RenderingHints.KEY_TEXT_ANTIALIASING,
                                  antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        editor.repaint();
    }

    /**
     * @param visible true if the search bar shows; the stand-in has no search bar of its own
     */
    public void setSearchVisible( boolean visible ) {
        // no search bar
    }

    /**
     * The action "search-init": asks for a text and selects its next occurrence after the caret, else its first one.
     */
    private class SearchAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent e ) {
            String search = JOptionPane.showInputDialog( BaseEditor.this, "Find:", "Search", JOptionPane.QUESTION_MESSAGE );
            if( search == null || search.isEmpty() ) {
                return;
            }
            try {
                Document doc = editor.getDocument();
                Matcher matcher = Pattern.compile( search, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE ).matcher( doc.getText( 0, doc.getLength() ) );
                if( matcher.find( editor.getCaretPosition() ) || matcher.find( 0 ) ) {
                    editor.requestFocusInWindow();
                    editor.select( matcher.start(), matcher.end() );
                }
            } catch( BadLocationException ex ) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @return true if the spell check runs while typing
     */
    protected boolean isAutoSpellCheck() {
        return autoSpellCheck;
    }

    /**
     * @param enabled true if the spell check runs while typing
     */
    protected void setAutoSpellCkeck( boolean enabled ) {
        this.autoSpellCheck = enabled;
        JToggleButton button = toolBarController == null ? null : toolBarController.getAutoSpell();
        if( button != null && button.isSelected() != enabled ) {
            button.setSelected( enabled );
        }
    }

    /**
     * @param listener gets the action events of the editor
     */
    public void addActionListener( ActionListener listener ) {
        listenerList.add( ActionListener.class, listener );
    }


    /**
     * @param listener told after each load
     */
    public void addTextLoadListener( TextLoadListener listener ) {
        loadListeners.add( listener );
    }

    /**
     * @param listener a listener added before
     */
    public void removeTextLoadListener( TextLoadListener listener ) {
        loadListeners.remove( listener );
    }

    /**
     * Called after a text has been loaded.
     */
    protected void textLoaded() {
    }

    private void fireTextLoaded() {
        textLoaded();
        Document doc = editor.getDocument();
        for( TextLoadListener l : new ArrayList<>( loadListeners ) ) {
            l.notifyTextLoaded( doc );
        }
    }

    /**
     * @param name an icon of the editor
     * @return the icon, or null
     */
    protected ImageIcon getIcon( String name ) {
        URL url = BaseEditor.class.getResource( name );
        return url == null ? null : new ImageIcon( url );
    }



}
