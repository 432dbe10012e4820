package com.inet.helpdesk.plugins.addtocc.client;

import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.core.control.DialogOpener;
import com.inet.helpdesk.core.model.Customer;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.model.UserGroup;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.addtocc.client.i18n.Msg;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.plugins.addtocc.shared.UserDisplayStringFactory;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.lib.json.JsonException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * <pre>
 * Dies ist der Controller, der die Bearbeitung des Ersatzfeldes steuert. Er kümmert sich um die Verwaltung
 * der Personen und das AddToCC-Flag und sorgt dafür, dass korrekte Werte gespeichert werden.
 * </pre>
 */
public class AddToCCReplacementPanelController implements DbFieldReplacementPanelController, ActionListener
{

    private JPanel contentPanel;

    private JCheckBox addToCC;

    private JTextField recipients;

    private JButton openAddressBook;

    private AddRecipientFieldValueModel initial;

    /**
     * Ein JSON unfähiges Objekt, das früher hier drin gespeichert war - wir speichern dieses dann
     * und speichern es auch, falls wir nicht im modifizierten Modus sind.
     */
    private Object nonJsonValue;

    /**
     * Das flag wird gesetzt, wenn ein nicht-JSON-kompatibles Nicht-null Objekt initial übergeben wurde.
     */
    private boolean hadNonJsonValue;

    /**
     * Carries only a user id so the current selection can be passed to the multi-user dialog. The
     * name and mail getters return null.
     */
    private static class DummyUser implements User
    {

        private int id;

        public DummyUser( int id )
        {
            this.id = id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getUsrId()
        {
            return this.id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUsername()
        {
            return null;
        }

        public UserGroup getUsergroup()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getSurname()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFirstname()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getEmail()
        {
            return null;
        }

        public Customer getCustomer()
        {
            return null;
        }

        /**
         * @return dummy value
         */
        public String getLanguageKey()
        {
            return "de";
        }
    }

    private ActionListener addressAction = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The dialog offers only users whose email address is not empty.
            final UserListFilterCondition userListFilter = new UserListFilterCondition(
                UserListFilterCondition.FilterConditionField.EmailAddress,
                UserListFilterCondition.FilterConditionOperator.isNotEqual, "" );

            List<User> preChosen = new ArrayList<>();
            // Ids that the last lookup could not resolve are not preselected. Confirming the
            // dialog therefore drops them from userIds.
            for( int u : userIds )
            {
                if( !deletedUsers.contains( u ) )
                {
                    preChosen.add( new DummyUser( u ) );
                }
            }
            List<User> users = dialogOpener.openMultiUserDialog( contentPanel, preChosen, userListFilter );
            // Null means the dialog was cancelled, so the selection stays and no listener is
            // notified.
            if( users == null )
            {
                return; // cancelled / closed
            }

            // The dialog result replaces the whole selection rather than adding to it.
            userIds = new int[users.size()];
            int i = 0;
            for( User u : users )
            {
                userIds[i++] = u.getUsrId();
            }

            // This goes through the same JSON path as a stored value, so the display text is
            // rebuilt. It also clears the non-JSON state, so getValue returns JSON from now on.
            updateTextForObject( RPCUtils.toJson( getCurrentModel() ) );

            listener.valueChanged();
        }
    };

    private int userIds[];

    private HelpdeskDataProvider dataProvider;

    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( listener != null )
        {
            listener.valueChanged();
        }
    }

    private ValueChangeListener listener;

    protected ArrayList<Integer> deletedUsers = new ArrayList<Integer>();

    private int lookupGeneration;

    private DialogOpener dialogOpener;

    /**
     * Konstruktor
     * 
     * @param provider der HD Provider
     * @param dialogOpener der DialogOpener
     * @param msg message catalog to read resource keys
     */
    @Inject
    public AddToCCReplacementPanelController( HelpdeskProvider provider, DialogOpener dialogOpener, Msg msg )
    {
        this.dialogOpener = dialogOpener;

        //save the data provider to fetch often needed user data if the button is pressed
        dataProvider = provider.getDataProvider();

        //set up the button 
        openAddressBook = new JButton( provider.getConfigurationProvider().getImage( "book_16.gif" ) );
        openAddressBook.addActionListener( addressAction );
        contentPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        contentPanel.setLayout( layout );
        // The text field in column 0 takes all extra width. The button and checkbox to its right
        // keep their preferred size.
        GridBagConstraints c = new GridBagConstraints(
            0,
            0,
            1,
            1,
            1,
            0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets( 0, 0, 0, 0 ),
            0,
            0 );
        recipients = new JTextField();
        recipients.setEditable( false );
        addToCC = new JCheckBox( msg.getMsg( "addtocc.addtocc" ) );
        // Selected by default to match the empty model with the flag on, which setDefault and
        // setInitialValue use as the baseline. An untouched field is then not reported as changed.
        addToCC.setSelected( true );
        addToCC.addActionListener( this );

        contentPanel.add( recipients, c );
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridx++;
        contentPanel.add( openAddressBook, c );
        c.gridx++;
        c.insets = new Insets( 0, 3, 0, 0 );
        contentPanel.add( addToCC, c );
        // Starts as an empty array so that the address action can iterate before any value is set.
        userIds = new int[0];
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReplacementFor( String[] dbCol )
    {
        // Only column arrays with at least two entries and "BunFeld4" as the second entry match.
        // Null and shorter arrays do not.
        return (dbCol != null && dbCol.length > 1 && "BunFeld4".equals( dbCol[1] ));
    }

    /**
     * @return See
     *         {@link DbFieldReplacementPanelController#getContentPanel()}
     * 
     */
    public JPanel getContentPanel()
    {
        return contentPanel;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled( boolean b )
    {
        recipients.setEnabled( b );
        contentPanel.setEnabled( b );
        addToCC.setEnabled( b );
        openAddressBook.setEnabled( b );
    }

    /**
     * {@inheritDoc}
     */
    public void setEditable( boolean bool )
    {
        // Unlike setEnabled, this leaves the text field's enabled state untouched.
        addToCC.setEnabled( bool );
        openAddressBook.setEnabled( bool );
    }

    /**
     * 
     * @return true, wenn der Wert des Objekts vom Wert des initial-Objekts abweicht
     * 
     * @see com.inet.helpdesk.core.control.DbFieldReplacementPanelController#isValueChanged()
     */
    public boolean isValueChanged()
    {
        AddRecipientFieldValueModel model = getCurrentModel();
        // The result depends on AddRecipientFieldValueModel.equals, applied to a freshly built
        // model.
        return (!model.equals( initial ));
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        AddRecipientFieldValueModel model = getCurrentModel();
        // A legacy non-JSON value is handed back unchanged as long as the field has not been
        // changed, so opening and saving keeps the old text. After any change, JSON replaces it.
        if( hadNonJsonValue && !isValueChanged() )
        {
            return nonJsonValue;
        }
        else
        {
            return RPCUtils.toJson( model );
        }
    }

    /**
     * @return Represents all control elements in a usable model object
     */
    private AddRecipientFieldValueModel getCurrentModel()
    {
        // A missing id array is treated as no recipients.
        if( userIds == null )
        {
            userIds = new int[0];
        }
        boolean isAdd = addToCC.isSelected();
        AddRecipientFieldValueModel model = new AddRecipientFieldValueModel( userIds, isAdd );
        return model;
    }

    /**
     * Wird aufgerufen, wenn sich die anzuzeigenden Daten ändern.
     * 
     * @param obj an AddRecipientFieldValueModel object encoded as JSON string
     */
    public void updateTextForObject( Object obj )
    {
        // Null or empty input resets to no recipients with the flag on. The non-JSON state and the
        // baseline are left as they are.
        final int generation = ++lookupGeneration;
        if( obj == null || obj.toString().length() == 0 )
        {
            userIds = new int[0];
            recipients.setText( "" );
            addToCC.setSelected( true );
            return;
        }
        // parse new model to append data to existing model
        try
        {
            final AddRecipientFieldValueModel model = (AddRecipientFieldValueModel)RPCUtils.fromJson(
                obj.toString(),
                AddRecipientFieldValueModel.class );
            // A value that parses as JSON ends legacy mode and re-enables both controls, even
            // after setEditable(false).
            hadNonJsonValue = false;
            nonJsonValue = null;
            addToCC.setEnabled( true );
            openAddressBook.setEnabled( true );
            addToCC.setSelected( model.isAddToCC() );
            userIds = model.getUserIds();
            deletedUsers = new ArrayList<Integer>();
            // resolve the user names in a background thread
            new Thread( new Runnable()
            {

                @Override
                public void run()
                {
                    // This runs on its own thread because each id needs a provider call. The text
                    // field itself is only written back on the event thread through invokeLater.
                    StringBuilder sb = new StringBuilder();
                    int[] userIds = model.getUserIds();
                    // This is rebuilt for every parsed value. For ids 3 and 7 where only 3
                    // resolves, the text shows user 3 and this list holds 7.
                    final ArrayList<Integer> missing = new ArrayList<Integer>();
                    for( int id : userIds )
                    {
                        // check if id is a valid user
                        User user = dataProvider.getUser( id );
                        if( user != null )
                        {
                            sb.append( UserDisplayStringFactory.getDisplayName(
                                user.getUsername(),
                                user.getFirstname(),
                                user.getSurname(),
                                user.getEmail() ) );
                            // Names are joined by ";" and the trailing separator is cut below, so
                            // two users give "A;B".
                            sb.append( ";" );
                        }
                        else
                        {
                            missing.add( id );
                        }
                    }

                    if( sb.length() > 0 )
                    {
                        sb.setLength( sb.length() - 1 );
                    }
                    // The parsed ids are already the current selection; the lookup result is
                    // applied on the event thread only if no newer value was loaded meanwhile.
                    // Ids without a user are kept in the selection and are also listed in
                    // deletedUsers.
                    SwingUtilities.invokeLater( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if( generation != lookupGeneration )
                            {
                                return;
                            }
                            deletedUsers = missing;
                            recipients.setText( sb.toString() );
                        }
                    } );
                }
            } ).start();
        }
        catch( Exception exc )
        {
            /*
             * if other data object don't fit to the JSON the old implementation of the
             * field was used. Here we just clear the field and note that we had a non-JSON
             * value before if we still have the original value
             */

            recipients.setText( "" );
            // For legacy text the field shows no recipients and the raw value is kept for
            // getValue. The baseline is reset to the default model so that isValueChanged stays
            // false until the user edits.
            addToCC.setSelected( true );
            hadNonJsonValue = true;
            nonJsonValue = obj;
            userIds = new int[0];
            initial = new AddRecipientFieldValueModel( new int[0], true );

        }

    }

    /**
     * new value is parsed and saved in field
     */
    public void setInitialValue( Object obj )
    {
        // Expects a String. Any other non-null type fails the cast.
        if( obj == null || ((String)obj).length() == 0 )
        {
            initial = new AddRecipientFieldValueModel( new int[0], true );
            return;
        }

        try
        {

            final AddRecipientFieldValueModel model = (AddRecipientFieldValueModel)RPCUtils.fromJson(
                (String)obj,
                AddRecipientFieldValueModel.class );
            // This only sets the baseline for isValueChanged; the display is updated through
            // updateTextForObject.
            initial = model;
        }
        catch( JsonException exc )
        {
            /*
             * if data object don't fit to the JSON the old implementation of the
             * field was used. Here we simply clear the field and remember that we
             * had a non-JSON value.
             */

            hadNonJsonValue = true;
            nonJsonValue = obj;
            userIds = new int[0];
            initial = new AddRecipientFieldValueModel( new int[0], true );
        }

    }

    private String labelString;

    /**
     * {@inheritDoc}
     */
    public void setLabelText( String labtext )
    {
        labelString = labtext;
    }

    /**
     * {@inheritDoc}
     */
    public void notifyDataChanges()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void setDefault()
    {
        // The baseline and the display are both reset to the empty default, so isValueChanged is
        // false afterwards.
        initial = new AddRecipientFieldValueModel( new int[0], true );
        updateTextForObject( null );
    }

    /**
     * {@inheritDoc}
     */
    public void setValueChangeListener( ValueChangeListener listener )
    {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasInvalidValue()
    {
        AddRecipientFieldValueModel model = getCurrentModel();
        int[] ids = model.getUserIds();
        // A field without recipients counts as invalid whatever the flag is.
        return (ids == null || ids.length == 0);
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName()
    {
        // BunFeld4 gehört nicht zu einer bestimmten Domänenspalte wie zum Beispiel MArt zur Mitarbeiter-Domäne gehört
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getTableName()
    {
        // BunFeld4 gehört zur inquirylist Tabelle, hat damit aber nichts zu tun, wie "contactlist" zu "mitarbeiter"
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayColumnName()
    {
        // Gibt es nicht
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayTableName()
    {
        // Gibt es nicht
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getStringValue()
    {
        Object obj = getValue();
        // A kept legacy value is returned through its toString.
        return obj != null ? obj.toString() : null;
    }

}
