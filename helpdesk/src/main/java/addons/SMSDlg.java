package addons;

import com.inet.helpdesk.components.Optionen;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Add-on that lists SMS data for a computer picked from the "vComputer" query. As a button or menu
 * item it opens the panel in a wrapper window; as type 4 it embeds the panel directly.
 */
public class SMSDlg extends JPanel implements ActionListener, ItemListener, Addon
{
    private static final long   serialVersionUID = 1L;
    private HelpDeskDialog      parentDlg;
    private HelpDeskClient      instance;
    private JComboBox           computers;
    private SMS                 innerDialog;
    private String              titel;
    private Vector<String>      computerNames;

    /**
     * Constructor
     */
    public SMSDlg()
    {
        setLayout( new BorderLayout() );
        setBorder( UtilFunctions.DIALOG_SIDE_BORDER );
    }

    /**
     *  Übergibt die Daten für arbeiten innerhalb des Helpdesks.
     *
     *  @param  instanceVar         Die Helpdesk-Instanz
     *  @param  dlg                 Der übergeordnete Dialog, kann null sein
     *  @param  additinalSettings   Zusätzliche Einstellungen
     */
    public void init( HelpDeskClient instanceVar, HelpDeskDialog dlg, String additinalSettings )
    {
        this.instance = instanceVar;
        this.parentDlg = dlg;
    }

    /**
     *  Liefert den Namen der Komponente um diese auswählen zu können
     *  <B>Achtung:</B> wird nur bei Registerkarten verwendet!
     *
     *  @return Der Name der Komponente
     */
    public String getTitle()
    {
        return titel;
    }

    /**
     *  Wird aufgerufen, wenn sich die Daten im Helpdesk geändert haben.
     *
     */
    public void dataChanged( int how )
    {
        // needed by interface but not in this implementation
    }

    /**
     *  Prüft, ob für diesen Dialog eine Onlinehilfe existiert und
     *  gibt ggf. den Namen der Hilfedatei, die im Projekt-Ordner stehen
     *  muss, weiter.
     *
     *  @return Bei Erfolg muss der Dateiname zurückgeliefert werden, ohne Endung!</BR>
     *          Falls keine Dateiname zur Verfügung steht, null zurückliefern.
     */
    public String getHelpFile()
    {
        return "microsoftsms";
    }

    /**
     *  Testet ob die übergebene Konfiguration gültig ist
     *
     */
    public void checkConfiguration( HelpDeskDialog dlg ) throws IllegalArgumentException
    {
        // alles ok!
    }

    /**
     *  Liefert die im Typ gewünschte Komponente
     *
     *  @param typ  Die Implementierungsart
     *          <UL>
     *              <LI>1: Menuitem für ein Menu
     *              <LI>2, 3: JButton
     *              <LI>4: Das Addon ist eine fertige JComponent und wird entsprechend im Array an der Registerkarte platziert
     *          </UL>
     *  @param  icon    Icon (muss nicht verwendet werden)
     *  @param  text    Der Text zu dem Icon
     *
     *  @return Die entsprechende Komponente
     */
    public JComponent getComponent( int typ, ImageIcon icon, String text )
    {
        // Remembered because getTitle returns it.
        titel = text;
        JComponent c = null;
        // A button shows only the icon when the text is empty, and always shows the text when
        // there is no icon. Types other than 1 to 4 return null.
        if( typ == 3 || typ == 2 )
        {
            JButton but = new JButton();
            if( icon != null )
            {
                but.setIcon( icon );
                if( text.length() > 0 )
                {
                    but.setText( text );
                }
            }
            else
            {
                but.setText( text );
            }
            but.addActionListener( this );
            c = but;
        }
        else if( typ == 1 )
        {
            JMenuItem menItem = new JMenuItem( text, icon );
            menItem.addActionListener( this );
            c = menItem;
        }
        else if( typ == 4 )
        {
            initPanel();
            c = this;
        }
        return c;
    }

    private void initPanel()
    {
        // Reset on every build. It stays empty when SMS is off, there is no connection, or the
        // query fails; SMS then shows its "noSMS" message.
        computerNames = new Vector<String>();
        ResultSet rs = null;
        if( "true".equals( instance.getInstanceProperty( "SMS",
                                                         "false" ) ) )
        {
            if( instance.getCommandHandler()
                        .getDBConnection( "SMS" ) != null )
            {
                CommandHandler.StatementWrapper st = null;
                try
                {
                    st = instance.getCommandHandler()
                                 .getStatement( "SMS",
                                                false );
                    rs = st.executeQueryCommand( "vComputer" );
                    while( rs.next() )
                    {
                        // The first column of each row is taken as the computer name.
                        computerNames.addElement( rs.getString( 1 ) );
                    }
                }
                catch( Exception ex )
                {
                    HelpDeskClient.stacktraceOut( ex,
                                                  "Daten laden",
                                                  instance );
                }
                finally
                {
                    // The result set and the statement are closed when they exist; close failures
                    // are ignored.
                    if( rs != null )
                    {
                        try
                        {
                            rs.close();
                        }
                        catch( Throwable t )
                        {
                        }
                    }
                    if( st != null )
                    {
                        try
                        {
                            st.close();
                        }
                        catch( Throwable t )
                        {
                        }
                    }
                }
            }
        }
        computers = new JComboBox( new DefaultComboBoxModel( computerNames ) );
        innerDialog = new SMS( computers );
        // A null parent dialog is fine here: with a combo box, SMS never reads the dialog field.
        innerDialog.init( instance,
                          null,
                          null );
        add( BorderLayout.CENTER,
             innerDialog );
    }

    public void addNotify()
    {
        super.addNotify();
        // Deferred to the event thread. The listener is added and the first computer is loaded
        // only when names exist.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {

                if( computerNames.size() > 0 )
                {
                    computers.addItemListener( SMSDlg.this );
                    innerDialog.execute( computerNames.elementAt( 0 ) );
                }
            }
        } );
    }

    /**
     * Invoked when the user clicks the button or the menu item
     *
     * @param event GUI event
     */
    public void actionPerformed( ActionEvent event )
    {
        try
        {
            // Without a parent dialog the main frame is the owner.
            Frame frm = parentDlg == null ? instance.getFrame() : SizesAndPositionFunctions.getFrame( parentDlg );
            // A fresh panel and computer query for every click.
            initPanel();
            Optionen.getAddonWrapper( instance, frm, this );

            // After getAddonWrapper returns, the listener and inner panel are dropped so the next
            // click rebuilds from scratch.
            computers.removeItemListener( this );
            computers = null;
            remove( innerDialog );
            innerDialog = null;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public Object getFieldValue( String[] identifier )
    {
        return null;
    }

    /**
     * Invoked when the user selected another item in the combo box
     *
     * @param evt GUI event
     */
    public void itemStateChanged( ItemEvent evt )
    {
        // Only SELECTED is handled, so a change loads once.
        if( evt.getStateChange() == ItemEvent.SELECTED )
        {
            innerDialog.execute( evt.getItem()
                                    .toString() );
        }
    }

}
