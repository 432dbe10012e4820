/*
 * Runs an ad hoc wizard inside a modal dialog that has a header, a save-name field and a save
 * button, and turns the wizard's cancel and finish commands into save-or-close decisions. initGUI
 * connects the wizard, the dialog's own button bar and the keyboard shortcuts. Enabled states of
 * the wizard's next and back buttons are copied onto the dialog's buttons, and page changes
 * refresh the header and re-enable saving. Saving first asks the wizard to fetch the current page
 * again, so the user's choices reach the model, and then sends a StoreSettings request with the
 * name and an overwrite flag. The enabled state of btnFinish acts as the unsaved-changes marker
 * that closing consults.
 */
package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.client.AHButtonBar;
import com.inet.adhoc.client.AHClient;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHWizard;
import com.inet.adhoc.client.page.PageChangeListener;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.helpdesk.adhoc.client.InetTitlePanel;
import com.inet.helpdesk.adhoc.client.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog for AdHoc.
 */
public class AHDialog extends JDialog implements ActionListener {

    /**
     * Wizard taken from the client; its button bar and current page component drive most of the
     * state here.
     */
    private AHWizard ahWizard;

    /**
     * Becomes true on a declined save, on a close with nothing pending, or after any valid store
     * response; it is never reset to false.
     */
    private boolean finish;

    /**
     * The dialog's visible navigation buttons; their actions go to the wizard, and their enabled
     * states copy the wizard's own buttons.
     */
    private AHButtonBar ahButtons = new AHButtonBar( false );

    private JTextField txtSaveName;

    /**
     * Save button. While enabled it means there are changes not yet stored, and closeAndSave reads
     * it that way.
     */
    private JButton btnFinish;

    /**
     * Name that may be stored with overwrite. sendSaveRequest sets the overwrite flag only when
     * the field text equals it, and a valid store sets it to the saved name.
     */
    private String confirmedOverwrite = null;

    private final Locale userLocale;

    /**
     * Any edit of the save name re-enables saving, except when no page is shown or a Report page
     * has no user choices yet.
     */
    private DocumentListener nameChangeListener = new DocumentListener() {
        @Override
        public void removeUpdate( DocumentEvent e ) {
            enableSave();
        }

        @Override
        public void insertUpdate( DocumentEvent e ) {
            enableSave();
        }

        @Override
        public void changedUpdate( DocumentEvent e ) {
            enableSave();
        }

        private void enableSave() {
            PageComponent page = ahWizard.getCurrentPageComponent();
            if( page == null ) {
                return;
            }
            // A Report page without user choices has nothing to store yet, so saving stays as it
            // is.
            if( page.getPageType() == PageType.Report && page.getUserChoices() == null ) {
                return;
            }
            btnFinish.setEnabled( true );
        }

    };

    private InetTitlePanel titleBar;

    /**
     * Create AH Dialog
     * @param ahClient the ad hoc client
     * @param userLocale the user locale
     * @param owner the parent dialog
     */
    public AHDialog( AHClient ahClient, Dialog owner, Locale userLocale ) {
        super( owner );
        this.userLocale = userLocale;
        initGUI( ahClient );
    }

    /**
     * Create AH Dialog
     * @param ahClient the ad hoc client
     * @param userLocale the user locale
     * @param owner the parent window
     */
    public AHDialog( AHClient ahClient, Window owner, Locale userLocale ) {
        super( owner );
        this.userLocale = userLocale;
        initGUI( ahClient );
    }

    /**
     * Create AH Dialog
     * @param ahClient the ad hoc client
     * @param userLocale the user locale
     * @param owner the parent frame
     */
    public AHDialog( AHClient ahClient, Frame owner, Locale userLocale ) {
        super( owner );
        this.userLocale = userLocale;
        initGUI( ahClient );
    }

    /**
     * Runs from every constructor after userLocale is assigned, because the button labels and
     * texts are localized with it.
     */
    private void initGUI( AHClient ahClient ) {
        setModal( true );
        addWindowListener( new CloseListener() );
        // Closing through the window decoration goes through CloseListener, so the save prompt
        // runs instead of a plain hide.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

        this.ahWizard = ahClient.getWizard();
        // Any page switch marks the dialog as having something to save.
        ahWizard.addPageChangeListener( new PageChangeListener() {
            @Override
            public void notifyPageChange( PageType pageType ) {
                btnFinish.setEnabled( true );
            }
        } );
        ahClient.setPreferredSize( ahWizard.getPreferredSize() );

        this.titleBar = new InetTitlePanel();

        JComponent content = (JComponent) getContentPane();
        content.setLayout( new BorderLayout( 0, 0 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) );
        content.add( this.titleBar, BorderLayout.NORTH );
        content.add( ahClient, BorderLayout.CENTER );

        setTitle( ahWizard.getTitleText() );
        initListeners();
        // Escape is turned into an ACTION_CANCEL event on this dialog, so it leads to the same
        // save prompt as closing the window.
        KeyStroke ksEscape = KeyStroke.getKeyStroke( "ESCAPE" );
        this.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ksEscape, "escape" );
        this.getRootPane().getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                AHDialog.this.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "ACTION_CANCEL" ) );
            }
        } );

        txtSaveName = new JTextField();
        // The dialog's buttons forward to the wizard. The bar's own finish button is hidden, and
        // btnFinish, which this dialog handles itself, is shown in its place.
        ahButtons.setActionListener( ahWizard );
        ahButtons.getButton( "ACTION_FINISH" ).setVisible( false );

        btnFinish = new JButton( Msg.getMsg( userLocale, "wizard.button.save" ) );
        btnFinish.setEnabled( false );
        btnFinish.setActionCommand( "ACTION_FINISH" );
        btnFinish.addActionListener( this );

        final JButton btnNext = ahButtons.getButton( "ACTION_NEXT" );
        final JButton btnBack = ahButtons.getButton( "ACTION_BACK" );

        // The wizard's own next and back buttons decide enablement; these listeners copy each
        // change onto the dialog's visible buttons, converting the new value through its string
        // form.
        ahWizard.getButtonBar().getButton( "ACTION_NEXT" ).addPropertyChangeListener( "enabled",
                                                                                                new PropertyChangeListener() {
                                                                                                    @Override
                                                                                                    public void propertyChange( PropertyChangeEvent evt ) {
                                                                                                        btnNext.setEnabled( Boolean.valueOf( evt.getNewValue().toString() ) );
                                                                                                    }
                                                                                                } );
        ahWizard.getButtonBar().getButton( "ACTION_BACK" ).addPropertyChangeListener( "enabled",
                                                                                                new PropertyChangeListener() {
                                                                                                    @Override
                                                                                                    public void propertyChange( PropertyChangeEvent evt ) {
                                                                                                        btnBack.setEnabled( Boolean.valueOf( evt.getNewValue().toString() ) );
                                                                                                    }
                                                                                                } );

        JPanel pnlButtons = new JPanel( new BorderLayout( 0, 5 ) );
        pnlButtons.add( btnFinish, BorderLayout.WEST );
        pnlButtons.add( ahButtons, BorderLayout.EAST );

        // Pressing Enter in the dialog triggers the save button.
        getRootPane().setDefaultButton( btnFinish );
        ahButtons.getButton( "ACTION_CANCEL" ).setText( Msg.getMsg( userLocale, "wizard.button.close" ) );

        JPanel buttonsBar = new JPanel( new BorderLayout( 10, 10 ) );
        buttonsBar.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
        buttonsBar.add( new JLabel( Msg.getMsg( userLocale, "wizard.label.save" ) ), BorderLayout.WEST );
        buttonsBar.add( txtSaveName, BorderLayout.CENTER );
        buttonsBar.add( pnlButtons, BorderLayout.EAST );

        content.add( buttonsBar, BorderLayout.SOUTH );

        registerKeyShortcuts4Buttons();

        ahClient.getViewer().getToolBar().setButtonsVisible( 9, false );

        // Fills the header for the current page before pack computes the dialog size.
        updateTitleBar();
        pack();
    }

    /**
     * Editing an existing report marks the name as confirmed for overwrite and disables saving
     * until something changes. A new report leaves confirmedOverwrite null, so its first store is
     * sent without overwrite.
     */
    public void setReportSaveName( String name, boolean editExistingReport ) {
        this.confirmedOverwrite = editExistingReport ? name : null;
        if( editExistingReport ) {
            btnFinish.setEnabled( false );
        }
        // The listener is detached while the text is set, so this programmatic change does not
        // re-enable saving.
        txtSaveName.getDocument().removeDocumentListener( nameChangeListener );
        txtSaveName.setText( name );
        txtSaveName.getDocument().addDocumentListener( nameChangeListener );
    }

    private void updateTitleBar() {
        PageComponent page = ahWizard.getCurrentPageComponent();
        // With no page shown, the header falls back to the Report texts. The icon path uses the
        // page type's ordinal, so an ordinal of 3 gives toolbar/3.png.
        PageType pageType = page != null ? page.getPageType() : PageType.Report;
        titleBar.setTitle( com.inet.adhoc.base.i18n.Msg.getMsg( pageType.getI18nKey() ) );
        titleBar.setDescription( com.inet.adhoc.base.i18n.Msg.getMsg( pageType.getDescriptionKey() ) );
        titleBar.setIcon( AHClientUtils.getImageIcon( "toolbar/" + pageType.ordinal() + ".png" ) );
    }

    private void registerKeyShortcuts4Buttons() {
        // Clicks the wizard's button for the given command only when that button is enabled, so
        // shortcuts follow the same enablement as mouse clicks.
        final AbstractAction action = new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                String command = e.getActionCommand();
                JButton button = ahWizard.getButtonBar().getButton( command );
                if( button.isEnabled() ) {
                    button.doClick();
                }
            }
        };
        // The dispatcher sees key events for every window, so it ignores them unless this dialog
        // is the active one.
        final KeyEventDispatcher dispatcher = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent( KeyEvent e ) {
                String command = null;
                if( !isActive() ) {
                    return false;
                }
                // The modifiers must equal the platform menu shortcut mask exactly, so adding
                // Shift, for example, matches nothing. With that mask, Enter saves, Right goes to
                // the next page and Left goes back.
                if( e.getID() == KeyEvent.KEY_PRESSED
                    && e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) {
                    switch( e.getKeyCode() ) {
                        case KeyEvent.VK_ENTER:
                            command = "ACTION_FINISH";
                            break;
                        case KeyEvent.VK_RIGHT:
                            command = "ACTION_NEXT";
                            break;
                        case KeyEvent.VK_LEFT:
                            command = "ACTION_BACK";
                            break;
                    }
                }
                if( command != null ) {
                    final String actionCommand = command;
                    // The click is queued on the event thread, so it runs after the current key
                    // dispatch has finished.
                    SwingUtilities.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                            action.actionPerformed( new ActionEvent( this, 0, actionCommand ) );
                        }
                    } );
                }
                // Returning true consumes a mapped key, so the focused component does not also
                // handle it.
                return command != null;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispatcher );
        // The dispatcher is registered on the global focus manager; it is removed once the dialog
        // is closed, and this listener then removes itself.
        addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosed( WindowEvent e ) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispatcher );
                removeWindowListener( this );
            }
        } );
    }

    private void initListeners() {
        // A page change, or a user-data change whose old value is the Report page type, enables
        // both finish buttons and updates the dialog title. A page change also refreshes the
        // header and the help content.
        ahWizard.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                String propName = evt.getPropertyName();
                boolean pageChange = "PROP_PAGE_CHANGE".equals( propName );
                boolean reportTypeChange = "PROP_USER_DATA_CHANGE".equals( propName )
                                           && evt.getOldValue() == PageType.Report;
                if( pageChange || reportTypeChange ) {
                    if( reportTypeChange || pageChange ) {
                        ahWizard.getButtonBar().getButton( "ACTION_FINISH" ).setEnabled( true );
                        ahButtons.getButton( "ACTION_FINISH" ).setEnabled( true );
                    }
                    if( pageChange ) {
                        // update the icon but also update the help content for the current page 
                        updateTitleBar();
                        // With no help provider configured, only the header and the title are
                        // refreshed.
                        AHHelpProvider helpProvider = ahWizard.getConfig().getHelpProvider();
                        if( helpProvider != null ) {
                            AHHelpProvider.HelpType helpType = AHBaseUtils.mapPageToHelpType( ahWizard.getCurrentPageComponent()
                                                                                                      .getPageType() );
                            URL url = helpProvider.getURL( helpType );
                            helpProvider.setContent( url );
                        }
                    }
                    setTitle( ahWizard.getTitleText() );
                }
            }

        } );
        // Cancel and finish from the wizard are delivered to this dialog's actionPerformed.
        ahWizard.setActionListener( this, new String[]{"ACTION_CANCEL", "ACTION_FINISH"} );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Escape, window closing and the wizard's cancel all arrive here as ACTION_CANCEL, so
        // every close path reaches the save prompt.
        if( "ACTION_CANCEL".equals( e.getActionCommand() ) ) {
            closeAndSave();
        } else if( "ACTION_FINISH".equals( e.getActionCommand() ) ) {
            saveReport( false );
        }
    }

    /**
     * With saving disabled nothing is pending, so the dialog closes at once. Otherwise the prompt
     * decides: cancel keeps the dialog open, no closes without storing, and yes closes only after
     * a valid store response. Dismissing the prompt returns a result that matches none of the
     * branches, so the dialog stays open.
     */
    private void closeAndSave() {
        if( !btnFinish.isEnabled() ) {
            finish = true;
            dispose();
        } else {
            int result = JOptionPane.showConfirmDialog( this, Msg.getMsg( userLocale, "wizard.label.saveQuestion" ),
                                                        Msg.getMsg( userLocale, "wizard.label.saveTitle" ),
                                                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
            if( result == JOptionPane.CANCEL_OPTION ) {
                return;
            }
            if( result == JOptionPane.NO_OPTION ) {
                /* don't store report when saving skipped or declined */
                finish = true;
                dispose();
            } else if( result == JOptionPane.YES_OPTION ) {
                saveReport( true );
            }
        }
    }

    /**
     * When a page is shown, the store is sent only after the wizard's page request returns a valid
     * response; with no page shown, the store goes out immediately.
     */
    private void saveReport( final boolean closeDialog ) {
        if( ahWizard.getCurrentPageComponent() != null ) {
            //we need to ensure that the user's choices are collected into the report AHModel.
            final AdHocClient.JsonRequestHandler handler = (AdHocClient.JsonRequestHandler) ahWizard.getConfig()
                                                                                                    .getReqHandler();
            handler.addResponseListener( new AdHocClient.ResponseListener() {
                @Override
                public void notifyResponse( IResponse response ) {
                    try {
                        if( response != null && response.isValidResponse() ) {
                            sendSaveRequest( closeDialog );
                        }
                    } finally {
                        // Removal in finally makes the listener fire only once, even when the
                        // response is invalid or the store throws.
                        handler.removeResponseListener( this );
                    }
                }
            } );
            ahWizard.actionGetPage( ahWizard.getCurrentPageComponent().getPageType() );
        } else {
            sendSaveRequest( closeDialog );
        }
    }

    private void sendSaveRequest( final boolean closeDialog ) {
        // The request carries the field's name, and KEY_STORE_OVERWRITE is true only when that
        // name equals confirmedOverwrite. For example, editing "Sales" and saving as "Sales" sends
        // true, while renaming it to "Sales2" sends false.
        IRequest request = new Request( AHCommand.StoreSettings, null, new HashMap<>() );
        request.getProperties().put( "KEY_STORE_NAME", new XMLSerializableString( txtSaveName.getText() ) );
        request.getProperties()
               .put( "KEY_STORE_OVERWRITE",
                     new XMLSerializableBoolean( txtSaveName.getText().equals( confirmedOverwrite ) ) );
        ahWizard.executeRequest( request, new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // On an invalid response nothing changes: the dialog stays open and saving stays
                // enabled.
                if( ( (IResponse) e.getSource() ).isValidResponse() ) {
                    // The stored name is remembered, so the next save under the same name is sent
                    // with overwrite.
                    confirmedOverwrite = txtSaveName.getText();
                    finish = true;
                    if( closeDialog ) {
                        dispose();
                    } else {
                        // Disabling save marks everything as stored, so a later close skips the
                        // prompt.
                        btnFinish.setEnabled( false );
                    }
                }
            }
        }, AHCommand.StoreSettings.name() );
    }

    /**
     * Lets the owner tell, after the modal dialog returns, whether it ended through a store or a
     * close without pending changes.
     */
    public boolean isFinish() {
        return finish;
    }

    /**
     * Sends the window close button through closeAndSave instead of hiding the dialog.
     */
    private class CloseListener extends WindowAdapter {

        @Override
        public void windowClosing( WindowEvent e ) {
            closeAndSave();
        }

    }

}
