/*
 * Edits a ticket field stored as JSON for an AddRecipientFieldValueModel, which holds a list of
 * user ids and an add-to-CC flag, through a read-only name field, an address book button and a
 * checkbox. setInitialValue records the baseline in initial, and updateTextForObject loads the
 * value that is shown. getValue writes the current ids and checkbox state back as JSON, or returns
 * the original text unchanged if that text could not be parsed and nothing was edited. The address
 * book button opens a multi-user dialog, replaces the ids, redisplays them and notifies the
 * listener. User names are resolved on a background thread, and loadCount makes sure only the
 * newest load updates the field.
 */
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

public class AddToCCReplacementPanelController implements DbFieldReplacementPanelController, ActionListener
{

    /**
     * Minimal User that carries only an id, so the current selection can be handed to the
     * multi-user dialog; its name, email, group and customer getters return null.
     */
    private static class DummyUser implements com.inet.helpdesk.core.model.User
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
            return id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUsername()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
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

        /**
         * {@inheritDoc}
         */
        public Customer getCustomer()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public String getLanguageKey()
        {
            return "de";
        }

    }

    /**
     * One grid row holds the name field, the address book button and the checkbox, in that order.
     */
    private JPanel contentPanel;

    private JCheckBox addToCC;

    private JTextField recipients;

    private JButton openAddressBook;

    /**
     * Baseline that isValueChanged compares against; it is set by setInitialValue, by setDefault
     * and by the non-JSON branch of updateTextForObject.
     */
    private AddRecipientFieldValueModel initial;

    private ActionListener addressAction = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Builds the dialog's filter as an isNotEqual condition on the EmailAddress field.
            final UserListFilterCondition userListFilter = new UserListFilterCondition( //
                UserListFilterCondition.FilterConditionField.EmailAddress, UserListFilterCondition.FilterConditionOperator.isNotEqual, "" );
            List<User> preChosen = new ArrayList<>();
            // Ids that the last finished name lookup could not resolve are left out of the
            // pre-selection, so confirming the dialog drops them.
            for( int id : userIds )
                if( !deletedUsers.contains( id ) )
                    preChosen.add( new DummyUser( id ) );

            final List<User> users = dialogOpener.openMultiUserDialog( contentPanel, //
                                                                       preChosen, userListFilter );
            // A null result means the dialog was cancelled: the ids stay as they were and no
            // change is reported.
            if( users == null )
                return;

            // The dialog result replaces the whole selection, in the order the dialog returns it.
            userIds = new int[users.size()];
            int i = 0;
            for( User user : users )
                userIds[i++] = user.getUsrId();
            // Going through JSON reuses the normal load path. That path starts a new name lookup,
            // bumps loadCount and clears any non-JSON state, so getValue returns JSON after the
            // edit.
            updateTextForObject( RPCUtils.toJson( getCurrentModel() ) );
            listener.valueChanged();

        }
    };

    /**
     * Current selection; getCurrentModel replaces a null array with an empty one before using it.
     */
    private int[] userIds;

    private HelpdeskDataProvider dataProvider;

    private DialogOpener dialogOpener;

    private String labelString;

    /**
     * Raw value that failed to parse; getValue returns it while hadNonJsonValue is set and nothing
     * has been edited.
     */
    private Object nonJsonValue;

    private boolean hadNonJsonValue;

    private ValueChangeListener listener;

    /**
     * Ids from the most recently applied lookup that had no matching user.
     */
    protected ArrayList<Integer> deletedUsers = new ArrayList<>();

    /**
     * Each updateTextForObject call increments this value and captures it, and background results
     * are applied only if the value has not changed since.
     */
    private int loadCount;

    @Inject
    public AddToCCReplacementPanelController( HelpdeskProvider provider, DialogOpener dialogOpener, //
                                              Msg msg )
    {
        this.dialogOpener = dialogOpener;
        this.dataProvider = provider.getDataProvider();
        openAddressBook = new JButton( provider.getConfigurationProvider().getImage( "book_16.gif" ) );
        openAddressBook.addActionListener( addressAction );
        this.contentPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        contentPanel.setLayout( layout );
        // The first cell stretches horizontally with weightx 1, so the name field takes all spare
        // width. The later cells reset fill and weight, so the button and the checkbox keep their
        // preferred size.
        GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 );

        this.recipients = new JTextField();
        // The name field is never typed into; recipients change only through the address book
        // dialog.
        recipients.setEditable( false );
        this.addToCC = new JCheckBox( msg.getMsg( "addtocc.addtocc" ) );
        // Starting ticked matches the empty default model (no ids, true), so a fresh panel equals
        // that default.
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

        userIds = new int[0];
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReplacementFor( String[] dbCol )
    {
        // Matches only when the second entry of the column descriptor is "BunFeld4"; a null array
        // or one shorter than two entries gives false.
        return dbCol != null && dbCol.length > 1 && "BunFeld4".equals( dbCol[1] );
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getTableName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayColumnName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayTableName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getStringValue()
    {
        final Object obj = getValue();
        return obj != null ? obj.toString() : null;
    }

    /**
     * {@inheritDoc}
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
        // Unlike setEnabled, this leaves the name field alone and locks only the two controls that
        // can change the value.
        addToCC.setEnabled( bool );
        openAddressBook.setEnabled( bool );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValueChanged()
    {
        AddRecipientFieldValueModel model = getCurrentModel();
        // A new model is built on every call, so the result depends on the model's equals and not
        // on identity.
        return !model.equals( initial );
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        AddRecipientFieldValueModel model = getCurrentModel();
        // If the loaded value was not JSON and nothing was edited, the raw value is written back
        // instead of being replaced by an empty JSON model.
        if( hadNonJsonValue && !isValueChanged() )
            return nonJsonValue;

        return RPCUtils.toJson( model );
    }

    private AddRecipientFieldValueModel getCurrentModel()
    {
        // userIds can be null after it was taken from a parsed model whose id array was null.
        if( userIds == null )
            userIds = new int[0];
        boolean isAdd = addToCC.isSelected();
        return new AddRecipientFieldValueModel( userIds, isAdd );
    }

    /**
     * {@inheritDoc}
     */
    public void updateTextForObject( final Object obj )
    {
        // The counter is bumped before the early return, so clearing the field also invalidates
        // lookups still pending from earlier loads.
        final int load = ++loadCount;
        // Null or empty input resets the display to no recipients with the box ticked; initial and
        // the non-JSON state are left as they are.
        if( obj == null || obj.toString().length() == 0 )
        {
            this.userIds = new int[0];
            recipients.setText( "" );
            addToCC.setSelected( true );
            return;
        }

        try
        {
            final AddRecipientFieldValueModel model = RPCUtils.fromJson( obj.toString(),
                                                                                                      AddRecipientFieldValueModel.class );
            // Parsing succeeded, so any earlier unparseable value is forgotten and getValue
            // returns JSON from now on.
            hadNonJsonValue = false;
            nonJsonValue = null;
            addToCC.setEnabled( true );
            openAddressBook.setEnabled( true );
            addToCC.setSelected( model.isAddToCC() );
            // The ids take effect at once, before their names arrive, so getValue and
            // isValueChanged already see them.
            userIds = model.getUserIds();

            // resolve the user names in the background, then show them on the event thread
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    final StringBuilder sb = new StringBuilder();
                    // The thread reads the ids from the parsed model, not from the field, so a
                    // later reassignment of the field does not change this lookup.
                    final int[] userIds = model.getUserIds();
                    final ArrayList<Integer> deleted = new ArrayList<>();
                    for( int id : userIds )
                    {
                        final User user = dataProvider.getUser( id );
                        if( user != null )
                        {
                            sb.append( UserDisplayStringFactory.getDisplayName( user.getUsername(),
                                                                                user.getFirstname(), user.getSurname(),
                                                                                user.getEmail() ) );
                            sb.append( ";" );
                        }
                        else
                        {
                            deleted.add( id );
                        }
                    }
                    // Trims the trailing separator: if ids 3 and 7 resolve to A and B, the text
                    // "A;B;" becomes "A;B".
                    if( sb.length() > 0 )
                        sb.setLength( sb.length() - 1 );
                    // The model's ids are already in effect; the names are shown only if no newer
                    // value was loaded meanwhile.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( load != loadCount )
                                return;
                            // deletedUsers is replaced together with the text, so both always
                            // describe the same load.
                            deletedUsers = deleted;
                            recipients.setText( sb.toString() );
                        }
                    } );
                }
            } ).start();
        }
        catch( Exception exc )
        {
            // Unparseable value: it is kept as nonJsonValue, the selection is emptied and the
            // baseline is reset to the empty default. isValueChanged therefore stays false until
            // the user edits, and getValue returns the raw value.
            recipients.setText( "" );
            addToCC.setSelected( true );
            hadNonJsonValue = true;
            nonJsonValue = obj;
            userIds = new int[0];
            initial = new AddRecipientFieldValueModel( new int[0], true );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setInitialValue( Object obj )
    {
        // obj must be null or a String; the cast happens before the try block, so any other type
        // throws here.
        if( obj == null || ( (String)obj ).length() == 0 )
        {
            initial = new AddRecipientFieldValueModel( new int[0], true );
            return;
        }

        try
        {
            AddRecipientFieldValueModel model = RPCUtils.fromJson( (String)obj,
                                                                                                AddRecipientFieldValueModel.class );
            initial = model;
        }
        catch( Throwable exc )
        {
            // Non-JSON baseline: the raw value is recorded, but unlike updateTextForObject the
            // name field and the checkbox are not reset.
            hadNonJsonValue = true;
            nonJsonValue = obj;
            userIds = new int[0];
            initial = new AddRecipientFieldValueModel( new int[0], true );
        }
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
    public void setLabelText( String labtext )
    {
        labelString = labtext;
    }

    /**
     * {@inheritDoc}
     */
    public void setDefault()
    {
        // The baseline and the display are reset to the same empty, ticked state, so
        // isValueChanged is false afterwards.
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
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Checkbox toggles arrive here; the listener may not have been set yet.
        if( listener != null )
            listener.valueChanged();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasInvalidValue()
    {
        final AddRecipientFieldValueModel model = getCurrentModel();
        final int[] ids = model.getUserIds();
        // The value is invalid whenever no recipient is selected, whether or not the box is
        // ticked.
        return ids == null || ids.length == 0;
    }

}
