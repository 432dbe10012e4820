/*
 * Builds a Swing panel with three sorted lists: members on the left, unassigned entries in the
 * middle and read-only members on the right. Buttons, left and right arrow keys, and drag and drop
 * move entries between these lists. loadResourceMemberShip reads the stored memberships into keys,
 * and displayResults then distributes them from the middle list into the two member lists.
 * changes, getNewMembers and getRemovedMembers compare the current lists with that loaded snapshot
 * until resetKeys takes a new one. When the middle list holds more than 50 entries, it gets a
 * search field that selects the first entry matching the typed prefix.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.TextSetter;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.resources.ResourceReadMembershipRenderer;
import com.inet.helpdesk.dialogs.userselection.ListModelEntry;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the listener for its own buttons, list selections, search-field document and keys, so
 * all user input funnels into actionPerformed, valueChanged, the document callbacks and
 * keyPressed. Which list an action applies to is decided by currentList, the list that last
 * received a selection.
 */
public class AssociationPanel extends JPanel implements ListSelectionListener, ActionListener, DocumentListener, KeyListener
{

    private static final long serialVersionUID = 1L;

    /**
     * GUI key for moving the selected entries into the member list.
     */
    static final String IN_COMMAND = "IN_COMMAND";

    /**
     * GUI key for moving the selected entries into the read-only member list.
     */
    static final String IN_READ_COMMAND = "IN_READ_COMMAND";

    /**
     * GUI key for moving the selected members back to the list of remaining entries.
     */
    static final String OUT_COMMAND = "OUT_COMMAND";

    /**
     * GUI key for moving the selected read-only members back to the list of remaining entries.
     */
    static final String OUT_READ_COMMAND = "OUT_READ_COMMAND";

    /**
     * Column layout: the three lists in the FILL columns 0, 4 and 8, the button columns 2 and 6 (PREFERRED),
     * separated by gaps of 20.
     */
    static final double[] COLUMNS =
    {TableLayout.FILL, 20, TableLayout.PREFERRED, 20, TableLayout.FILL, 20, TableLayout.PREFERRED, 20, TableLayout.FILL};

    /**
     * Result-set column holding the access flag of a membership row; 0 maps to the full member
     * list and any other value to the read-only list.
     */
    static final String READ_ACCESS_COLUMN = "ReadAccessOnly";

    /**
     * Row layout: labels in row 0, search field in row 2, buttons in rows 5 and 7.
     */
    static final double ROWS[] = {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.FILL, TableLayout.PREFERRED,
        10, TableLayout.PREFERRED, TableLayout.FILL};

    /**
     * Flavor under which ListTransferHandler exports the selected ListModelEntry values; canImport
     * accepts a drop only when this flavor is offered.
     */
    public static final DataFlavor MODEL_RNTRY_FLAVOR = new DataFlavor(ListModelEntry.class, "ListModelEntry");

    /**
     * Deleted objects found while loading memberships, by key. They are never in the middle list,
     * so setChoice inserts them into the member lists from here.
     */
    private TypespecificIntMap<ModelObject> deletedObjects = new TypespecificIntMap<ModelObject>();

    private JLabel readMemberShipLabel;

    // member lists and the list of remaining entries
    private JList member, memberRead, rest;

    /**
     * Target of a right-arrow move out of the middle list and fallback in getListForModel;
     * configDrag sets it to the last list it configures, and the full constructor resets it to
     * null.
     */
    private JList otherList;

    /**
     * List that last received a selection in valueChanged; the buttons move its selected entries,
     * and updateButtons enables them according to it.
     */
    private JList currentList;

    /**
     * Models behind member, memberRead and rest; identity checks against these fields decide which
     * list an entry belongs to.
     */
    private SharedListModel slmMember, slmMemberRead, slmRest;

    /**
     * Renderer of the read-only list, switched to inactive display while read memberships are not
     * allowed.
     */
    private ResourceReadMembershipRenderer readRenderer;

    // source list of the current drag operation
    private JList exportList;

    /**
     * True from the start of a drag export until its drop or end; while set, getCurrentSelection
     * reports the dragged list and valueChanged ignores selection events.
     */
    private boolean dragging = false;

    /**
     * Whether entries may be moved into the read-only list; updateButtons reads it for the move
     * button and label.
     */
    private boolean readMembershipAllowed = true;

    // buttons for moving entries between the lists
    private JButton fromMemberToRest, fromMemberReadToRest, addToMember, addToMemberRead;

    /**
     * Snapshot of the memberships loaded from the database or taken by resetKeys; the change
     * queries compare the lists against it. Only the second constructor creates it.
     */
    private Vector<Membership> keys;

    /**
     * Query settings: index 0 holds the statement run by loadResourceMemberShip and index 2 the
     * name of the key column, where "ResID" selects resources instead of users.
     */
    private String[] sqlVals;

    private HelpDeskClient instance;

    /**
     * Search field over the middle list, created only when it holds more than 50 entries; it stays
     * null otherwise, which several methods check before touching it.
     */
    private JTextField suchText;

    /**
     * Lowercased text of the last search, used by removeUpdate to skip repeats and by keyPressed
     * to rebuild the field on backspace and delete.
     */
    private String inputText;

    /**
     * Handler shared by all lists of this panel, so a drag from one list can be dropped on
     * another.
     */
    private ListTransferHandler lth;

    /**
     * When set, holds the users allowed in the middle list by key; moves into rest drop any entry
     * whose key is missing here. initSelection fills it.
     */
    private TypespecificIntMap<UserModel> usersDisplayable = null;

    /**
     * Guards valueChanged: set while it clears the other lists, so the nested selection events
     * those clears fire fall into its else branch instead of being handled again.
     */
    private boolean ignore = false;

    /**
     * Single external listener told of each handled selection change; addSelectionListener
     * replaces any earlier one.
     */
    private ListSelectionListener selectionListener;

    /**
     * Creates a panel that only provides the list of valid users, see {@link #getList()}.
     */
    public AssociationPanel( HelpDeskClient instance, TypespecificIntMap<UserModel> usersDisplay )
    {
        // Leaves all lists unbuilt; getList creates the middle list on its first call, and the map
        // passed here receives the users that list shows.
        usersDisplayable = usersDisplay;
        this.instance = instance;
    }

    public AssociationPanel( String[] labels, int dhKey, String[] sql, HelpDeskClient instance, boolean isUserSelection )
    {
        // Starts empty, so changes reports true as soon as any member exists before memberships
        // are loaded.
        keys = new Vector<Membership>();
        this.instance = instance;
        sqlVals = sql;

        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        setLayout( new TableLayout( COLUMNS, ROWS ) );

        // aufgelistete Resourcen des gew. Users
        add( new JLabel( HelpDeskClient.getTranslation( labels[0] ) + ':' ), "0,0" );
        // Each list wraps its own SharedListModel, kept in a field so moves can compare models by
        // identity.
        member = new JList<ListModelEntry>( slmMember = new SharedListModel( new Vector<ListModelEntry>() ) );
        member.setCellRenderer( new ModeleRenderer() );
        member.setName( "listMember" );
        if( isUserSelection )
        {
            // only one entry can be selected at a time when selecting users
            member.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }
        member.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        // The scroll pane spans rows 2 to 8 of column 0, the full height below the label.
        add( new JScrollPane( member ), "0,2,0,8" );

        // read-only memberships
        add( readMemberShipLabel = new JLabel( HelpDeskClient.getTranslation( labels[2] ) + ':' ), "8,0" );
        memberRead = new JList<ListModelEntry>( slmMemberRead = new SharedListModel( new Vector<ListModelEntry>() ) );
        // This renderer is replaced by the read-membership renderer at the end of the constructor.
        memberRead.setCellRenderer( new ModeleRenderer() );
        memberRead.setName( "listMemberRead" );
        if( isUserSelection )
        {
            memberRead.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        memberRead.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        add( new JScrollPane( memberRead ), "8,2,8,8" );

        // buttons main functionality of this panel:
        // that is, move items from one list into the other
        add( addToMember = HelpDeskClient.getSimpleButton( " < ", false, IN_COMMAND, 0, this ), "2,5" );
        add( fromMemberToRest = HelpDeskClient.getSimpleButton( " > ", false, OUT_COMMAND, 0, this ), "2,7" );
        add( addToMemberRead = HelpDeskClient.getSimpleButton( " > ", false, IN_READ_COMMAND, 0, this ), "6,5" );
        add( fromMemberReadToRest = HelpDeskClient.getSimpleButton( " < ", false, OUT_READ_COMMAND, 0, this ), "6,7" );

        // non-assigned entries
        add( new JLabel( HelpDeskClient.getTranslation( labels[1] ) + ':' ), "4,0" );

        // User selection offers the valid users; otherwise all resources are offered.
        List<? extends ModelObject> list;
        if( isUserSelection )
        {
            list = instance.getDataCache().getValidUsersList();
        }
        else
        {
            list = instance.getDataCache().getAllResources();
        }

        // With a search field, the middle list starts at row 4 below it; otherwise it takes rows 2
        // to 8.
        if( initSelection( list, isUserSelection ) )
        {
            add( suchText, "4,2" );
            add( new JScrollPane( rest ), "4,4,4,8" );
        }
        else
        {
            add( new JScrollPane( rest ), "4,2,4,8" );
        }
        if( isUserSelection )
        {
            rest.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // No list has a selection yet, so every move button starts disabled; updateButtons enables
        // them on the first selection.
        fromMemberToRest.setEnabled( false );
        addToMember.setEnabled( false );
        fromMemberReadToRest.setEnabled( false );
        addToMemberRead.setEnabled( false );
        // The handler must exist before configDrag installs it on each list.
        lth = new ListTransferHandler();
        // Only the member list gets this key listener here; rest already has one from
        // initSelection, and memberRead gets none.
        configDrag( member, this, true );
        configDrag( rest, this, false );
        configDrag( memberRead, this, false );
        memberRead.setCellRenderer( readRenderer = new ResourceReadMembershipRenderer() );
        // Discards the list configDrag stored last, so right arrow in the middle list does nothing
        // until configDrag is called again.
        otherList = null;
    }

    public void enableReadAccessButton( boolean state )
    {
        // Only the label and renderer change here; the move button into the read-only list follows
        // the flag on the next updateButtons.
        readMembershipAllowed = state;
        readMemberShipLabel.setEnabled( readMembershipAllowed );
        readRenderer.setInactiveDisplaymode( !readMembershipAllowed );
    }

    public JList getList()
    {
        // Lazy path of the first constructor: it builds the middle list from the valid users once,
        // and later calls return the same list.
        if( rest == null )
        {
            List<UserModel> list = instance.getDataCache().getValidUsersList();

            List<ModelObject> copyList = new ArrayList<ModelObject>();
            for( UserModel user : list )
            {
                copyList.add( user );
            }

            initSelection( copyList, true );

            // Drag uses a new handler because this constructor never creates lth.
            rest.setDragEnabled( true );
            rest.setTransferHandler( lth = new ListTransferHandler() );
        }
        return rest;
    }

    public void addSelectionListener( ListSelectionListener listener )
    {
        this.selectionListener = listener;
    }

    public Object[] getCurrentSelection()
    {
        // During a drag the dragged list counts, even if another list was selected last.
        if( dragging )
        {
            return exportList.getSelectedValues();
        }
        if( currentList != null )
        {
            return currentList.getSelectedValues();
        }
        return new Object[0];
    }

    public void configDrag( JList list, ListSelectionListener listener, boolean addKeyListener )
    {
        // Hooks the list into drag and drop, selection handling and, if asked, arrow-key moves,
        // and records it in otherList.
        list.setDragEnabled( true );
        list.setTransferHandler( lth );
        list.addListSelectionListener( listener );
        if( addKeyListener )
        {
            list.addKeyListener( this );
        }
        otherList = list;
    }

    public JTextField getSearchField()
    {
        return suchText;
    }

    /**
     * Fills the list of remaining entries; returns whether a search field was created.
     */
    private boolean initSelection( List<? extends ModelObject> souredaten, boolean isUserSelection )
    {
        // Creates a new middle list and model on each call from the given objects and returns
        // whether they number more than 50.
        boolean searchableSize;

        Vector<ListModelEntry> workCopy = new Vector<ListModelEntry>( souredaten.size() );

        for( ModelObject mo : souredaten )
        {
            ListModelEntry entry = new ListModelEntry( mo );

            String text;
            if( isUserSelection )
            {
                // User text follows the low two bits of the profile setting SUshowTyp, which
                // defaults to 0.
                text = UserSelection.getDisplayText( (UserModel)mo, instance.getUserProfilInt( "SUshowTyp", 0 ) & 3 );
            }
            else
            {
                text = mo.getName();
            }
            entry.setDisplayString( text );
            // The map is set only by the first constructor, whose lists hold users, so the cast
            // holds there.
            if( usersDisplayable != null )
            {
                usersDisplayable.put( mo.getKey(), (UserModel)mo );
            }

            workCopy.addElement( entry );
        }
        // Sorting here is what the binary searches and sorted inserts rely on later.
        Collections.sort( workCopy, HelpDeskClient.LEXICAL_COMPARATOR );

        // More than 50 source objects, e.g. 51, get a search field; exactly 50 do not.
        searchableSize = souredaten.size() > 50;

        rest = new JList<ListModelEntry>( slmRest = new SharedListModel( workCopy ) );
        rest.setName( "listRest" );
        slmRest.setList( rest, false );
        rest.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        // Arrow keys in the middle list move entries via keyPressed.
        rest.addKeyListener( this );

        if( searchableSize )
        {
            suchText = new JTextField();
            suchText.addKeyListener( this );
            suchText.getDocument().addDocumentListener( this );
        }

        return searchableSize;
    }

    public void setDisplayTyp( int display )
    {
        // Recomputes the display text of every entry in the three models and re-sorts each; the
        // cast to UserModel requires lists of users.
        handleUserDisplayNameChange( slmRest, display );
        handleUserDisplayNameChange( slmMember, display );
        handleUserDisplayNameChange( slmMemberRead, display );
    }

    private void handleUserDisplayNameChange( SharedListModel model, int display )
    {
        // Models stay null after the first constructor, except slmRest once getList has run.
        if( model != null )
        {
            for( int i = 0; i < model.size(); i++ )
            {
                ListModelEntry entry = (ListModelEntry)model.getElementAt( i );

                String text = UserSelection.getDisplayText( (UserModel)entry.getModelObject(), display );
                entry.setDisplayString( text );
            }
            // Re-sorts because new texts change the order that searches and inserts depend on.
            model.sort( HelpDeskClient.LEXICAL_COMPARATOR );
        }
    }

    private JList getListForModel( SharedListModel model )
    {
        // Maps a model back to its list by identity; an unknown model falls back to otherList, or
        // to rest when that is null.
        if( model == slmMember )
        {
            return member;
        }
        else if( model == slmMemberRead )
        {
            return memberRead;
        }
        else if( model == slmRest )
        {
            return rest;
        }
        else
        {
            return otherList != null ? otherList : rest;
        }
    }

    @Override
    public void actionPerformed( ActionEvent evt )
    {

        JList destinationList = null;
        // The command only picks the destination; the source is currentList, the list selected
        // last.
        if( IN_COMMAND.equals( evt.getActionCommand() ) )
        {
            destinationList = member;
        }
        else if( OUT_COMMAND.equals( evt.getActionCommand() ) )
        {
            destinationList = rest;
        }
        else if( IN_READ_COMMAND.equals( evt.getActionCommand() ) )
        {
            destinationList = memberRead;
        }
        else if( OUT_READ_COMMAND.equals( evt.getActionCommand() ) )
        {
            destinationList = rest;
        }
        else
        {
            // Unknown commands are only logged with a stack trace.
            new Throwable( "unknown command: " + evt.getActionCommand() ).printStackTrace();
            return;
        }
        selectionMove( currentList, destinationList, true );
    }

    private Membership[] getKeys()
    {
        // Full members fill the first slots with access 0, and read-only members follow with 1;
        // e.g. 3 full and 2 read-only give indices 0 to 2 and 3 to 4.
        Membership[] keys = new Membership[slmMember.size() + slmMemberRead.size()];
        for( int i = 0; i < slmMember.size(); i++ )
        {
            ListModelEntry entry = (ListModelEntry)slmMember.getElementAt( i );
            keys[i] = new Membership( entry.getModelObject().getKey(), 0 );
        }
        // i continues from slmMember.size(), so subtracting that size indexes the read-only model
        // from 0.
        for( int i = slmMember.size(); i < keys.length; i++ )
        {
            ListModelEntry entry = (ListModelEntry)slmMemberRead.getElementAt( i - slmMember.size() );
            keys[i] = new Membership( entry.getModelObject().getKey(), 1 );
        }

        return keys;
    }

    public int[] getMemberships( boolean fullMemberships )
    {
        // true reads the full list and false the read-only one; keys are returned in list order.
        SharedListModel model = fullMemberships ? slmMember : slmMemberRead;
        int[] memberships = new int[model.size()];
        for( int i = 0; i < model.size(); i++ )
        {
            ListModelEntry entry = (ListModelEntry)model.getElementAt( i );
            memberships[i] = entry.getModelObject().getKey();
        }

        return memberships;
    }

    public int getSelectionCount()
    {
        return slmMember.size() + slmMemberRead.size();
    }

    public boolean changes()
    {
        // A different count settles it without lookups; otherwise each snapshot key must be in the
        // list its access flag names, so moving an entry between full and read-only counts as a
        // change.
        if( keys.size() != getSelectionCount() )
        {
            return true;
        }
        for( Membership selectionValue : keys )
        {
            SharedListModel searchModel = selectionValue.readAccess == 0 ? slmMember : slmMemberRead;
            if( getEntry( selectionValue.memberID, searchModel ) == null )
            {
                return true;
            }
        }
        return false;
    }

    public ArrayList<ModelObject> getNewMembers()
    {
        // Collects entries absent from the snapshot or stored there with the other access flag, so
        // switching an entry between full and read-only reports it as new.
        ArrayList<ModelObject> added = new ArrayList<ModelObject>();
        for( int i = 0; i < slmMember.size(); i++ )
        {
            ListModelEntry entry = (ListModelEntry)slmMember.getElementAt( i );
            ModelObject mo = entry.getModelObject();
            Membership selectionValue = findMemberShip( entry.getModelObject().getKey() );
            if( selectionValue == null || selectionValue.readAccess != 0 )
            {
                added.add( mo );
            }
        }
        for( int i = 0; i < slmMemberRead.size(); i++ )
        {
            ListModelEntry entry = (ListModelEntry)slmMemberRead.getElementAt( i );
            ModelObject mo = entry.getModelObject();
            Membership selectionValue = findMemberShip( entry.getModelObject().getKey() );
            if( selectionValue == null || selectionValue.readAccess == 0 )
            {
                added.add( mo );
            }
        }
        return added;
    }

    public ArrayList<Integer> getRemovedMembers()
    {
        // Reports snapshot keys found in neither member list; a key whose access only changed is
        // not reported.
        ArrayList<Integer> removed = new ArrayList<Integer>();
        for( Membership membership : keys )
        {
            ListModelEntry lme = getEntry( membership.memberID, slmMemberRead );
            if( lme == null )
            {
                lme = getEntry( membership.memberID, slmMember );
            }
            if( lme == null )
            {
                removed.add( new Integer( membership.memberID ) );
            }
        }

        return removed;
    }

    private Membership findMemberShip( int id )
    {
        // Linear scan returning the first snapshot entry with this key, or null.
        for( Membership membership : keys )
        {
            if( membership.memberID == id )
            {
                return membership;
            }
        }
        return null;
    }

    public void clear()
    {
        // Empties the snapshot, after which setChoice returns every member to the middle list.
        keys.removeAllElements();
        setChoice( keys );
    }

    public void clearTextField()
    {
        // The field exists only for large lists, and empty text needs no reset.
        if( (suchText != null) && (suchText.getText().length() > 0) )
        {
            new TextSetter( "", "", suchText, this );
        }
    }

    private void setChoice( Vector<Membership> vec )
    {
        // reset first returns all current members to the middle list, so each membership is then
        // taken from there.
        reset();
        if( rest.getSelectedIndex() > -1 )
        {
            rest.getSelectionModel().clearSelection();
        }
        if( member.getSelectedIndex() > -1 )
        {
            member.getSelectionModel().clearSelection();
        }
        if( memberRead.getSelectedIndex() > -1 )
        {
            memberRead.getSelectionModel().clearSelection();
        }

        for( int i = 0; i < vec.size(); i++ )
        {
            Membership selectionValue = vec.get( i );
            // Entries are taken from the middle list; keys absent there are placed only when
            // remembered as deleted.
            ListModelEntry entry = getEntry( selectionValue.memberID, slmRest );
            if( entry != null )
            {
                if( selectionValue.readAccess == 0 )
                {
                    insertEntryInListModel( entry, slmRest, slmMember, false );
                }
                else
                {
                    insertEntryInListModel( entry, slmRest, slmMemberRead, false );
                }
            }
            else if( deletedObjects.get( selectionValue.memberID ) != null )
            {
                // A deleted object is never in the middle list, so a new entry is built and
                // inserted here directly, bypassing insertEntryInListModel, which would drop it.
                entry = new ListModelEntry( deletedObjects.get( selectionValue.memberID ) );
                SharedListModel list = selectionValue.readAccess == 0 ? slmMember : slmMemberRead;
                // Sorted insert: append when the list is empty or the entry sorts at or after the
                // last element, insert at 0 when at or before the first, and otherwise use binary
                // insertion.
                if( list.size() != 0
                    && HelpDeskClient.getCollator().compare( entry.toString(), list.getElementAt( list.size() - 1 ).toString() ) < 0 )
                {
                    if( HelpDeskClient.getCollator().compare( entry.toString(), list.getElementAt( 0 ).toString() ) <= 0 )
                    {
                        list.insertElementAt( entry, 0 );
                    }
                    else
                    {
                        rekursiveEinSortierung( entry, list, 0, list.size() - 1, false );
                    }
                }
                else
                {
                    list.addElement( entry );
                }
            }

        }
    }

    private String getDisplayName( int id, SharedListModel slm )
    {
        ListModelEntry model = getEntry( id, slm );
        return model != null ? model.toString() : "";
    }

    private ListModelEntry getEntry( int key, SharedListModel slm )
    {
        // Linear search by key; returns null when no entry has it.
        for( int i = 0; i < slm.size(); i++ )
        {
            ListModelEntry model = (ListModelEntry)slm.elementAt( i );
            if( model.getModelObject().getKey() == key )
            {
                return model;
            }
        }
        return null;
    }

    @Override
    public void valueChanged( ListSelectionEvent evt )
    {

        // Skipped during a drag and for nested events raised by the clears below; those events
        // only reset ignore.
        if( !dragging && !ignore )
        {
            // A negative first index names no row, so currentList stays unchanged.
            if( evt.getFirstIndex() > -1 )
            {
                ignore = true;
                // Selecting in one list clears the other two, so at most one list holds a
                // selection and currentList names it.
                if( evt.getSource() == member )
                {
                    currentList = member;
                    if( rest.getSelectedIndex() > -1 )
                    {
                        rest.getSelectionModel().clearSelection();
                    }
                    if( memberRead.getSelectedIndex() > -1 )
                    {
                        memberRead.getSelectionModel().clearSelection();
                    }
                }
                else if( evt.getSource() == memberRead )
                {
                    currentList = memberRead;
                    if( rest.getSelectedIndex() > -1 )
                    {
                        rest.getSelectionModel().clearSelection();
                    }
                    if( member.getSelectedIndex() > -1 )
                    {
                        member.getSelectionModel().clearSelection();
                    }
                }
                else
                {
                    currentList = rest;
                    if( member.getSelectedIndex() > -1 )
                    {
                        member.getSelectionModel().clearSelection();
                    }
                    if( memberRead.getSelectedIndex() > -1 )
                    {
                        memberRead.getSelectionModel().clearSelection();
                    }
                }
            }
            if( selectionListener != null )
            {
                selectionListener.valueChanged( evt );
            }
            // Button states are refreshed after the outer listener has seen the event.
            updateButtons();
            ignore = false;
        }
        else
        {
            ignore = false;
        }
    }

    private void reset()
    {
        // Iterates backwards so removing entry i does not shift the entries still to visit.
        for( int i = slmMember.size() - 1; i >= 0; i-- )
        {
            insertEntryInListModel( (ListModelEntry)slmMember.elementAt( i ), slmMember, slmRest, false );
        }
        for( int i = slmMemberRead.size() - 1; i >= 0; i-- )
        {
            insertEntryInListModel( (ListModelEntry)slmMemberRead.elementAt( i ), slmMemberRead, slmRest, false );
        }
    }

    private boolean insertEntryInListModel( ListModelEntry entry, SharedListModel source, SharedListModel target, boolean selection )
    {
        // Returns false when the entry left the source but was not placed, because it is deleted
        // or, for the middle list, not among usersDisplayable. An active search is cleared first.
        if( (suchText != null) && (suchText.getText().length() > 0) )
        {
            clearTextField();
        }
        int objCount;
        JList list = getListForModel( source );
        list.setSelectedIndex( -1 );
        source.removeElement( entry );
        // Never show deleted objects anywhere
        if( entry.getModelObject().isDeleted() )
        {
            return false;
        }
        objCount = target.size();
        // With a display map, the middle list accepts only users the map holds.
        if( target == this.slmRest && usersDisplayable != null && usersDisplayable.get( entry.getModelObject().getKey() ) == null )
        {
            return false;
        }
        // Inserts in collator order of display text. An append uses addElement, and pos only marks
        // the row to select; e.g. in a 4-row target, an entry sorting after the last goes to index
        // 4.
        if( objCount == 0 )
        {
            insertAtPosition( target, entry, 0, true, selection );
        }
        else if( HelpDeskClient.getCollator().compare( entry.toString(), target.getElementAt( objCount - 1 ).toString() ) >= 0 )
        {
            insertAtPosition( target, entry, objCount, true, selection );
        }
        else if( HelpDeskClient.getCollator().compare( entry.toString(), target.getElementAt( 0 ).toString() ) <= 0 )
        {
            insertAtPosition( target, entry, 0, false, selection );
        }
        else
        {
            // Reached only for entries strictly between the first and last element, which
            // rekursiveEinSortierung requires.
            rekursiveEinSortierung( entry, target, 0, objCount - 1, selection );
        }
        return true;
    }

    private void insertAtPosition( SharedListModel slm, Object dao, int pos, boolean add, boolean selection )
    {
        // With add the entry is appended whatever pos says, so callers pass the new last index as
        // pos. Selection also scrolls the row into view.
        if( add )
        {
            slm.addElement( dao );
        }
        else
        {
            slm.insertElementAt( dao, pos );
        }
        if( selection )
        {
            JList list = getListForModel( slm );
            list.setSelectedIndex( pos );
            list.ensureIndexIsVisible( pos );
        }
    }

    private void rekursiveEinSortierung( Object dao, SharedListModel target, int start, int end, boolean selection )
    {
        // Binary insertion keeping dao after the element at start and at or before the one at end;
        // once the two are adjacent it goes at end. E.g. with b,d,f,h and e: middle 1 (d) is
        // smaller, giving range 1..3; middle 2 (f) is not, giving 1..2; e is inserted at 2, giving
        // b,d,e,f,h.
        if( start + 1 == end )
        {
            insertAtPosition( target, dao, end, false, selection );
        }
        else
        {
            int mitte = (start + end) / 2;
            if( HelpDeskClient.getCollator().compare( dao.toString(), target.getElementAt( mitte ).toString() ) <= 0 )
            {
                rekursiveEinSortierung( dao, target, start, mitte, selection );
            }
            else
            {
                rekursiveEinSortierung( dao, target, mitte, end, selection );
            }
        }
    }

    public synchronized void loadResourceMemberShip( int id ) throws SQLException
    {
        // Replaces the snapshot with the query rows for id; synchronized serializes concurrent
        // loads on this panel. displayResults must follow on the event thread to show the result.
        keys.removeAllElements();

        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;

        String name = sqlVals[2];

        // A key column named ResID means the rows hold resources; otherwise they hold users.
        boolean resourceDisplay = name.equals( "ResID" );
        try
        {
            // The statement text comes from sqlVals[0], with id bound as parameter 1.
            pst = instance.getCommandHandler().getPreparedStatement( "HDS", sqlVals[0], 1, false );
            pst.setInt( 1, id );
            rs = pst.executeQuery();
            while( rs.next() )
            {
                int test = rs.getInt( name );
                ModelObject model = resourceDisplay ? instance.getDataCache().getResource( test ) : instance.getDataCache().getUser( test );
                // deleted users are skipped, deleted resources are remembered separately
                if( model != null && (!model.isDeleted() || resourceDisplay) )
                {
                    // Keys missing from the data cache are skipped. A kept deleted resource is
                    // stored in deletedObjects, because the middle list never holds it and
                    // setChoice takes it from there.
                    if( model.isDeleted() )
                    {
                        deletedObjects.put( test, model );
                    }
                    keys.add( new Membership( test, rs.getInt( READ_ACCESS_COLUMN ) ) );
                }

            }
        }
        finally
        {
            // Each close is guarded separately, so a failure, or a null rs when the query never
            // ran, still lets the statement close; errors are discarded.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    public void displayResults()
    {
        // Does nothing off the event dispatch thread, so callers on other threads must hand the
        // call over to it.
        if( EventQueue.isDispatchThread() )
        {
            setChoice( keys );
        }
    }

    public void resetKeys()
    {
        // Takes the current lists as the new snapshot, after which changes reports false until the
        // next move.
        Membership[] ids = getKeys();
        this.keys.clear();
        for( int i = 0; i < ids.length; i++ )
        {
            keys.addElement( ids[i] );
        }
    }

    // Documentlistener -------------------------------------------------
    // wenn zeichen hinzugefuegt werden
    @Override
    public void insertUpdate( DocumentEvent e )
    {
        handleDocumentChange( e );
    }

    @Override
    public void changedUpdate( DocumentEvent e )
    {
        handleDocumentChange( e );
    }

    // wird ausgefuehrt wenn zeichen entfernt werden
    @Override
    public void removeUpdate( DocumentEvent e )
    {

        // Skips the search when the removal leaves the lowercased text equal to the last searched
        // prefix.
        String str = suchText.getText().toLowerCase();
        if( str.equals( inputText ) )
        {
            return;
        }
        handleDocumentChange( e );
    }

    // Entweder ein Element wird ausgewaehlt des, dem string entspricht oder das nachstgroesseres Objekt von rest
    private void handleDocumentChange( DocumentEvent e )
    {
        Object currentSelection;
        // At least two entries are needed in the middle list; max is its last index.
        int max = rest.getModel().getSize() - 1;
        if( max < 1 )
        {
            return;
        }
        inputText = suchText.getText().toLowerCase();
        currentSelection = null;
        if( !rest.getSelectionModel().isSelectionEmpty() )
        {
            currentSelection = rest.getSelectedValue();
        }
        // Keeps the current selection while it still matches the prefix; otherwise selects the
        // first entry sorting at or after the text.
        Object obj = findMatching( inputText, currentSelection );
        if( obj != currentSelection )
        {
            rest.setSelectedValue( obj, true );
        }
        // Only a real prefix match goes to TextSetter; an entry that merely sorts after the text
        // leaves the field alone.
        if( obj.toString().toLowerCase().startsWith( inputText ) )
        {
            new TextSetter( obj.toString(), inputText, suchText, this );
        }
    }

    private Object findMatching( String text, Object currentObject )
    {
        int index;

        // E.g. with anna, bert, carl, dora and text c: rekursiveSearch returns 1 (bert), which
        // sorts before c, so index becomes 2 and carl is returned.
        if( currentObject != null && currentObject.toString().toLowerCase().startsWith( text ) )
        {
            return currentObject;
        }
        int max = rest.getModel().getSize() - 1;
        index = rekursiveSearch( text, 0, max );
        // rekursiveSearch returns immer kleinere oder gleiche Elemente
        // wenn aus rekursiveSearch gleiches Element zurueckkommt ohne aber das String der Gleiche ist
        // wird muss man das naechstgroessere suchen
        if( index < max && HelpDeskClient.getCollator().compare( rest.getModel().getElementAt( index ).toString(), text ) < 0 )
        {
            // Steps past an entry sorting before the text; at max no step is possible, so the last
            // entry is returned.
            index++;
        }
        return rest.getModel().getElementAt( index );
    }

    private int rekursiveSearch( String text, int start, int end )
    {

        // Binary search over the sorted middle list for the last index whose text sorts at or
        // before the search text, or start when even that sorts after it. Ranges of one or two
        // entries return start without comparing.
        if( start == end || start + 1 == end )
        {
            return start;
        }
        else
        {
            String min = rest.getModel().getElementAt( start ).toString();
            String max = rest.getModel().getElementAt( end ).toString();

            if( HelpDeskClient.getCollator().compare( max, text ) <= 0 )
            {
                return end;
            }
            else if( HelpDeskClient.getCollator().compare( min, text ) >= 0 )
            {
                return start;
            }
            int mitte = (start + end) / 2;
            String middle = rest.getModel().getElementAt( mitte ).toString();
            if( HelpDeskClient.getCollator().compare( middle, text ) <= 0 )
            {
                return rekursiveSearch( text, mitte, end );
            }
            else
            {
                return rekursiveSearch( text, start, mitte );
            }
        }
    }

    public void selectionMove( JList sourceList, int keyCode, boolean moveSelection )
    {
        // Arrow routing: left in the middle list moves into member, and right in member moves back
        // to the middle; right in the middle and left in otherList work only while otherList is
        // set.
        if( keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT )
        {
            if( keyCode == KeyEvent.VK_RIGHT && sourceList == rest && otherList != null )
            {
                selectionMove( rest, otherList, moveSelection );
            }
            else if( keyCode == KeyEvent.VK_LEFT && sourceList == rest && member != null )
            {
                selectionMove( rest, member, moveSelection );
            }
            else if( keyCode == KeyEvent.VK_LEFT && sourceList == otherList )
            {
                selectionMove( otherList, rest, moveSelection );
            }
            else if( keyCode == KeyEvent.VK_RIGHT && sourceList == member )
            {
                selectionMove( member, rest, moveSelection );
            }
        }
    }

    public void selectionMove( JList sourceList, JList destinationList )
    {
        // Moves every entry of the source into the destination and empties the source; entries
        // barred from the middle list by usersDisplayable are dropped.
        if( (suchText != null) && (suchText.getText().length() > 0) )
        {
            clearTextField();
        }
        sourceList.getSelectionModel().clearSelection();
        SharedListModel sourceModel = (SharedListModel)sourceList.getModel();
        SharedListModel destinationModel = (SharedListModel)destinationList.getModel();
        destinationList.getSelectionModel().clearSelection();
        if( destinationModel.getSize() == 0 )
        {
            // target empty: simply copy the items in order
            for( int i = 0; i < sourceModel.size(); i++ )
            {
                ListModelEntry entry = (ListModelEntry)sourceModel.getElementAt( i );
                if( destinationModel == this.slmRest && usersDisplayable != null
                    && usersDisplayable.get( entry.getModelObject().getKey() ) == null )
                {
                    continue;
                }
                destinationModel.addElement( entry );
            }
        }
        else
        {
            int changes = 0;
            // Otherwise entries are appended to the data vector, sorted once, and the appended
            // range start..size-1 is passed to resetData; e.g. 10 rows plus 5 new give 10..14.
            Vector vec = destinationModel.getDataVector();
            int start = vec.size();
            for( int i = 0; i < sourceModel.size(); i++ )
            {
                ListModelEntry entry = (ListModelEntry)sourceModel.getElementAt( i );
                if( destinationModel == this.slmRest && usersDisplayable != null
                    && usersDisplayable.get( entry.getModelObject().getKey() ) == null )
                {
                    continue;
                }
                changes++;
                vec.addElement( entry );
            }
            if( changes > 0 )
            {
                Collections.sort( vec, HelpDeskClient.LEXICAL_COMPARATOR );
                int[] added = new int[2];
                added[0] = start;
                added[1] = vec.size() - 1;
                destinationModel.resetData( false, true, added );
            }
        }
        sourceModel.removeAllElements();
    }

    /**
     * moves selected items from source list to destination and optionally
     * removes the selection
     * @param sourceList
     * @param destinationList
     * @param moveSelection
     */
    public void selectionMove( JList sourceList, JList destinationList, boolean moveSelection )
    {
        // first is the lowest selected index and later decides which source row gets selected.
        int first = sourceList.getMinSelectionIndex();
        if( first == -1 )
        {
            // nothing selected, nothing will be moved
            return;
        }
        Object[] selectedObjects = sourceList.getSelectedValues();
        SharedListModel sourceModel = (SharedListModel)sourceList.getModel();
        SharedListModel destinationModel = (SharedListModel)destinationList.getModel();
        // More than 50 selected entries are moved in bulk on the data vectors and sorted once,
        // instead of getting one sorted insert each.
        if( selectedObjects.length > 50 )
        {
            int changes = 0;

            // for manipulation, we use the vector representing the list-model:
            Vector<ListModelEntry> addVector = destinationModel.getDataVector();
            int addSize = addVector.size();
            Vector<ListModelEntry> removeVector = sourceModel.getDataVector();
            int removeSize = removeVector.size();
            for( int i = 0; i < selectedObjects.length; i++ )
            {
                ListModelEntry entry = (ListModelEntry)selectedObjects[i];
                removeVector.removeElement( entry );
                if( destinationModel == this.slmRest && usersDisplayable != null
                    && usersDisplayable.get( entry.getModelObject().getKey() ) == null )
                {
                    // Null marks an entry not placed in the destination, so the reselection below
                    // skips it.
                    selectedObjects[i] = null;
                    continue;
                }
                changes++;
                addVector.addElement( entry );
            }
            if( changes > 0 )
            {
                Collections.sort( addVector, HelpDeskClient.LEXICAL_COMPARATOR );
                int[] added = new int[2];
                added[0] = addSize;
                added[1] = addVector.size() - 1;
                destinationModel.resetData( false, true, added );
            }
            // removed holds the old index range past the new end; e.g. 120 rows with 60 removed
            // give 60..119.
            int[] removed = new int[2];
            removed[0] = removeVector.size();
            removed[1] = removeSize - 1;
            sourceModel.resetData( false, false, removed );

        }
        else
        {
            // Each entry is inserted in order; only a single moved entry gets selected and
            // scrolled to by the insert itself.
            for( int i = 0; i < selectedObjects.length; i++ )
            {
                if( !insertEntryInListModel( (ListModelEntry)selectedObjects[i], sourceModel, destinationModel,
                    selectedObjects.length == 1 ) )
                {
                    selectedObjects[i] = null;
                }
            }
        }
        if( moveSelection )
        {
            // Selects the row before the first moved one in the source, or row 0; e.g. moving rows
            // 3 and 4 selects row 2.
            int max = sourceList.getModel().getSize();
            if( first > 0 )
            {
                first--;
            }
            if( max > 0 )
            {
                if( first > max )
                {
                    first = max;
                }
                sourceList.setSelectedIndex( first );
            }
        }
        else
        {
            sourceList.getSelectionModel().clearSelection();
        }
        // Counts placed entries and stops once the count passes 40, so at most 41 are reselected;
        // maximum records how far the scan got.
        int selectionCount = 0;
        int maximum = 0;
        for( int i = 0; i < selectedObjects.length; i++ )
        {
            maximum++;
            if( selectedObjects[i] != null )
            {
                if( ++selectionCount > 40 )
                {
                    break;
                }
            }
        }

        // A single placed entry was already selected by the insert; with more, their new indices
        // in the destination are looked up and selected.
        if( selectionCount > 1 )
        {
            int[] newSelection = new int[selectionCount];
            int write = 0;
            for( int i = 0; i < maximum; i++ )
            {
                if( selectedObjects[i] != null )
                {
                    newSelection[write++] = destinationModel.indexOf( selectedObjects[i] );
                }
            }
            destinationList.setSelectedIndices( newSelection );
            destinationList.ensureIndexIsVisible( newSelection[0] );
        }

    }

    @Override
    public void keyReleased( KeyEvent evt )
    {
    }

    @Override
    public void keyTyped( KeyEvent evt )
    {
    }

    @Override
    public void keyPressed( KeyEvent evt )
    {
        Object source = evt.getSource();
        // Key events from the lists are arrow moves; all other handling below drives the search
        // field.
        if( source != suchText )
        {
            if( source instanceof JList )
            {
                selectionMove( (JList)source, evt.getKeyCode(), true );
            }
            return;
        }

        switch( evt.getKeyCode() )
        {
            case KeyEvent.VK_BACK_SPACE :
                // Backspace is consumed and shortens inputText by one character, and the field is
                // set to the result.
                evt.consume();
                if( inputText != null && inputText.length() > 0 )
                {
                    inputText = inputText.substring( 0, inputText.length() - 1 );
                }
                suchText.setText( inputText );
                break;
            case KeyEvent.VK_PAGE_UP :
            case KeyEvent.VK_PAGE_DOWN :
                // For page keys the second clause always holds, so they always go to the middle
                // list.
                if( !rest.getSelectionModel().isSelectionEmpty()
                    || ((evt.getKeyCode() == KeyEvent.VK_PAGE_DOWN) || (evt.getKeyCode() == KeyEvent.VK_PAGE_UP)) )
                {
                    evt.setSource( rest );
                    rest.dispatchEvent( evt );
                }
                else
                {
                    int index = rest.getFirstVisibleIndex();
                    rest.getSelectionModel().setSelectionInterval( index, index );
                }
                break;

            case KeyEvent.VK_DOWN :
            case KeyEvent.VK_UP :
                // Up and down go to the middle list when it has a selection; otherwise its first
                // visible row is selected.
                if( !rest.getSelectionModel().isSelectionEmpty()
                    || ((evt.getKeyCode() == KeyEvent.VK_PAGE_DOWN) || (evt.getKeyCode() == KeyEvent.VK_PAGE_UP)) )
                {
                    evt.setSource( rest );
                    rest.dispatchEvent( evt );
                }
                else
                {
                    int index = rest.getFirstVisibleIndex();
                    rest.getSelectionModel().setSelectionInterval( index, index );
                }
                break;
            case KeyEvent.VK_LEFT :
            case KeyEvent.VK_RIGHT :
                // Left and right move the middle list's selection without reselecting in it
                // afterwards.
                selectionMove( rest, evt.getKeyCode(), false );
                break;
            case KeyEvent.VK_DELETE : // d.h. DELETE
                // The listener is removed while the text is restored to inputText, so this setText
                // runs no search.
                suchText.getDocument().removeDocumentListener( this );
                suchText.setText( inputText );
                suchText.getDocument().addDocumentListener( this );
                evt.consume();
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Caps the width at half the screen; e.g. a 1920 pixel screen allows at most 960.
        Dimension dim = super.getPreferredSize();
        int screenWidth = SizesAndPositionFunctions.getScreenSize().width;
        if( dim.width > screenWidth / 2 )
        {
            dim.width = screenWidth / 2;
        }
        return dim;
    }

    /**
     * Default rendering plus a delete icon for entries whose object is deleted; otherwise the icon
     * is cleared, because the renderer component is reused for every cell.
     */
    public class ModeleRenderer extends DefaultListCellRenderer
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {

            super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            ListModelEntry entry = (ListModelEntry)value;

            setIcon( entry.getModelObject().isDeleted() ? ResourceCache.getResourceImage( "delete_16.gif" ) : null );
            return this;
        }
    }

    /**
     * Drag and drop within this panel: export records the source list, and import moves that
     * list's current selection rather than the transferred data.
     */
    public class ListTransferHandler extends TransferHandler
    {

        private static final long serialVersionUID = 1L;

        @Override
        public int getSourceActions( JComponent c )
        {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable( JComponent c )
        {
            return new DataObjectSelection( exportDataObject( c ), new DataFlavor[] {MODEL_RNTRY_FLAVOR} );
        }

        protected Object[] exportDataObject( JComponent c )
        {

            // dragging and exportList are set before the selection is returned, and importData
            // relies on both.
            dragging = true;
            exportList = (JList)c;
            return exportList.getSelectedValues();
        }

        @Override
        public boolean importData( JComponent c, Transferable t )
        {
            if( canImport( c, t.getTransferDataFlavors() ) )
            {
                try
                {
                    Object[] dat = (Object[])t.getTransferData( MODEL_RNTRY_FLAVOR );
                    // dragging is cleared before the move, so getCurrentSelection and valueChanged
                    // act normally again.
                    dragging = false;
                    if( dat != null && dat.length > 0 )
                    {
                        selectionMove( exportList, (JList)c, false );
                    }
                    return true;
                }
                catch( Exception ufe )
                {
                    ufe.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void exportDone( JComponent c, Transferable data, int action )
        {
            dragging = false;
        }

        @Override
        public boolean canImport( JComponent c, DataFlavor[] flavors )
        {
            // A drop on the list the drag started from is refused.
            if( exportList == c )
            {
                return false;
            }
            for( int i = 0; i < flavors.length; i++ )
            {
                if( MODEL_RNTRY_FLAVOR.equals( flavors[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One stored membership: the member's key and its access flag, 0 for the full member list and
     * anything else for the read-only list.
     */
    private class Membership
    {

        private int memberID;

        private int readAccess;

        private boolean available;

        private Membership( int memberID, int readAccess )
        {
            this.memberID = memberID;
            this.readAccess = readAccess;
            this.available = false;
        }
    }

    public void updateButtons()
    {
        // Buttons follow currentList: a move out of a member list is enabled only while that list
        // is selected, a move into a list only while it is not the selected one, and a move into
        // the read-only list only while allowed.
        fromMemberToRest.setEnabled( currentList == member );
        fromMemberReadToRest.setEnabled( currentList == memberRead );
        addToMember.setEnabled( currentList != member );
        addToMemberRead.setEnabled( readMembershipAllowed && currentList != memberRead );
        readMemberShipLabel.setEnabled( readMembershipAllowed );
        readRenderer.setInactiveDisplaymode( !readMembershipAllowed );
        memberRead.repaint();
    }
}
