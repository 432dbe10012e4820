/*
 * A modal options dialog that hosts one or more settings panels (DialogBase), picked by string
 * keys, and acts as their controller. The constructor resolves the keys: it uses "257" when none
 * are given and appends plugin tab extensions that match dialogType. It then builds either one
 * panel or a vetoable tabbed pane, plus a toolbar, a bottom button panel and keyboard shortcuts,
 * all derived from the OR of the panels' default-button bits. currentPanel is the shared state:
 * toolbar, key and button actions go to it, and vetoableChange replaces it when the tab changes
 * and the old panel agrees. Cancel, Escape and the window cross lead to handleClose, which asks
 * the panels, saves the window size and disposes the window after a pooled call. lockDialog and
 * handleReConnect swap the root pane's glass pane.
 */
package com.inet.helpdesk.components;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.LockingGlassPane;
import com.inet.helpdesk.components.locking.PartialLockHandler;
import com.inet.helpdesk.components.locking.PartialLockPane;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.control.DialogController;
import com.inet.helpdesk.dialogs.AddonWrapper;
import com.inet.helpdesk.dialogs.Benutzerdaten2;
import com.inet.helpdesk.dialogs.Benutzergruppen;
import com.inet.helpdesk.dialogs.DefinitionGeraetetypen;
import com.inet.helpdesk.dialogs.DefinitionItil;
import com.inet.helpdesk.dialogs.DefinitionLizenzen;
import com.inet.helpdesk.dialogs.DefinitionModifikationen;
import com.inet.helpdesk.dialogs.DefinitionSLA;
import com.inet.helpdesk.dialogs.DefinitionQuickticket;
import com.inet.helpdesk.dialogs.DefinitionTextbausteine;
import com.inet.helpdesk.dialogs.DefinitionVerkaeufer;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.MultiUserDatenAenderung;
import com.inet.helpdesk.dialogs.QuickTicketUse;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.OptionsDialogTabExtension;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.WindowSizePersist;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Diese Klasse stellt den Dialog zur Definition einer Vielzahl von Einstellungen dar
 */
public class Optionen implements ActionListener, VetoableChangeListener, WindowListener, EscapeSupport, DialogController
{
    /**
     * Key for the AddonWrapper panel. getAddonWrapper passes it as the only key, so the addon
     * panel is shown without tabs.
     */
    public static final String WRAPPER="CAPTION0";

    /**
     * Client that supplies the plugin manager, stored user options and the closing callback.
     */
    private HelpDeskClient instance;

    /**
     * HauptFenster des Dialogs
     */
    private Window wnd;
    /**
     * Tab Leiste des Dialogs
     */
    private VetoableChangeTabbedPane tab;

    /**
     * ToolbarPanel für Hilfe, Neu, Speichern
     */
    private ContextToolbarPanel toolPanel;

    /**
     * Toolbar für die entsprechenden Buttons
     */
    private JToolBar toolbar;

    /**
     * Button Panel für Alternativoptionen
     */
    private ControllerButtonPanel buttpane;

    /**
     * das jeweilige aktuelle Panel
     */
    private DialogBase currentPanel=null;

    /**
     * Zusätzliches Optionen-Objekt
     */
    private Object additionalObject;

    /**
     * Merkt sich den Schlüssel für die Ablage der Dialog-Größe in den Benutzeroptionen
     */
    private String dlgKey;

    /**
     * Holds the key bindings and the glass pane that lockDialog and handleReConnect exchange.
     */
    private JRootPane rootPane;
    /**
     * Glass pane saved by lockDialog so handleReConnect can put it back.
     */
    private Component previousGlassPane;

    /**
     * Tabs per Default
     */
    static final String[] DEFAULT_TABS=new String[]{"257"};

    /**
     * Erzeugt den Optionen-Dialog
     * @param parent Hauptklasse des Clients
     * @param title Überschrift
     * @param frm Frame
     * @param requested Liste der Tab-Keys, die dargestellt werden sollen, wenn es nur einer ist,
     * wird dire gewünschte Maske direkt gezeigt
     */
    public Optionen(String dialogType, String title, HelpDeskClient parent, Window frm, String[] requested, Object obj)
    {
        // Must be set before checkForTabExtensions, which reads the plugin manager from it.
        instance=parent;
        if(requested==null)
        {
            requested=DEFAULT_TABS;
        }
        // Matching plugin tabs are appended here, so a single requested key can still end up as a
        // tab set.
        requested=checkForTabExtensions(dialogType, requested);
        additionalObject=obj;
        if(title==null)
        {
            title = HelpDeskClient.getTranslation( "OptionenCommand" );
        }
        // With exactly one key the panel is shown without tabs, and its readable name replaces the
        // title.
        if(requested.length==1)
        {
            currentPanel=getDialog(requested[0]);
            if(currentPanel==null)
            {
                HelpDeskClient.debugOut(this, requested[0]+"", true);
            }
            title=currentPanel.getReadableName();
        }

        // The owner is chosen by type so the modal dialog attaches to a Frame or Dialog; any other
        // window gives an ownerless dialog.
        JDialog dialog=null;
        if(frm instanceof Frame)
        {
            dialog = new JDialog((Frame)frm, title, true);
        }
        else if(frm instanceof Dialog)
        {
            dialog = new JDialog((Dialog)frm, title, true);
        }
        else
        {
            dialog = new JDialog((Frame)null, title, true);
        }
        dialog.setName( title );
        // The close button does nothing by itself; windowClosing sends it through handleClose,
        // where panels can refuse.
        dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        
        Container dlgpane=dialog.getContentPane();
        rootPane=dialog.getRootPane();
        wnd=dialog;

        ActionMap paneActionMap = rootPane.getActionMap();
        // WHEN_IN_FOCUSED_WINDOW makes the shortcuts work whichever child has focus.
        InputMap paneInputMap = rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );

        wnd.addWindowListener(this);
        dlgpane.setLayout(new BorderLayout());

        int toolbarButtons=0;
        boolean moveButtonsNeeded=false;
        if(currentPanel!=null)
        {
            currentPanel.setController(this);
            // default Buttons Holen
            toolbarButtons=currentPanel.getDefaultButtons();
            // A panel reporting move positions needs the step buttons added to the button panel
            // below.
            moveButtonsNeeded=currentPanel.getMoveButtonPositions()!=null;
            dlgpane.add(BorderLayout.CENTER, currentPanel);
        }
        else
        {
            tab=new VetoableChangeTabbedPane();
            FontMetrics fontMetrics=tab.getFontMetrics(tab.getFont());
            // The tab strip width is estimated as 6 pixels plus each title width plus 17. For
            // example, titles of 50 and 70 pixels give 6 + 67 + 87 = 160. This value replaces the
            // preferred width; the height is kept.
            int width=6;
            for(int i=0 ; i<requested.length ; i++)
            {
                DialogBase hdDlg=getDialog(requested[i]);
                if(hdDlg==null)
                {
                    HelpDeskClient.debugOut(this, requested[i]+"", true);
                    // Unknown keys are skipped after debug output, so there can be fewer tabs than
                    // keys.
                    continue;
                }
                hdDlg.setController(this);
                // default Buttons Holen & addieren
                toolbarButtons=hdDlg.getDefaultButtons() | toolbarButtons;
                if(!moveButtonsNeeded)
                {
                    moveButtonsNeeded=hdDlg.getMoveButtonPositions()!=null;
                }
                String name=hdDlg.getReadableName();
                width+=fontMetrics.stringWidth(name)+17;

                tab.addTab(name, hdDlg.getIcon(), hdDlg);
            }
            tab.setBorder( UtilFunctions.DIALOG_SIDE_BORDER );
            dlgpane.add(BorderLayout.CENTER, tab);
            // Lets tab switches be vetoed through vetoableChange.
            tab.addVetoableChangeListener(this);
            Dimension dim=tab.getPreferredSize();
            dim.width=width;
            tab.setPreferredSize(dim);
        }

        toolbar=new JToolBar();
        // The toolbar's buttons report to this object's actionPerformed.
        MajorTabPanelConstructor.configToolBar(toolbarButtons, toolbar, this, null);
        toolPanel = new ContextToolbarPanel( toolbar );
        // The toolbar panel is added only when at least one button bit is set.
        if(toolbarButtons>0)
        {
            dlgpane.add(BorderLayout.NORTH, toolPanel);
        }

        // erzeuge die Button-Leiste mit Abbrechen, Hilfe, OK
        int btns=100;
        // The button panel uses 100 unless the mask has both the 0x40 and 0x2000 bits; only then
        // are the panels' own bits passed on.
        if(((toolbarButtons & 0x40)>0)&&((toolbarButtons & 0x2000)>0))
        {
            btns=toolbarButtons;
        }
        if(moveButtonsNeeded)
        {
            // Adding 3 adds the step buttons, e.g. 100 becomes 103.
            btns+=3;
        }
        buttpane = new ControllerButtonPanel( btns, this );
        buttpane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        dlgpane.add(BorderLayout.SOUTH, buttpane);

        // KeyboardAction für die FunctionKeys zu registrieren
        paneActionMap.put("hilfe", new AbstractAction(){
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // F1 always goes to whichever panel is current at the moment of the key press.
                currentPanel.help();
            }
        });
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "hilfe");

        // Each shortcut is bound only if some panel asked for that toolbar bit, and it acts only
        // if the current panel allows that action right now.
        if((toolbarButtons & 1)!=0)
        {
            paneActionMap.put( "new", new AbstractAction()
            {
                /**
                 * serialVersionUID - für Serialisierung
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( ( currentPanel.getPossibleActions() & 1 ) > 0 )
                    {
                        currentPanel.neu();
                    }
                }
            } );
            // The menu shortcut mask is the platform's command modifier, so this is Ctrl+N or its
            // equivalent.
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "new");
        }

        if((toolbarButtons & 2)!=0)
        {
            paneActionMap.put( "save", new AbstractAction()
            {
                /**
                 * serialVersionUID - für Serialisierung
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( ( currentPanel.getPossibleActions() & 2 ) > 0 )
                    {
                        currentPanel.save();
                    }
                }
            } );
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "save");
        }

        if((toolbarButtons & 8)!=0)
        {
            paneActionMap.put( "print", new AbstractAction()
            {
                /**
                 * serialVersionUID - für Serialisierung
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( ( currentPanel.getPossibleActions() & 8 ) > 0 )
                    {
                        currentPanel.print();
                    }
                }
            } );
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "print");
        }

        if((toolbarButtons & 0x10)!=0)
        {
            paneActionMap.put( "expand", new AbstractAction()
            {
                /**
                 * serialVersionUID - für Serialisierung
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( ( currentPanel.getPossibleActions() & 0x10 ) > 0 )
                    {
                        currentPanel.expand();
                    }
                }
            } );
            // Ctrl+1 expands and Ctrl+2 collapses, with the platform's menu modifier.
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "expand");
        }

        if((toolbarButtons & 0x20)!=0)
        {
            paneActionMap.put( "collapse", new AbstractAction()
            {
                /**
                 * serialVersionUID - für Serialisierung
                 */
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( ( currentPanel.getPossibleActions() & 0x20 ) > 0 )
                    {
                        currentPanel.collapse();
                    }
                }
            } );
            paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "collapse");
        }

        // Bei Registerkarten muss hier normalerweise die Substition stattfinden
        if(tab!=null)
        {
            // Denn dann wird erst die erste Registerkarte aktiviert ...
            currentPanel= (HelpDeskDialog)tab.getComponentAt(0);
        }

        // The size is stored per single key, or under "OPT" for any tab set. The key list here
        // already includes the plugin extensions.
        dlgKey = (requested.length==1) ? requested[0] : "OPT";

        // Pack first so there is a preferred size; when no stored size is applied, calcDialogSize
        // computes one.
        wnd.pack();

        // assure always valid sizes
        if( !WindowSizePersist.getLastDialogsSize( parent, wnd, dlgKey ) )
        {
            SizesAndPositionFunctions.calcDialogSize( wnd );
        }

        SizesAndPositionFunctions.setRelativeLocation( frm, wnd );
        // Binds Escape on rootPane, the registration component, to escape().
        RegisterKeyFunctions.registerEscape( this );
        PopupFocusBehaviourFix.setFocusBehaviour( wnd );
    }

    public void setVisible()
    {
        // The dialog is modal, so this blocks until the window is disposed.
        wnd.setVisible( true );
    }

    /**
     * Returns the keys unchanged when dialogType is null. Otherwise it appends the ID of each
     * extension whose dialog type matches, growing the array by one each time; for example,
     * {"257"} with two matches gives three keys in the plugin manager's order.
     */
    private String[] checkForTabExtensions( String dialogType, String[] requested )
    {
        if(dialogType == null)
        {
            return requested;
        }
        PluginManager pluginManager = instance.getPluginManager();
        List<OptionsDialogTabExtension> extensionsByPoint = pluginManager.getExtensionsByPoint( OptionsDialogTabExtension.class );
        if(extensionsByPoint != null)
        {
            for (OptionsDialogTabExtension tabExtension : extensionsByPoint)
            {
                if(dialogType.equals( tabExtension.getDialogType() ))
                {
                    String[] newRequested = new String[requested.length+1];
                    System.arraycopy( requested, 0, newRequested, 0, requested.length );
                    newRequested[newRequested.length-1] = tabExtension.getExtensionID();
                    requested = newRequested;
                }
            }
        }
        return requested;
    }

    @Override
    public JComponent getRegistrationComponent()
    {
        return rootPane;
    }

    @Override
    public void escape()
    {
        handleClose( true );
    }

    public ToolBarPanel getToolBar()
    {
        return toolPanel;
    }

    /**
     * Reagiert auf ActionEvents mit Buttons des ButtonPanels oder/und
     * mit JToolbar
     * @param evt ActionEvent der behandelt werden soll
     */
    @Override
    public void actionPerformed( ActionEvent evt )
    {
        String actionCommand=evt.getActionCommand();
        // Commands starting with "BUTTON_" come from the button panel; all others come from the
        // toolbar and are mapped by getCommandTyp.
        if(actionCommand.startsWith( "BUTTON_" ))
        {
            if( actionCommand.startsWith( "BUTTON_MOVE" ))
            {
                // Step commands run on a new thread, so the event thread returns at once while the
                // panel handles the step.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        currentPanel.handleMoveCommands(actionCommand);
                    }
                }).start();
            }
            else if("BUTTON_HELP".equals( actionCommand ))
            {
                currentPanel.help();
            }
            else if("BUTTON_CANCEL".equals( actionCommand ))
            {
                // Cancel passes true so the panels may ask about unsaved state. Any other button,
                // such as OK, passes false.
                handleClose( true );
            }
            else
            {
                handleClose( false );
            }
        }
        else
        {
            int command=MajorTabPanelConstructor.getCommandTyp(actionCommand);
            currentPanel.buttonAction( command, actionCommand, 0 );
        }
    }

    /**
     * Reconnect: hebt die Sperre des Dialogs auf bzw. schließt den Dialog
     */
    public void handleReConnect()
    {
        // If a PartialLockPane is showing, it is hidden and the saved glass pane is restored. A
        // single-panel dialog then lets its panel handle the reconnect and stays open. A tabbed
        // dialog, or one without a lock pane, is closed without asking the panels or saving its
        // size.
        Component currentPane=rootPane.getGlassPane();
        if(currentPane instanceof PartialLockPane)
        {
            currentPane.setVisible( false );
            rootPane.setGlassPane(previousGlassPane );
            if(this.tab==null)
            {
                this.currentPanel.handleReConnect();
                return;
            }
        }
        instance.optionDialogClose();
        wnd.removeWindowListener(this);
        wnd.setVisible(false);
        wnd.dispose();
    }

    /**
     * Behandelt das Sperren eines Dialogs
     */
    public void lockDialog()
    {
        try
        {
            Component oldPane=rootPane.getGlassPane();
            // A glass pane that is already a LockingGlassPane is left in place, so the saved
            // previous pane is not overwritten by it.
            if(!(oldPane instanceof LockingGlassPane))
            {
                previousGlassPane=oldPane;
                previousGlassPane.setVisible( true );
                // The second argument tells the handler whether the dialog shows a single panel
                // (no tabs).
                PartialLockHandler.setPartialLockPane( rootPane, tab==null );
            }
        }
        catch( Throwable ex )
        {
            // Any failure while locking is only printed and not passed to the caller.
            ex.printStackTrace();
        }
    }


    /**
     * Behandelt OK, Abbruch, rotes Fenster schliessen Kreuz
     * @param cancleMsg boolean Abbruch, Nachfrage beim letzten Status
     */
    private void handleClose( boolean cancleMsg )
    {
        // A single panel can refuse to close. With tabs, each tab is asked in order, and the first
        // refusal stops the loop and keeps the dialog open, even though earlier tabs have already
        // been asked.
        if(tab==null)
        {
            if(!currentPanel.handleDialogClose(cancleMsg, false))
            {
                return;
            }
        }
        else
        {
            for( int i = 0 ; i < tab.getComponentCount() ; i++ )
            {
                HelpDeskDialog hdDlg = (HelpDeskDialog) tab.getComponent( i );
                if( !hdDlg.handleDialogClose( cancleMsg,false ) )
                {
                    return;
                }
            }
        }

        // The size is saved as "width;height" under "SIZE" plus dlgKey, e.g. "SIZE257" =
        // "640;480".
        Dimension dim=wnd.getSize();
        instance.setUserOption( "SIZE" + dlgKey, String.valueOf( dim.width ) + ';'
                                                   + String.valueOf( dim.height ) );

        // optionDialogClose runs through LockPane's pool. The window is hidden and disposed only
        // in onSuccess; after a failure the trace is printed and the window stays open.
        LockPane.callInPool(wnd, new AsyncWorker<Void, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                instance.optionDialogClose();
                return null;
            }

            @Override
            public void onFailure( Throwable ex )
            {
                ex.printStackTrace();
            }

            @Override
            public void onSuccess( Void result )
            {
                // The listener is removed first, so disposing does not trigger any further window
                // callbacks here.
                wnd.removeWindowListener(Optionen.this);
                wnd.setVisible(false);
                wnd.dispose();
            }
        }).setAtomic( true );
    }

    // Registerkarten Umschalten
    @Override
    public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
    {
        // With a new panel, the old one must accept the change through handleDialogChange, gets
        // dialogAction 1, and the new panel becomes current. With no new value, the current panel
        // gets dialogAction 0 and then refreshes the step buttons.
        boolean changes=true;
        HelpDeskDialog curdlg=(HelpDeskDialog)evt.getOldValue();
        HelpDeskDialog newdlg=(HelpDeskDialog)evt.getNewValue();
        if(newdlg!=null)
        {
            if(curdlg!=null)
            {
                changes=curdlg.handleDialogChange(false);
                if(!changes)
                {
                    // Throwing the veto makes the tabbed pane keep the old tab selected.
                    throw new PropertyVetoException("Nein", evt);
                }
                curdlg.dialogAction( 1, null );
            }
            currentPanel=newdlg;
        }
        else
        {
            FinalOperation after=new FinalOperation()
            {
                @Override
                public void everythingDone()
                {
                    setMoveButtonState( currentPanel.getMoveButtonPositions() );
                }
            };
            currentPanel.dialogAction( 0, after );
        }
    }

    /**
     * Setzt die Buttons nach (Weiter, Zurück, Fertig)
     * @param positions aktuelle Position und Anzahl der Schritte
     */
    public void setMoveButtonState(int[] positions)
    {
        // positions[0] is the current step and positions[1] the step count. The value 384 is set
        // when the step is not the first, and 1536 is added when it is not the last. So {0,3}
        // gives 1536, {1,3} gives 1920, {2,3} gives 384, and null gives 0.
        int options=0;
        if(positions!=null)
        {
            if(positions[0]>0)
            {
                options=384;
            }
            if(positions[0]<positions[1]-1)
            {
                options+=1536;
            }
        }
        buttpane.setMoveOptions( options, positions );
    }

    @Override
    public void windowClosing( WindowEvent e )
    {
        // The window cross is handled like Cancel.
        handleClose( true );
    }

    @Override
    public void windowActivated( WindowEvent e )
    {
    }

    @Override
    public void windowClosed( WindowEvent e )
    {
    }

    @Override
    public void windowDeactivated( WindowEvent e )
    {
    }

    @Override
    public void windowDeiconified( WindowEvent e )
    {
    }

    @Override
    public void windowIconified( WindowEvent e )
    {
    }

    @Override
    public void windowOpened( WindowEvent e )
    {
        // The extra object passed to the constructor is selected in the current panel once the
        // window opens.
        if( additionalObject != null )
        {
            currentPanel.selectValue( additionalObject );
        }
        // erst wenn alle Aktionen abgeschlossen sind den Focus ändern
        FinalOperation after=null;
        after=new FinalOperation()
        {
            @Override
            public void everythingDone()
            {
                ComponentFocusator.doFocusation( currentPanel );
            }
        };
        // Focus moves only in the callback, after the panel's startup action has completed.
        currentPanel.dialogAction( 0, after );
    }

    /**
     * Setzt den Status der Buttons
     * @param enabled int Status
     */
    public void setButtonState(int enabled)
    {
        // Forwards the enabled bits to the toolbar; the first argument is always 0 here.
        MajorTabPanelConstructor.setButtonState( 0, enabled, toolbar);
    }

    /**
     * Übergibt das Optionenpanel
     * @return ControllerButtonPanel Optionenpanel
     */
    public ControllerButtonPanel getButtonPanel()
    {
        return buttpane;
    }

    /**
     * Übergibt das aktuelle Untermenü der Optionen
     * @return DialogBase
     */
    public DialogBase getCurrentPanel() {
        return currentPanel;
    }

    /**
     * Fixed keys map to built-in panels, and "262" and "263" share DefinitionItil with the key
     * passed in. WRAPPER gives an AddonWrapper around additionalObject. Any other key is looked up
     * as a plugin extension and instantiated by injection. The result is null when there is no
     * single extension, when the instance is not a DialogBase, or when injection fails.
     */
    private DialogBase getDialog(String key)
    {
        if("257".equals(key))
        {
            return new DefinitionModifikationen(instance, "257");
        }
        if("155".equals(key))
        {
            return new DefinitionQuickticket(instance, "155");
        }
        if("156".equals(key))
        {
            return new QuickTicketUse(instance, "156");
        }
        if("201.5".equals(key))
        {
            return new Benutzerdaten2(instance);
        }
        if("151".equals(key))
        {
            return new Benutzergruppen(instance, "151");
        }
        if("150".equals(key))
        {
            return new DefinitionTextbausteine(instance, "150");
        }
        if("152".equals(key))
        {
            return new MultiUserDatenAenderung(instance, "152");
        }
        if("258".equals(key))
        {
            return new DefinitionVerkaeufer(instance, "258");
        }
        if("259".equals(key))
        {
            return new DefinitionSLA(instance, "259");
        }
        if("260".equals(key))
        {
            return new DefinitionLizenzen(instance, "260");
        }
        if("261".equals(key))
        {
            return new DefinitionGeraetetypen(instance, "261");
        }
        if("262".equals(key) || "263".equals(key))
        {
            return new DefinitionItil(instance, key);
        }
        if( WRAPPER.equals( key ) )
        {
            return new AddonWrapper( instance, additionalObject, this );
        }
        PluginManager pluginManager = instance.getPluginManager();
        List<OptionsDialogTabExtension> tabExt = pluginManager.getExtensionsByPoint( OptionsDialogTabExtension.class, key );
        // Zero or several extensions for the key fall through to null.
        if(tabExt != null && tabExt.size() == 1)
        {
            OptionsDialogTabExtension optionsDialogTabExtension = tabExt.get( 0 );
            String dialogTabClass = optionsDialogTabExtension.getDialogTabClass();
            InjectingFactory injectingFactory = pluginManager.createInjectingFactory();
            try
            {
                Object injectedInstance = injectingFactory.createAndInjectInstance( dialogTabClass );
                if(!( injectedInstance instanceof DialogBase ))
                {
                    return null;
                }
                return (DialogBase)injectedInstance;
            }
            catch( InjectException e )
            {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Gibt das Optionenfenster zurück
     * @return Window
     */
    public Window getWindow()
    {
        return wnd;
    }

    public JDialog getDialog(){
        // The constructor always stores a JDialog in wnd, so this cast holds.
        return (JDialog)wnd;
    }
    
    public static void getAddonWrapper( HelpDeskClient parent, Frame frm, Object addon )
    {
        // A null dialogType skips plugin extensions, and a null title is replaced by the addon
        // panel's name.
        new Optionen( null, null, parent, frm, new String[] { WRAPPER }, addon ).setVisible();
    }
}
