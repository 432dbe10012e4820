/*
 * A Swing panel that lists the private PGP keys held by a remote service and lets the user import
 * new ones from the clipboard or an .asc file, or delete the selected one. Each remote call runs
 * as a worker of the owning KeyManagementDialog through LockPane.callInPool. Every successful load
 * or import replaces the list model with the key list the service returns. Selecting an entry
 * shows its details in a KeyInfoPanel and enables deletion. Import errors are sorted into specific
 * messages by handleAddFailure before any generic handling.
 */
package com.inet.helpdesk.plugins.pgp.client;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.plugins.pgp.client.i18n.Msg;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.helpdesk.rpc.ServerMessageException;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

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

public class PrivateKeyPanel extends JPanel
{

  /**
   * Marker of an armored private key block.
   */
  public final static String PRIVATE_KEY_BLOCK = "PRIVATE KEY BLOCK";

  /**
   * Owning dialog: it is the parent of message and file dialogs, the component passed to
   * LockPane.callInPool, and the outer instance for every MyWorker created here.
   */
  KeyManagementDialog dialog;

  PGPRemoteService remoteService;

  private KeyInfoPanel keyInfoPanel;

  private JButton btnAddFromClipboard;

  private JButton btnAddFromFile;

  /**
   * Holds KeyInfo objects; the list is raw, so readers cast getSelectedValue to KeyInfo.
   */
  private JList lstKeys;

  private JButton btnDelete;

  Msg msg;

  /**
   * Thrown when the imported text contains a public key instead of a private key.
   */
  private static class ContainsPublicKeyException extends IOException
  {
  }

  /**
   * @param dialog the KeyManagementDialog
   * @param remoteService the PGPRemoteService
   * @param logger a logger
   * @param configurationProvider ConfigurationProvider to load icons
   * @param msg the text resources
   */
  public PrivateKeyPanel( KeyManagementDialog dialog, PGPRemoteService remoteService, ClientLogger logger, HelpdeskConfigurationProvider configurationProvider, Msg msg )
  {
    this.dialog = dialog;
    this.remoteService = remoteService;
    this.msg = msg;

    setName( "privateKeyPanel" ); // NOI18N
    lstKeys = new JList();
    lstKeys.setBorder( new EmptyBorder( 4, 4, 2, 2 ) );
    lstKeys.setName( "lstPrivateKeys" ); // NOI18N
    keyInfoPanel = new KeyInfoPanel( false, msg );

    setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
    panel.add( keyInfoPanel, BorderLayout.CENTER );
    panel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );

    JToolBar toolBar = new JToolBar();
    toolBar.setRollover( true );
    // The toolbar is added to panel again below, which moves it there, because a Swing component
    // can have only one parent.
    add( toolBar, java.awt.BorderLayout.NORTH );

    btnAddFromClipboard = new JButton( msg.getMsg( "importKeyFromClipboard" ), configurationProvider.getImage( "new_16.gif" ) );
    btnAddFromClipboard.setName( "btnAddFromClipboard" ); // NOI18N
    toolBar.add( btnAddFromClipboard );

    btnAddFromFile = new JButton( msg.getMsg( "importKeyFromFile" ), configurationProvider.getImage( "new_16.gif" ) );
    btnAddFromFile.setName( "btnAddFromFile" ); // NOI18N
    toolBar.add( btnAddFromFile );

    btnDelete = new JButton( msg.getMsg( "deleteKey" ), configurationProvider.getImage( "delete_16.gif" ) );
    // Stays disabled until the selection listener sees a non-null KeyInfo.
    btnDelete.setEnabled( false );
    btnDelete.setName( "btnDelete" ); // NOI18N
    toolBar.add( btnDelete );

    panel.add( toolBar, BorderLayout.NORTH );

    JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( lstKeys ), panel );
    // A proportional location splits the width evenly between the key list and the detail side.
    splitPane.setDividerLocation( 0.5 );

    setLayout( new BorderLayout() );

    add( splitPane, BorderLayout.CENTER );

    // Listeners are attached last because they reference the list, buttons and detail panel
    // created above.
    wire();
  }

  /**
   * Reload all keys and display them.
   */
  public void refresh()
  {
    // Fetches the key list in a MyWorker and, on success, rebuilds the list model; it is also the
    // follow-up step after a delete.
    LockPane.callInPool( dialog, dialog.new MyWorker<List<KeyInfo>>()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public List<KeyInfo> call() throws Exception
      {
        return remoteService.getPrivateKeyInfos();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onSuccess( List<KeyInfo> t )
      {
        setElements( t );
      }
    } );
  }

  /**
   * Wire all ui elements
   */
  private void wire()
  {
    lstKeys.addListSelectionListener( new ListSelectionListener()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void valueChanged( ListSelectionEvent e )
      {
        // A null selection, for example after setElements replaces the model, clears the detail
        // panel and disables Delete.
        KeyInfo keyInfo = (KeyInfo) lstKeys.getSelectedValue();
        keyInfoPanel.setKeyInfo( keyInfo );
        btnDelete.setEnabled( keyInfo != null );
      }
    } );

    lstKeys.addKeyListener( new KeyAdapter()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void keyPressed( KeyEvent ke )
      {
        // Delete
        if( ke.getKeyCode() == 127 )
        {
          // Key code 127 is the Delete key, so it takes the same confirmed removal path as the
          // Delete button.
          onRemoveEntry();
        }
      }
    } );

    btnAddFromClipboard.addActionListener( new ActionListener()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void actionPerformed( ActionEvent ae )
      {
        LockPane.callInPool( dialog, dialog.new MyWorker<List<KeyInfo>>()
        {

          /**
           * {@inheritDoc}
           */
          @Override
          public List<KeyInfo> call() throws Exception
          {
            // The clipboard is read as plain text; non-text content makes getData throw, and
            // handleAddFailure then returns true, so the failure reaches the default handler.
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            String clipboardContents = (String) c.getData( DataFlavor.stringFlavor );
            StringReader reader = new StringReader( clipboardContents );
            return addPrivateKey( reader );
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void onFailure( Throwable ex )
          {
            // Only errors that handleAddFailure has not already shown in a dialog are passed on to
            // the default failure handling.
            if( handleAddFailure( ex ) )
            {
              super.onFailure( ex );
            }
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void onSuccess( List<KeyInfo> t )
          {
            // A null result leaves the current list unchanged; otherwise the returned full key
            // list replaces it.
            if( t != null )
            {
              setElements( t );
            }
          }
        } );
      }
    } );

    btnAddFromFile.addActionListener( new ActionListener()
    {
      JFileChooser fileChooser;

      {
        // The chooser is created once per listener, so its directory and the .asc filter are kept
        // between imports.
        fileChooser = new JFileChooser();
        FileFilter filter = new FileNameExtensionFilter( msg.getMsg( "ascFiles" ), "asc" );
        fileChooser.addChoosableFileFilter( filter );
        fileChooser.setFileFilter( filter );
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void actionPerformed( ActionEvent ae )
      {
        // Nothing is imported unless the user confirms a file.
        if( fileChooser.showOpenDialog( PrivateKeyPanel.this.dialog ) == JFileChooser.APPROVE_OPTION )
        {
          LockPane.callInPool( dialog, dialog.new MyWorker<List<KeyInfo>>()
          {

            /**
             * {@inheritDoc}
             */
            @Override
            public List<KeyInfo> call() throws Exception
            {
              // The file is read inside the worker, so an unreadable file fails there and goes
              // through handleAddFailure.
              FileReader reader = new FileReader( fileChooser.getSelectedFile() );
              return addPrivateKey( reader );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onFailure( Throwable ex )
            {
              if( handleAddFailure( ex ) )
              {
                super.onFailure( ex );
              }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onSuccess( List<KeyInfo> t )
            {
              if( t != null )
              {
                setElements( t );
              }
            }
          } );
        }
      }
    } );

    btnDelete.addActionListener( new ActionListener()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void actionPerformed( ActionEvent ae )
      {
        onRemoveEntry();
      }
    } );
  }

  /**
   * Set all elements
   * 
   * @param elements the new elements
   */
  final void setElements( List<KeyInfo> elements )
  {
    // A new model is built on each call instead of editing the old one; JList.setModel then clears
    // the selection.
    DefaultListModel model = new DefaultListModel();
    for( KeyInfo next : elements )
    {
      model.addElement( next );
    }
    lstKeys.setModel( model );
  }

  /**
   * @param th the error
   * @return true, when the error should be shown
   */
  final boolean handleAddFailure( Throwable th )
  {
    // Returning false means the user has already seen a specific message, so callers skip the
    // generic failure dialog.
    if( th instanceof ContainsPublicKeyException )
    {
      JOptionPane.showMessageDialog( dialog, msg.getMsg( "errorTextContainsPublicKey" ), msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
      return false;
    }
    if( th instanceof ServerMessageException || th instanceof PGPClientUtil.ArmorExtractException )
    {
      // A server or armor-extraction error whose message reports a duplicate keyID gets the
      // already-existing message; for example, importing the same key twice.
      if( th.getMessage().contains( "Collection already contains a key with a keyID" ) )
      {
        JOptionPane.showMessageDialog( getRootPane(), msg.getMsg( "errorTextAlreadyExistingKey" ), msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
        return false;
      }
      else if( th.getMessage().contains( "PGP" ) || th.getMessage().contains( "DecoderException" ) )
      {
        // Messages mentioning PGP or DecoderException are taken as text that is not a valid
        // private key.
        JOptionPane.showMessageDialog( getRootPane(), msg.getMsg( "errorTextNoValidPrivateKey" ), msg.getMsg( "errorTitle" ), JOptionPane.ERROR_MESSAGE );
        return false;
      }
    }
    // Any other error, including one of the checked types with a different message, is left to the
    // caller's default handling.
    return true;
  }

  /**
   * Remove the current selected private key
   */
  private void onRemoveEntry()
  {
    // Nothing happens when no entry is selected, so the Delete key on an empty selection is
    // harmless.
    final KeyInfo selected = (KeyInfo) lstKeys.getSelectedValue();
    if( selected == null )
    {
      return;
    }
    // Deletion needs a Yes answer; the prompt names the key's primary user ID.
    if( JOptionPane.showConfirmDialog( dialog, msg.getMsg( "confirmDelete", new Object[]{ selected.getPrimaryUserId() } ), msg.getMsg( "confirmDeleteTitle" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
    {
      LockPane.callInPool( dialog, dialog.new MyWorker<Void>()
      {

        @Override
        public Void call() throws Exception
        {
          // The key is removed by its key ID, captured before the worker starts.
          remoteService.removePrivateKey( selected.getKeyId() );
          return null;
        }

        @Override
        public void onSuccess( Void t )
        {
          // The list is reloaded from the service rather than having the entry removed locally, so
          // it mirrors the server state.
          refresh();
        }
      } );
    }
  }

  /**
   * Add a private key
   * 
   * @param reader the reader with the private key text
   * @return all private keys
   * @throws IOException
   * @throws PGPClientUtil.ArmorExtractException
   */
  final List<KeyInfo> addPrivateKey( Reader reader ) throws IOException, PGPClientUtil.ArmorExtractException
  {
    // Extracts the armored private key block from the reader; the public-key marker is passed in
    // so a public key can be recognised.
    String privateKey = PGPClientUtil.extractArmoredString( reader, PRIVATE_KEY_BLOCK, "PUBLIC KEY BLOCK" );
    // A result identical to the public-key marker is treated as a public key and reported through
    // ContainsPublicKeyException, which handleAddFailure shows as its own message.
    if( privateKey == "PUBLIC KEY BLOCK" )
    {
      throw new ContainsPublicKeyException();
    }
    // The service stores the key and returns the full private key list, which onSuccess shows.
    return remoteService.addPrivateKey( privateKey );
  }
}
