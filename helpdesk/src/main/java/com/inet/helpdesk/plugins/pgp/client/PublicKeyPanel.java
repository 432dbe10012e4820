/*
 * Lists the mail addresses that have stored public keys, shows the key details of the selected
 * address, and lets the user import a key from the clipboard or an .asc file or delete the
 * selected key. Each server call goes to LockPane.callInPool with a worker of the parent dialog,
 * and its result is handled in the worker's onSuccess. The selection listener keeps selectedMail
 * current. Deletion reads that field, and the details panel and delete button follow it. An import
 * first extracts the armored key text locally, then lets the server parse it and passes the result
 * to an add dialog.
 */
package com.inet.helpdesk.plugins.pgp.client;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.plugins.pgp.client.i18n.Msg;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.NewKeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.helpdesk.rpc.ServerMessageException;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A panel for managing the public keys
 */
public class PublicKeyPanel extends JPanel
{

    /**
     * Armor marker searched for when extracting a public key from pasted or file text; the
     * matching private key marker is passed next to it in addPublicKey.
     */
    public static final String PUBLIC_KEY_BLOCK = "PUBLIC KEY BLOCK";

    KeyManagementDialog dialog;

    PGPRemoteService remoteService;

    JList lstPublicKeys;

    KeyInfoPanel keyInfoPanel;

    /**
     * Address currently selected in the list, or null when nothing is selected; written by the
     * selection listener and read by onEntryRemove and by the listener's check for outdated
     * results.
     */
    String selectedMail;

    private JButton btnAddFromFile;

    private JButton btnAddFromClipboard;

    /**
     * Starts disabled, is enabled only once key details for a selected address have loaded, and is
     * disabled again when the selection is cleared.
     */
    JButton btnDelete;

    private ClientLogger logger;

    Msg msg;

    /**
     * Create a new panel for managing the public keys
     * @param dialog The parent dialog
     * @param service the remote service to process server calls
     * @param logger the client logger to log errors
     * @param configurationProvider used for loading images
     * @param msg for translation
     */
    public PublicKeyPanel( KeyManagementDialog dialog, PGPRemoteService service, ClientLogger logger,
                           HelpdeskConfigurationProvider configurationProvider, Msg msg )
    {
        this.dialog = dialog;
        remoteService = service;
        this.logger = logger;
        this.msg = msg;

        // The list fills the left side of a split pane; the right side holds the toolbar above the
        // key details panel.
        lstPublicKeys = new JList();
        lstPublicKeys.setBorder( new EmptyBorder( 4, 4, 2, 2 ) );
        lstPublicKeys.setName( "lstPublicKeys" );
        keyInfoPanel = new KeyInfoPanel( true, msg );
        setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        JPanel editPanel = new JPanel( new BorderLayout( 5, 5 ) );
        editPanel.add( keyInfoPanel, BorderLayout.CENTER );
        editPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );

        JToolBar toolBar = new JToolBar();
        toolBar.setRollover( true );

        btnAddFromClipboard =
            new JButton( msg.getMsg( "importKeyFromClipboard" ), configurationProvider.getImage( "new_16.gif" ) );
        btnAddFromClipboard.setName( "btnAddFromClipboard" );
        toolBar.add( btnAddFromClipboard );

        btnAddFromFile = new JButton( msg.getMsg( "importKeyFromFile" ), configurationProvider.getImage( "new_16.gif" ) );
        btnAddFromFile.setName( "btnAddFromFile" );
        toolBar.add( btnAddFromFile );

        btnDelete = new JButton( msg.getMsg( "deleteKey" ), configurationProvider.getImage( "delete_16.gif" ) );
        btnDelete.setEnabled( false );
        btnDelete.setName( "btnDelete" );
        toolBar.add( btnDelete );

        editPanel.add( toolBar, BorderLayout.NORTH );

        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( lstPublicKeys ), editPanel );
        splitPane.setDividerLocation( .5 );
        setLayout( new BorderLayout() );
        add( splitPane, BorderLayout.CENTER );

        // Listeners are attached only after every component exists, because wire uses the list,
        // the buttons and the details panel.
        wire();
    }

    private void wire()
    {
        lstPublicKeys.addListSelectionListener( new ListSelectionListener()
        {

            @Override
            public void valueChanged( ListSelectionEvent e )
            {

                // Sets the shared field and a local copy in one step; the worker captures the
                // local copy, and the result is later checked against it.
                String selectedValue = selectedMail = (String)lstPublicKeys.getSelectedValue();
                // Null means the selection was cleared, for example when refresh installs a new
                // model; the details are emptied and deletion is blocked without a server call.
                if( selectedValue == null )
                {
                    keyInfoPanel.setKeyInfo( null );
                    btnDelete.setEnabled( false );
                    return;
                }
                LockPane.callInPool( dialog, dialog. new MyWorker<KeyInfo>()
                {

                    @Override
                    public KeyInfo call() throws Exception
                    {
                        return remoteService.getPublicKeyInfo( selectedValue );
                    }

                    @Override
                    public void onSuccess( KeyInfo t )
                    {
                        // Identity check: if the user selected another address while the request
                        // ran, selectedMail now holds a different value and this late result is
                        // dropped, so details of an old selection never overwrite the current one.
                        if( selectedValue == selectedMail )
                        {
                            keyInfoPanel.setKeyInfo( t );
                            btnDelete.setEnabled( true );
                        }
                    }
                } );
            }
        } );

        lstPublicKeys.addKeyListener( new KeyAdapter()
        {

            @Override
            public void keyPressed( KeyEvent e )
            {
                // The Delete key in the list goes through the same confirm-and-delete path as the
                // toolbar button.
                if( e.getKeyCode() == KeyEvent.VK_DELETE )
                {
                    onEntryRemove();
                }
            }
        } );

        btnDelete.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                onEntryRemove();
            }
        } );

        btnAddFromClipboard.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent event )
            {
                try
                {
                    // Clipboard content with no text flavor raises UnsupportedFlavorException and
                    // is reported as an invalid key; any other failure, such as an unavailable
                    // clipboard, is only logged.
                    String clipboardContents = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor );
                    addPublicKey( new StringReader( clipboardContents ) );
                }
                catch( UnsupportedFlavorException e )
                {
                    JOptionPane.showMessageDialog( dialog, msg.getMsg( "errorTextNoValidPublicKey" ),
                                                   msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
                }
                catch( Exception e )
                {
                    logger.error( e, "pgpplugin" );
                }
            }
        } );

        btnAddFromFile.addActionListener( new ActionListener()
        {

            // One chooser is created per listener and reused, so it keeps its last directory
            // between imports; the initializer makes the .asc filter both selectable and
            // preselected.
            private JFileChooser fileChooser = new JFileChooser();
            {
                FileFilter filter = new FileNameExtensionFilter( msg.getMsg( "ascFiles" ), "asc" );
                fileChooser.addChoosableFileFilter( filter );
                fileChooser.setFileFilter( filter );
            }

            @Override
            public void actionPerformed( ActionEvent event )
            {
                if( fileChooser.showOpenDialog( dialog ) == JFileChooser.APPROVE_OPTION )
                {
                    try
                    {
                        // Only a missing or unopenable file is caught here; extraction and parsing
                        // errors are handled inside addPublicKey.
                        addPublicKey( new FileReader( fileChooser.getSelectedFile() ) );
                    }
                    catch( FileNotFoundException e )
                    {
                        logger.error( e, "pgpplugin" );
                    }
                }
            }
        } );
    }

    private void onEntryRemove()
    {
        // Copied to a final local so the worker deletes the address that was confirmed, even if
        // the selection changes while the request runs.
        final String delMail = selectedMail;
        // With nothing selected, for example when Delete is pressed on an empty list, no dialog is
        // shown.
        if( delMail != null )
        {
            if( JOptionPane.showConfirmDialog( dialog,
                                               msg.getMsg( "confirmDelete", delMail ),
                                               msg.getMsg( "confirmDeleteTitle" ),
                                               JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
                LockPane.callInPool( dialog, dialog. new MyWorker<Void>()
                {

                    @Override
                    public Void call() throws Exception
                    {
                        // Removal is sent as a put of this one address with a null key; the list
                        // is reloaded only after the server call succeeds.
                        remoteService.putPublicKey( Collections.singletonList( delMail ), null );
                        return null;
                    }

                    @Override
                    public void onSuccess( Void t )
                    {
                        refresh();
                    }
                } );
            }
        }
    }

    /**
     * Refresh the list of public keys from the server
     */
    public void refresh()
    {
        // Unlike the other calls, this one passes the panel itself to LockPane instead of the
        // dialog.
        LockPane.callInPool( this, dialog. new MyWorker<Collection<String>>()
        {

            @Override
            public Collection<String> call() throws Exception
            {
                return remoteService.getAllMails();
            }

            @Override
            public void onSuccess( Collection<String> t )
            {
                // A fresh model is built from the server's addresses in their returned order;
                // setting it clears any list selection, and the selection listener then empties
                // the details panel and disables Delete.
                DefaultListModel model = new DefaultListModel();
                for( String e : t )
                {
                    model.addElement( e );
                }
                lstPublicKeys.setModel( model );
            }
        } );
    }

    private void addPublicKey( Reader reader )
    {
        final String keyString;
        try
        {
            // Searches the text for either armor marker; a result identical to the private-key
            // marker string counts as input that holds a private key, which is refused before
            // anything reaches the server.
            keyString = PGPClientUtil.extractArmoredString( reader, PUBLIC_KEY_BLOCK, "PRIVATE KEY BLOCK" );
            if( keyString == "PRIVATE KEY BLOCK" )
            {
                JOptionPane.showMessageDialog( dialog, msg.getMsg( "errorTextContainsPrivateKey" ),
                                               msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
                return;
            }
        }
        catch( IOException e )
        {
            // A read failure during extraction is shown to the user as an invalid public key
            // rather than logged.
            JOptionPane.showMessageDialog( dialog, msg.getMsg( "errorTextNoValidPublicKey" ),
                                           msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
            return;
        }

        LockPane.callInPool( dialog, dialog. new MyWorker<NewKeyInfo>()
        {

            @Override
            public NewKeyInfo call() throws Exception
            {
                // The server parses the extracted text; the same text and the parse result then go
                // to the add dialog, which handles the rest of the import.
                return remoteService.parsePublicKey( keyString );
            }

            @Override
            public void onSuccess( NewKeyInfo t )
            {
                AddPublicKeyDialog addDialog = new AddPublicKeyDialog( dialog, remoteService, msg );
                addDialog.show( keyString, t );
            }

            @Override
            public void onFailure( Throwable caught )
            {
                // Server errors whose message mentions PGP or DecoderException are shown as an
                // invalid key; all other failures go to the worker's default handling.
                if( caught instanceof ServerMessageException && (caught.getMessage().contains( "PGP" ) || caught.getMessage().contains( "DecoderException" )) )
                {
                    JOptionPane.showMessageDialog( dialog, msg.getMsg( "errorTextNoValidPublicKey" ),
                                                   msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
                }
                else
                {
                    super.onFailure( caught );
                }
            }
        } );
    }
}
