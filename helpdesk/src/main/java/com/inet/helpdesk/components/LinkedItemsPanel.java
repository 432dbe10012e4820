package com.inet.helpdesk.components;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.ResourceMembershipHandler;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadLinkedTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.UpdateTicketLinks;
import com.inet.helpdesk.shared.model.Status;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * <code>LinkedItemPanel</code> extends a <code>JPanel</code> to provide a
 * button which starts the LinkBox. After the user has integrated some data the
 * panel would be refilled completely with a list of connected Orders.
 * It is also able to handle slave tickets.
 * 
 * @see JButton
 */
public class LinkedItemsPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  public static final String COMMAND_SHOW_LINK_DIALOG = "RelationTicket";

  public static final String DELETE_ALL_LINKS = "DELETE_ALL_LINKS";

  /**
   * BI_DIREKTIONAL equals LINK_TO | LINK_FROM (2 | 1).
   */
  public static final int BI_DIREKTIONAL = 3;

  public static final int LINK_TO = 2;

  public static final int LINK_FROM = 1;

  private HelpDeskClient instance;

  private AuftragsListe liste;

  private Auftragsbearbeitung parentDlg;

  private JButton linkButton;

  private JLabel labDescription;

  private boolean linkingPanel;

  private int auftrag;

  /**
   * This is the number of fixed leading components (button or label, or toggle, strut and label)
   * before the link panels. Link counts and indices are offset by it; it is 0 for the one-argument
   * constructor.
   */
  private int minComponents;

  private JToggleButton switchVisibilityModeBtn;

  private ImageIcon filterOn;

  private ImageIcon filterOff;

  /**
   * Erstellt ein leeres <code>LinkedItemsPanel</code>, das nur die Referenz
   * auf den <code>HelpDeskClient</code> hält.
   * 
   * @param instance the <code>>HelpDeskClient</code> an only reference to the
   *          HelpDeskClient
   */
  public LinkedItemsPanel( HelpDeskClient instance ) {
    // This instance has no fixed components and no parent dialog.
    this.instance = instance;
  }

  /**
   * Erstellt ein neues <code>LinkedItemsPanel</code> dessen Eigenschaften davon
   * abhängen ob es einen Button (linking Panel) oder einen Zoom Button (auf den
   * für slave tickets nötigen inquiry Modus) haben soll.
   * 
   * @param instance the <code>>HelpDeskClient</code>
   * @param parentDlg instanz des Auftragsbearbeitungsdialoges
   * @param liste the <code>AuftragsListe</code> die zu öffnenden Aufträge aktualisiert.
   * @param asLinkingPanel für ausgewählte Aufträge, diese Ansicht (mit den aufruf linking
   *          box) oder für verlinkte aufträge später das Zoomableinquisition Panel
   */
  public LinkedItemsPanel( HelpDeskClient instance, Auftragsbearbeitung parentDlg, AuftragsListe liste, boolean asLinkingPanel ) {
    super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

    this.instance = instance;
    this.parentDlg = parentDlg;
    this.liste = liste;
    linkingPanel = asLinkingPanel;

    if( asLinkingPanel ) {
      minComponents = 1;
      // only those with the privilege get the button to add new links
      if( instance.hasPrivilege( 32768 ) ) {
        linkButton = HelpDeskClient.getSimpleButton( COMMAND_SHOW_LINK_DIALOG, "...", true, COMMAND_SHOW_LINK_DIALOG, KeyEvent.VK_L, this );
        linkButton.setIcon( ResourceCache.getResourceImage( "link_16.gif" ) );
        add( linkButton );
      } else {
        labDescription = new JLabel( HelpDeskClient.getTranslation( "Relations" ) + ':' );
        labDescription.setIcon( ResourceCache.getResourceImage( "link_16.gif" ) );
        add( labDescription );
      }
    } else { // has filter toggle button and description label
      minComponents = 3;
      filterOn = ResourceCache.getResourceImage( "ticket_debunch_16.gif" );
      filterOff = ResourceCache.getResourceImage( "ticket_bunch_16.gif" );
      // The cast relies on this call returning a JToggleButton for these arguments.
      switchVisibilityModeBtn = (JToggleButton)HelpDeskClient.getToolBarImageButton( "ticket_bunch_16.gif",
                                                                                     "Zoom",
                                                                                     5,
                                                                                     this );
      switchVisibilityModeBtn.setToolTipText( "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>Filter"
                                              + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
                                              + HelpDeskClient.getTranslation( "FilterTT" )
                                              + "</p></html>" );
      add( switchVisibilityModeBtn );
      add( Box.createHorizontalStrut( 10 ) );
      labDescription = new JLabel( HelpDeskClient.getTranslation( "RelationBuendel" ) + ':' );
      add( labDescription );
    }
  }

  /**
   * Überschreibt - indem er dynamische Zeilenumbrüche berechnet - die
   * Standardmethode {@link #getPreferredSize()}, wenn die Komponenten nicht in
   * ihre Reihe passen. Die Höhe ergibt sich aus der benötigten Zeilenzahl bei
   * der aktuellen Breite; ändert sie sich, wird das Layout neu validiert.
   */
  public Dimension getPreferredSize() {
    Dimension sizeDim = getSize();
    int width = sizeDim.width;
    int neededlength = 0;
    int count = getComponentCount();
    // The panel wraps only once it holds more than three components and has been laid out, meaning
    // its height is above 10.
    if( count > 3 && sizeDim.height > 10 ) {
      for( int i = 0; i < count; i++ ) {
        neededlength += getComponent( i ).getPreferredSize().width;
      }
    }
    Dimension dim;
    if( neededlength > width ) {
      // Worked example: preferred widths summing to 450 at width 200 give 450 / 200 + 1 = 3 rows.
      // If component 3 is 20 high, the height is (20 + 2) * 3 = 66.
      int zeillen = (neededlength / width) + 1;
      dim = new Dimension( width, (getComponent( 3 ).getHeight() + 2) * zeillen );
      // The height is only re-validated when it actually changed. The validate call is deferred to
      // the event queue so it runs after the current layout pass, not inside it. This needs at
      // least two ancestors.
      if( sizeDim.height != dim.height ) {
        getParent().getParent().invalidate();
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            getParent().getParent().validate();
          }
        } );
      }
    } else {
      dim = super.getPreferredSize();
    }
    return dim;
  }

  /**
   * The minimum equals the wrapped preferred size, so the parent layout cannot squeeze away the
   * extra rows.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /**
   * Fügt einen Link für einen Auftrag zur Liste hinzu.
   * 
   * @param id number of the ticket/order
   * @param previewText a Text for the ToolTip of the button
   * @param emailAdr the email address
   * @param initialStep the initial step of the linked ticket
   */
  public JComponent addTicketLink( int id, String previewText, String emailAdr, ReaStep initialStep ) {
    // initialStep is read later in setVisible. Links added through the three-argument overload
    // keep it null.
    LinkPanel lp = addTicketLink( id, previewText, emailAdr );
    lp.initialStep = initialStep;
    return lp;
  }

  public LinkPanel addTicketLink( int id, String previewText, String emailAdr ) {
    LinkPanel lp = new LinkPanel( id, previewText, emailAdr );
    add( lp );
    return lp;
  }

  /**
   * Gibt die Anzahl der im Panel dargestellten Verlinkungen zurück.
   * 
   * @return number of the displayed links
   */
  public int getTicketLinkCount() {
    // For example, a linking panel with one button and two links holds 3 components and returns 2.
    return getComponentCount() - minComponents;
  }

  /**
   * 
   * @return die dialog instanz, in der dieses panel liegt...
   */
  public Auftragsbearbeitung getParentDlg() {
    return parentDlg;
  }

  /**
   * Gibt die E-Mail Adresse der i-ten Verlinkung zurück
   * 
   * @param index index der Verlinkung
   * @return die E-Mail Adresse der Verlinkung
   */
  public String getLinkAddress( int index ) {
    // index counts links from 0, so it is shifted past the fixed components. A component that is
    // not a LinkPanel throws a ClassCastException.
    LinkPanel lp = (LinkPanel)getComponent( index + minComponents );
    return lp.emailAddr;
  }

  public void setAuftrag( int id ) {
    auftrag = id;
  }

  /**
   * erstellt einen string aus allen wirklich eingetragenen Verlinkungen.
   * 
   * @return string der zu speichernden IDs
   */
  public String fetchAllIds() {
    StringBuffer buf = new StringBuffer();
    // Link panels are picked by type, so fixed components are skipped. Example result: "12,15,20";
    // with no links it is an empty string.
    for( int i = 1; i < getComponentCount(); i++ ) {
      Component c = getComponent( i );
      if( c instanceof LinkPanel ) {
        LinkPanel lip = (LinkPanel)c;
        if( buf.length() == 0 ) {
          buf.append( lip.aufnr );
        } else {
          buf.append( ',' ).append( lip.aufnr );
        }
      }
    }
    return buf.toString();
  }

  /**
   * Creates a link between two tickets; errors are shown without a parent window.
   *
   * @param instanz an reference to the HelpDeskClient
   * @param linkTyp the type of the link, see {@link LinkingBox}
   * @param orderID the auftrag ID, where to link to or from
   * @param toOrderID a auftrag ID to link to or from
   * @return -1 if no error, 0 if the call failed, else the error code of the server
   */
  public static int createNewLink( final HelpDeskClient instanz, final int linkTyp, int orderID, int toOrderID ) {
    return createNewLink( instanz, null, linkTyp, orderID, toOrderID );
  }

  /**
   * Method to create a new Link.
   * 
   * @param instanz an reference to the HelpDeskClient
   * @param parentDlg an optional Parent window for MessagePanes
   * @param linkTyp the type of the link, see {@link LinkingBox}
   * @param orderID the auftrag ID, where to link to or from
   * @param toOrderID a auftrag ID to link to or from
   * @return -1 if no error, 0 if the call failed, else the error code of the server
   */
  public static int createNewLink( final HelpDeskClient instanz, Component parentDlg, final int linkTyp, int orderID, int toOrderID ) {
    // Returns the server result, where -1 means success. Exceptions thrown while waiting are
    // logged and give 0.
    final AsyncWorker<Integer, Void> worker = new AsyncWorker<Integer, Void>() {

      @Override
      public Integer call() throws Exception {
        JsonRpcClient rpc = instanz.getJsonRpcClient();
        UpdateTicketLinks updater = rpc.createRPCProxy( UpdateTicketLinks.class );
        return updater.createTicketlinks( linkTyp, orderID, toOrderID );
      }

      @Override
      public void onSuccess( Integer t ) {
      }

      @Override
      public void onFailure( Throwable caught ) {
        HelpDeskClient.stacktraceOut( caught, "Links", instanz );
        // The error dialog is posted to the event queue rather than shown from the worker
        // callback.
        SwingUtilities.invokeLater( () -> JOptionPane.showMessageDialog( parentDlg,
                                                                         HelpDeskClient.getTranslation( "LinkError1" )
                                                                                        + " " + caught.getMessage(),
                                                                         HelpDeskClient.getTranslation( "Fehler" ),
                                                                         JOptionPane.ERROR_MESSAGE ) );
      }

    };

    try {
      // The call blocks behind a LockPane until the RPC worker has finished.
      return LockPane.callAndWait( instanz, worker ).intValue();
    } catch( Exception caught ) {
      HelpDeskClient.stacktraceOut( caught, "Links", instanz );
      return 0;
    }
  }

  /**
   * Behandelt den Filter-Button und den Button zum Öffnen der LinkingBox.
   */
  public void actionPerformed( ActionEvent evt ) {

    // The toggle button is created with "Zoom". Every other command, including the link button's,
    // opens the LinkingBox.
    if( "Zoom".equals( evt.getActionCommand() ) ) {
      boolean filter = switchVisibilityModeBtn.isSelected();
      switchVisibilityModeBtn.setIcon( filter ? filterOn : filterOff );
      parentDlg.filterReas( filter );
    } else {
      LinkingBox lingBox = new LinkingBox( instance, parentDlg, auftrag, evt.getSource() );
      if( lingBox.okOption() ) {
        Number value = (Number)lingBox.getValue();
        int orderID = auftrag;

        // Fehler überspringen falls falsche IDs enthalten sind
        if( !(value.intValue() < 0 || orderID < 0 || value.intValue() == orderID) ) {
          int[] status_res = instance.getBundleStatus( value.intValue() );
          int error = 0;
          ResourceMembershipHandler memHandler = instance.getDataCache().getResourceMemberships();
          UserModelWithPermission user = instance.getSessionOwner();

          // Linking is refused when status_res[5] is -1, when status_res[0] is a deleted status,
          // or when the user has neither bit of 0x180000 and zero access to resource
          // status_res[1]. Code 2 is shown as "LinkError2".
          if( status_res[5] == -1 // besitzer nicht gefunden = keine rechte zum verlinken!
              || Status.isDeletedStatus( status_res[0] )
              || (((user.getPermissions() & 0x180000) == 0) &&
                  memHandler.getAccessTypeForMembership( status_res[1],
                                                         user.getUsrId() ) == 0) ) {
            error = 2;
          } else {
            int linkTyp = lingBox.getLinkTyp();
            error = createNewLink( instance, parentDlg, linkTyp, orderID, value.intValue() );
            // -1 means success, so the links of this ticket are reloaded.
            if( error == -1 ) {
              new LoadLinkedTickets( instance, this, auftrag, null );
            }
          }

          // 4711 has its own message key. Other positive codes map to "LinkError" plus the code,
          // for example 3 gives "LinkError3". 0 and -1 show nothing here.
          if( error == 4711 ) {
            JOptionPane.showMessageDialog( parentDlg,
                                           HelpDeskClient.getTranslation( "LinkError4711" ),
                                           HelpDeskClient.getTranslation( "Fehler" ),
                                           JOptionPane.ERROR_MESSAGE );
          } else if( error > 0 ) {
            JOptionPane.showMessageDialog( parentDlg,
                                           HelpDeskClient.getTranslation( "LinkError" + error ),
                                           HelpDeskClient.getTranslation( "Fehler" ),
                                           JOptionPane.ERROR_MESSAGE );
          }
        }
      }
    }
  }

  /**
   * löscht alle Verlinkungen; Label bzw. Link-Button bleiben erhalten
   */
  public void clear() {
    // Only the button's selection and icon are reset; the parent dialog's filter is not called
    // here.
    if( switchVisibilityModeBtn != null && switchVisibilityModeBtn.isSelected() ) {
      switchVisibilityModeBtn.setSelected( false );
      switchVisibilityModeBtn.setIcon( filterOff );
    }
    // Removal runs backwards down to minComponents, so the fixed leading components stay and the
    // indices of components not yet removed do not shift.
    for( int i = getComponentCount() - 1; i >= minComponents; i-- ) {
      getComponent( i ).setVisible( false );
      remove( i );
    }
  }

  /**
   * enables or disabled the button which starts the LinkBox
   * 
   * @param b boolean to switch on or off
   */
  public void setEnabled( boolean b ) {
    // Only the link button is affected. The panel's own flag and the link panels keep their state.
    if( linkButton != null ) {
      linkButton.setEnabled( b );
    }
  }

  /**
   * @return true, wenn es ein linking panel ohne Link-Button ist
   */
  public boolean actsAsShowPane() {
    return linkingPanel && linkButton == null;
  }

  /**
   * slave- oder masterloser show order
   * 
   * @param id die ID des zu öffnenden Auftrags
   * @param slave ob der Auftrag als Slave des aktuellen Auftrags geladen wird
   */
  private void showOrder( final int id, final boolean slave ) {
    // The window key is "101_" plus the ID, for example "101_42". An already open window for that
    // key is brought forward instead of creating a second one.
    String dialogKey = "101_" + id;

    if( !instance.getMainTabPanel().showWindow( dialogKey ) ) {
      final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung( null, instance, "101" );
      Frame frm = null;
      Window windowAncestor = SwingUtilities.getWindowAncestor( this );
      if( windowAncestor != null && windowAncestor instanceof Frame ) {
        frm = (Frame)windowAncestor;
      }

      // Loading the ticket waits until openWindow has finished creating the window.
      FinalOperation after = new FinalOperation() {
        @Override
        public void everythingDone() {
          if( slave ) {
            // A slave ticket is loaded with the current ticket passed as its master.
            auftragsPanel.loadTicket( id, auftrag );
          } else {
            auftragsPanel.loadTicket( id, true );
          }
          auftragsPanel.setListDlg( liste );

        }
      };

      // The parent dialog's window is preferred; otherwise the enclosing frame is used, which may
      // be null.
      instance.getMainTabPanel().openWindow( parentDlg != null ? parentDlg.getWindowReferenz() : frm,
                                             dialogKey,
                                             "#" + id,
                                             auftragsPanel,
                                             after );
    }
  }

  /**
   * Wird das Panel (nicht als linking panel) sichtbar, werden die
   * Anfangsschritte der verlinkten Aufträge als slave inquiry steps an den
   * Auftragsbearbeitungsdialog übergeben.
   */
  public void setVisible( boolean visible ) {
    super.setVisible( visible );
    if( visible && !linkingPanel ) {
      ArrayList<StepWrapper> inqurySteps = new ArrayList<StepWrapper>();
      // parentDlg must be set in bundle mode, and each link's initial step is passed on even when
      // it is null.
      for( int i = 1; i < getComponentCount(); i++ ) {
        Component c = getComponent( i );
        if( c instanceof LinkPanel ) {
          StepWrapper step = new StepWrapper( ((LinkPanel)c).initialStep, false );
          inqurySteps.add( step );
        }
      }
      parentDlg.addSlaveInquirySteps( inqurySteps );
    }
  }

  /**
   * Convenience class to encapsulate button and contextmenu action
   */
  private class LinkPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    private JButton button;

    private JPopupMenu removeThisEntry;

    private String emailAddr;

    private ReaStep initialStep;

    private int aufnr;

    /**
     * Constructor for an create new Link Component
     * 
     * @param aufnr the auftrag ID
     * @param tooltip the text to show as tooltip
     * @param emailAddr the email address
     */
    private LinkPanel( final int aufnr, String tooltip, String emailAddr ) {
      super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

      this.emailAddr = emailAddr;
      this.aufnr = aufnr;
      button = new JButton( "#" + aufnr );
      if( tooltip != null ) {
        button.setToolTipText( tooltip );
      }
      button.addActionListener( this );

      removeThisEntry = new JPopupMenu();

      if( linkingPanel ) {
        // auftrag is copied into the action when the link panel is built, so setAuftrag must be
        // called before links are added.
        removeThisEntry.add( new JMenuItem( new DeleteLinkAction( this,
                                                                  HelpDeskClient.getTranslation( "Löschen" )
                                                                                 + ": #" + aufnr + " " + tooltip,
                                                                  auftrag,
                                                                  String.valueOf( aufnr ),
                                                                  instance ) ) );
        removeThisEntry.addSeparator();
        removeThisEntry.add( new JMenuItem( new DeleteLinkAction( null,
                                                                  HelpDeskClient.getTranslation( "AlleLoeschen" ),
                                                                  auftrag,
                                                                  DELETE_ALL_LINKS,
                                                                  instance ) ) );
      } else {
        JMenuItem entBuendeln = removeThisEntry.add( new JMenuItem( new EntBuendelAction( HelpDeskClient.getTranslation( "EntBuendeln" )
                                                                                          + ": #" + aufnr + " " + tooltip,
                                                                                          auftrag,
                                                                                          String.valueOf( aufnr ),
                                                                                          instance ) ) );
        removeThisEntry.addSeparator();
        JMenuItem entBuendelAll = new JMenuItem( new EntBuendelAction( HelpDeskClient.getTranslation( "AlleEntbuendeln" ),
                                                                       auftrag,
                                                                       null,
                                                                       instance ) );
        removeThisEntry.add( entBuendelAll );
        // Without this action access, both debundle entries stay disabled.
        if( !instance.checkAktionAccess( -13 ) ) {
          entBuendeln.setEnabled( false );
          entBuendelAll.setEnabled( false );
        }
      }

      // The popup is checked on both press and release because the popup trigger arrives on
      // different events depending on the platform. It only opens while the button is enabled.
      button.addMouseListener( new MouseAdapter() {
        @Override
        public void mouseReleased( MouseEvent e ) {
          if( e.isPopupTrigger() && button.isEnabled() ) {
            removeThisEntry.show( button, e.getX(), e.getY() );
          }
        }

        @Override
        public void mousePressed( MouseEvent e ) {
          if( e.isPopupTrigger() && button.isEnabled() ) {
            removeThisEntry.show( button, e.getX(), e.getY() );
          }
        }
      } );

      add( Box.createHorizontalStrut( 10 ) );
      add( button );

    }

    @Override
    public void setEnabled( boolean enabled ) {
      // In bundle mode the button stays clickable and only the popup entries are switched.
      if( linkingPanel ) {
        button.setEnabled( enabled );
      } else {
        for( int i = 0; i < removeThisEntry.getComponentCount(); i++ ) {
          removeThisEntry.getComponent( i ).setEnabled( enabled );
        }
      }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
      try {
        if( linkingPanel ) {
          // An order dialog that is already open is reused before a new one is opened.
          if( !instance.getMainTabPanel().tryToShowOrderDialog( aufnr ) ) {
            showOrder( aufnr, false );
          }
        } else {
          showOrder( aufnr, true );
        }
      } catch( Exception ex ) {
        HelpDeskClient.stacktraceOut( ex, "LinkedItemsPanel", instance );
      }
    }

  }

  private class EntBuendelAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private HelpDeskClient instance;

    private String slaveIdString;

    private int mainID;

    private EntBuendelAction( String display, int id, String slaveIdString, HelpDeskClient instance ) {
      super( display );
      mainID = id;
      this.slaveIdString = slaveIdString;
      this.instance = instance;
    }

    public void actionPerformed( ActionEvent e ) {
      // A null slaveIdString means debundle all, in which case the IDs of every link currently
      // shown are sent. A successful result reloads the main ticket in the parent dialog.
      LockPane.callInPool( LinkedItemsPanel.this, new AsyncWorker<Boolean, Boolean>() {
        public Boolean call() throws Exception {
          return instance.getMainTabPanel().entBuendeln( mainID,
                                                         slaveIdString != null ? slaveIdString : fetchAllIds(),
                                                         true );
        }

        @Override
        public void onFailure( Throwable ex ) {
          HelpDeskClient.stacktraceOut( ex, "LinkedItemsPanel", instance );
          SwingUtilities.invokeLater( () -> JOptionPane.showMessageDialog( LinkedItemsPanel.this,
                                                                           HelpDeskClient.getTranslation( "EntBuendeln" )
                                                                                          + ": " + ex.getMessage(),
                                                                           HelpDeskClient.getTranslation( "Fehler" ),
                                                                           JOptionPane.ERROR_MESSAGE ) );
        }

        @Override
        public void onSuccess( Boolean success ) {
          if( success ) {
            parentDlg.loadTicket( mainID, true );
          } else {
            System.out.println( "Nicht entbündeln: " + mainID + ' ' + slaveIdString );
          }
        }
      } );

    }

  }

  /**
   * Action to trigger delete a link on an single component.
   * If the component is null, then no reference for the deleting
   * component is present.
   *
   */
  public class DeleteLinkAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private LinkPanel displayComponent;

    private HelpDeskClient instance;

    private String toAufString;

    private int mainID;

    public DeleteLinkAction( LinkPanel lip, String display, int id, String toAufString, HelpDeskClient instance ) {
      super( display );
      displayComponent = lip;
      mainID = id;
      this.toAufString = toAufString;
      this.instance = instance;
    }

    public void actionPerformed( ActionEvent e ) {
      // DELETE_ALL_LINKS marks the delete-all entry; any other value is the number of a single
      // linked ticket.
      if( DELETE_ALL_LINKS.equals( toAufString ) ) {
        instance.removeAllLinks( mainID );
        clear();
      } else {
        instance.removeLink( mainID, toAufString );
        if( displayComponent != null ) {
          // AbstractAction has neither remove nor repaint, so these calls go to the enclosing
          // LinkedItemsPanel.
          remove( displayComponent );
          repaint();
        }
      }
    }

  }
}
