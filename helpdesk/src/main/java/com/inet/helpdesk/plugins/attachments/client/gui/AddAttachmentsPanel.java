/*
 * A Swing panel that shows a drop-down button and a scrollable column of AttachmentPresenter rows
 * for the attachments chosen for a message. init must be called after the constructor, because it
 * creates both popups, the attachment pane, the scroll pane and the transfer-handler wiring;
 * before that, paneAttachments is null. Menu items carry a message key as their action command,
 * and actionPerformed dispatches on it; any other command, such as a directory path, goes to
 * addAttachmentFromDisc. A shared mouse listener stores the right-clicked presenter in currentAtt
 * for the single-attachment actions, and actionPerformed resets it after every command.
 * addAttachments skips entries whose data is already shown and gives clashing names a numbered
 * suffix.
 */
package com.inet.helpdesk.plugins.attachments.client.gui;

import com.inet.helpdesk.core.components.AbstractDropDownButton;
import com.inet.helpdesk.plugins.attachments.client.AddAttachmentHandler;
import com.inet.helpdesk.plugins.attachments.client.AttachmentSelectionProvider;
import com.inet.helpdesk.plugins.attachments.client.gui.actions.InsertAttachmentAction;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentFileTypeRenderer;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentSorter;
import com.inet.helpdesk.plugins.attachments.client.transfer.FileTransferHandler;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel for displaying choosen Attachments in the MessageFrame
 *
 *
 */
@SuppressWarnings("cast")
public class AddAttachmentsPanel extends JPanel
    implements ActionListener, PopupMenuListener, AttachmentSelectionProvider
{
    /**
     * Popup of the drop-down button; its "add from" submenu is rebuilt each time it opens.
     */
    private JPopupMenu popup;

    /**
     * Popup for one attachment, shown only over an AttachmentPresenter.
     */
    private JPopupMenu attachmentPopup;

    private JMenu addFromMenu;

    /**
     * Created only by setTicketAttachments when the ticket has attachments.
     */
    private JMenu ticketAttachmentsMenu;

    private JMenuItem removeAll;

    private JMenuItem removeOne;

    private JMenuItem renameAtt;

    private JMenuItem openAtt;

    private JMenuItem addFromClipBoard;

    /**
     * Holds the AttachmentPresenter rows; it is the view of spAttachments and a drop target.
     */
    private JPanel paneAttachments;

    private JScrollPane spAttachments;

    /**
     * The presenter last right-clicked, or the one given to setCurrentAttachment; it is null again
     * after every actionPerformed call.
     */
    private AttachmentPresenter currentAtt;

    private AddAttachmentHandler functionalityProvider;

    /**
     * Shared by the drop-down button and every presenter, so both route their events through
     * handleMouseEvents.
     */
    private MouseAdapter mouseListener1;

    private class AttachmentsScrollPane extends JScrollPane
    {
        private static final long serialVersionUID = 1L;

        /**
         * The goal of this method is to ensure that the preferred size is 5 * the height of an attachment display,
         * as long as no scrollbar becomes visible. If the number of attachments does not fill the scroll pane,
         * the preferred size shall be set accordingly.
         *
         * @return optimized preferred size {@inheritDoc}
         */
        public Dimension getPreferredSize()
        {
            Component view = getViewport().getView();
            if( view == null )
            {
                return super.getPreferredSize();
            }

            // estimate height of a a single slot.
            int maxheight = 50; // default if the pane has no attachments yet

            if( view instanceof JComponent )
            {
                JComponent cmp = (JComponent)view;

                if( cmp.getComponentCount() > 0 )
                {
                    // The cap uses the first row's current height; for example, with rows 30 px
                    // high the cap is 150, and with top and bottom insets of 2 it becomes 154. A
                    // view preferring 400 px is then cut to 154, while one preferring 90 px stays
                    // at 94.
                    maxheight = cmp.getComponent( 0 ).getHeight() * 5;
                }
            }
            // Only the height is capped; the width stays the view's preferred width plus the
            // horizontal insets.
            Dimension dimension = view.getPreferredSize();

            Insets insets = getInsets();
            if( insets == null )
            {
                insets = new Insets( 0, 0, 0, 0 );
            }

            int insetswidth = insets.left + insets.right;
            dimension.width += insetswidth;
            int insetsheight = insets.top + insets.bottom;

            // maxheight should contain the size for the insets as well, that's why we add inserts here
            maxheight += insetsheight;

            dimension.height += insetsheight;
            if( dimension.height > maxheight )
            { // only limit the height to 5 components, in case the viewport is filled with less components, the
                // dimension.height will be less than maxheight (which is the maximum from above.)
                dimension.height = maxheight;
            }

            return dimension;
        }

    }

    /**
     * Creates the panel
     *
     * @param functionalityProvider functionalityProvider
     */
    public AddAttachmentsPanel( AddAttachmentHandler functionalityProvider )
    {
        // The layout places the button panel to the west and the scroll pane in the center, as
        // added in init.
        super( new BorderLayout( 0, 0 ) );
        this.functionalityProvider = functionalityProvider;
    }

    /**
     * Initialize
     *
     * @param fth fth
     */
    @SuppressWarnings("serial")
    public void init( FileTransferHandler fth )
    {
        JButton anlagen = new JButton( functionalityProvider.getLanguageResources().getMsg( "Titel" ) + "..." );
        anlagen.addActionListener( this );
        // With the empty command, a click on the main button falls through to the last branch of
        // actionPerformed and calls addAttachmentFromDisc with "".
        anlagen.setActionCommand( "" );

        popup = new JPopupMenu();
        addFromMenu = functionalityProvider.getComponentProvider().getMenu(
                                                                     functionalityProvider.getLanguageResources().getMsg(
                                                                                                                          "AddFrom" ) );
        // The submenu starts out empty and is filled by popupMenuWillBecomeVisible.
        popup.add( addFromMenu );

        popup.addSeparator();

        removeAll = getMenuItem( "AlleLoeschen" );
        popup.add( removeAll );

        addFromClipBoard = getMenuItem( "AddFromClipboard" );
        popup.add( addFromClipBoard );

        // All three mouse events are forwarded because Swing may report the popup trigger on press
        // or on release, depending on the platform.
        mouseListener1 = new MouseAdapter()
        {

            public void mouseClicked( MouseEvent e )
            {
                handleMouseEvents( e );
            }

            public void mousePressed( MouseEvent e )
            {
                handleMouseEvents( e );
            }

            public void mouseReleased( MouseEvent e )
            {
                handleMouseEvents( e );
            }

        };

        JPanel paneButton = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        AbstractDropDownButton dropi = functionalityProvider.getComponentProvider().getDropDownButton( anlagen, popup );

        paneButton.add( dropi );

        add( paneButton, BorderLayout.WEST );

        // paneAttachments must be set here, because the scroll pane view and the transfer handler
        // below use it.
        setAttachmentPresenter( createAttachmentPresenterPanel() );
        // the AttachmentsScrollPane limits its preferred height to 5 attachment presenters
        spAttachments = new AttachmentsScrollPane();
        spAttachments.setBorder( null );
        spAttachments.setViewportBorder( null );
        spAttachments.setViewportView( paneAttachments );

        add( spAttachments, BorderLayout.CENTER );

        attachmentPopup = new JPopupMenu();

        renameAtt = getMenuItem( "Umbenennen" );
        attachmentPopup.add( renameAtt );

        openAtt = getMenuItem( "AnlageOpen" );
        attachmentPopup.add( openAtt );

        removeOne = getMenuItem( "Entfernen" );
        attachmentPopup.add( removeOne );

        dropi.addPopupMenuListener( this );
        dropi.addMouseListener( mouseListener1 );
        // The same FileTransferHandler is set on the pane and on the button, so a drop on either
        // one goes to it.
        paneAttachments.setTransferHandler( fth );
        dropi.setTransferHandler( fth );
    }

    void setAttachmentPresenter( JPanel presenter )
    {
        paneAttachments = presenter;
    }

    /**
     * Create the panel that holds the attachment presenters
     * 
     * @return JPanel
     */
    protected JPanel createAttachmentPresenterPanel()
    {
        JPanel paneAttachments = AttachmentUtils.getAttachmentPresenterPanel();
        // After any row is added or removed, the outer panel's parent is revalidated so that the
        // capped preferred height of the scroll pane is computed again. invokeLater defers this
        // until the container change has completed.
        paneAttachments.addContainerListener( new ContainerListener()
        {
            @Override
            public void componentRemoved( ContainerEvent e )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        // Here getParent resolves to the enclosing AddAttachmentsPanel's parent,
                        // because neither the Runnable nor the listener declares that method.
                        JComponent newAttParent = (JComponent)getParent();
                        if( newAttParent != null )
                        {
                            newAttParent.revalidate();
                        }
                    }
                } );
            }

            @Override
            public void componentAdded( ContainerEvent e )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        JComponent newAttParent = (JComponent)getParent();
                        if( newAttParent != null )
                        {
                            newAttParent.revalidate();
                        }
                    }
                } );
            }
        } );
        return paneAttachments;
    }

    /**
     * The key is used both to look up the visible text and as the action command that
     * actionPerformed compares against.
     */
    private JMenuItem getMenuItem( String command )
    {
        JMenuItem menuItem;
        menuItem = new JMenuItem( functionalityProvider.getLanguageResources().getMsg( command ) );
        menuItem.setActionCommand( command );
        menuItem.addActionListener( this );
        return menuItem;
    }

    /**
     * Remove all Files from the panel
     */
    public void clear()
    {
        // Going backwards keeps the indices still to be visited unchanged as components are
        // removed; each one is hidden before it is removed.
        for( int i = paneAttachments.getComponentCount() - 1; i >= 0; i-- )
        {
            paneAttachments.getComponent( i ).setVisible( false );
            paneAttachments.remove( i );
        }
    }

    /**
     * Returns attachments of the panel as list
     *
     * @return all attachments of the panel or null if there are none
     */
    public ArrayList<AttachmentDescription> getAttachments()
    {
        // Returns null only for an empty pane. The list is built from the last component to the
        // first, so it is in reverse display order, and components that are not presenters are
        // skipped.
        if( paneAttachments.getComponentCount() > 0 )
        {
            ArrayList<AttachmentDescription> attchments = new ArrayList<AttachmentDescription>();

            for( int i = paneAttachments.getComponentCount() - 1; i >= 0; i-- )
            {
                Component component = paneAttachments.getComponent( i );
                if( component instanceof AttachmentPresenter )
                {
                    AttachmentPresenter att = (AttachmentPresenter)component;

                    attchments.add( att.getAttachment() );
                }
            }
            return attchments;
        }

        return null;
    }

    /**
     * ActionListener of the base panel
     *
     * @param evt evt
     */
    public void actionPerformed( ActionEvent evt )
    {
        if( ( "AddFromClipboard" ).equals( evt.getActionCommand() ) )
        {
            // Clipboard content becomes new descriptions that pass through the same duplicate and
            // name checks in addAttachments as any other addition.
            final ArrayList<AttachmentContent> data =
                AttachmentUtils.getClipboardContent( getToolkit().getSystemClipboard(),
                                                     functionalityProvider.getLogger() );

            addAttachments( AttachmentUtils.createDescriptionsFromData( data ) );
        }
        else if( ( "AlleLoeschen" ).equals( evt.getActionCommand() ) )
        {
            clear();
        }
        else if( ( "Entfernen" ).equals( evt.getActionCommand() ) )
        {
            // "Entfernen" only exists in attachmentPopup, which is shown after handleMouseEvents
            // has set currentAtt.
            currentAtt.setVisible( false );
            paneAttachments.remove( currentAtt );
        }
        else if( ( "Umbenennen" ).equals( evt.getActionCommand() ) )
        {
            AttachmentDescription description = currentAtt.getAttachment();
            String value = requestNewFileName( description );
            // A null value means the dialog was cancelled, and the name stays unchanged; otherwise
            // the label is refreshed to show the new name.
            if( value != null )
            {
                description.setFileName( value );
                currentAtt.resetLabelText();
            }
        }
        else if( ( "AnlageOpen" ).equals( evt.getActionCommand() ) )
        {
            openCurrentAttachment();
        }
        else if( ( "Alle" ).equals( evt.getActionCommand() ) )
        {
            // remove all attachments and readd the old ones
            paneAttachments.removeAll();
            // Each entry is replaced by its clone before addAttachments, so renames made there
            // land on the clones and not on the objects first returned.
            ArrayList<AttachmentDescription> ticketAttachments = functionalityProvider.getAllTicketAttachments();

            for( int i = 0; i < ticketAttachments.size(); i++ )
            {
                ticketAttachments.set( i, ticketAttachments.get( i ).clone() ); // create a clean copy...
            }

            addAttachments( ticketAttachments );
        }
        else
        {
            // This branch receives the directory paths and the "..." placeholder from addFromMenu,
            // and the empty command from the main button.
            functionalityProvider.addAttachmentFromDisc( evt.getActionCommand() );
        }
        // Resetting here means getSelectedAttachments returns an empty list after any command.
        currentAtt = null;
    }

    /**
     * Ask the user for a new file name of an attachment
     *
     * @param description the attachment to rename
     * @return the new file name or null if the dialog was canceled
     */
    protected String requestNewFileName( AttachmentDescription description )
    {
        // showInputDialog returns null when the user cancels, which callers treat as no rename.
        return JOptionPane.showInputDialog( this,
                                            functionalityProvider.getLanguageResources().getMsg( "FileName" ) + ':',
                                            description.getFileName() );
    }

    /**
     * Set the attachments of a ticket
     *
     * @param ticketAttachments ticketAttachments
     * @param stepAttachments stepAttachments
     */
    public void setTicketAttachments( ArrayList<AttachmentDescription> ticketAttachments,
                                      ArrayList<AttachmentDescription> stepAttachments )
    {
        // When the ticket has no attachments, this method does nothing, and stepAttachments are
        // not added either.
        if( ticketAttachments != null && ticketAttachments.size() > 0 )
        {
            ticketAttachmentsMenu = functionalityProvider.getComponentProvider().getMenu(
                                                                         functionalityProvider.getLanguageResources().getMsg(
                                                                                                                              "AttsHinzuAuf" ) );
            // Index 1 puts this menu right after addFromMenu and before the separator.
            popup.insert( ticketAttachmentsMenu, 1 );

            // Sorts the caller's list in place.
            Collections.sort( ticketAttachments, AttachmentSorter.getInstance() );

            for( int i = 0; i < ticketAttachments.size(); i++ )
            {
                AttachmentDescription att = ticketAttachments.get( i );

                // Ticket attachments already in the step list, by indexOf and so by equals, get no
                // menu item. Each remaining one gets an InsertAttachmentAction with an icon chosen
                // by file extension.
                if( stepAttachments == null || stepAttachments.indexOf( att ) == -1 )
                {
                    JMenuItem menuItem = new JMenuItem( new InsertAttachmentAction( att, this ) );
                    menuItem.setIcon( AttachmentFileTypeRenderer.getIcon( att.getFileExtension() ) );
                    ticketAttachmentsMenu.add( menuItem );
                }
            }

            if( stepAttachments != null )
            {
                addAttachments( stepAttachments );
            }

            // The "Alle" item depends on the full ticket list size, counting entries that were
            // filtered out above.
            if( ticketAttachments.size() > 1 )
            {
                ticketAttachmentsMenu.addSeparator();

                ticketAttachmentsMenu.add( getMenuItem( "Alle" ) );
            }
        }
    }

    /**
     * Add more attachments
     *
     * @param newAttachments newAttachments
     */
    @SuppressWarnings("cast")
    public void addAttachments( ArrayList<AttachmentDescription> newAttachments )
    {
        nextAttachment:
        for( int i = 0; i < newAttachments.size(); i++ )
        {
            AttachmentDescription newAttachment = newAttachments.get( i );

            // Rebuilt for each new entry, so it includes presenters added earlier in this same
            // call; two new entries with the same name therefore get different suffixes.
            ArrayList<AttachmentDescription> availableAttachments = new ArrayList<AttachmentDescription>();
            for( int n = 0; n < paneAttachments.getComponentCount(); n++ )
            {
                Component component = paneAttachments.getComponent( n );
                if( component instanceof AttachmentPresenter )
                {
                    AttachmentPresenter att = (AttachmentPresenter)component;
                    // Duplicates are found by equals on the data. An entry with null data is never
                    // skipped, but it still gets the name check below.
                    if( newAttachment.getData() != null && newAttachment.getData().equals( att.getAttachment().getData() ) )
                    {
                        // A match skips only this entry; later entries in newAttachments are still
                        // added.
                        continue nextAttachment;
                    }
                    availableAttachments.add( att.getAttachment() );
                }
            }

            // For example, if "report.pdf" is already shown, case-insensitively, and the name
            // parts are "report" and ".pdf", the loop tries "report(1).pdf", then "report(2).pdf",
            // and so on until the name is free.
            int counter = 0;
            String name = newAttachment.getPrefixedNameWithExtension();
            while( isNameInList( name, availableAttachments ) )
            {
                counter++;
                name = newAttachment.getPrefixedNameWithoutExtension() + "(" + counter + ")"
                    + newAttachment.getFileExtension();
            }
            // The chosen name goes into the prefixed name when an owner id is set, and into the
            // file name otherwise.
            if( newAttachment.getOwnerId() != null )
            {
                newAttachment.setPrefixedNameWithExtension( name );
            }
            else
            {
                newAttachment.setFileName( name );
            }

            addAttachmentPresenter( newAttachment );
        }
    }

    /**
     * Override this method to change the ui
     *
     * @param newAttachment the attachment to display
     */
    protected void addAttachmentPresenter( AttachmentDescription newAttachment )
    {
        AttachmentPresenter presenter1 = new AttachmentPresenter( newAttachment, functionalityProvider );
        // Attaching the shared listener lets a popup trigger on this row open attachmentPopup.
        presenter1.addMouseListener( mouseListener1 );

        presenter1.setVisible( false );
        paneAttachments.add( presenter1 );
        presenter1.setVisible( true );

        // The listeners are set up after the presenter has been added to the pane, and activation
        // is set to need two clicks.
        presenter1.initListeners();
        presenter1.setActivationClickCount( 2 );
    }

    /**
     * The comparison ignores case and uses each shown attachment's prefixed name with extension.
     */
    private boolean isNameInList( String name, ArrayList<AttachmentDescription> availableAttachments )
    {
        for( AttachmentDescription att : availableAttachments )
        {
            if( name.equalsIgnoreCase( att.getPrefixedNameWithExtension() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        // These enable states are recomputed every time the button popup opens, so they follow the
        // current pane and clipboard.
        removeAll.setEnabled( paneAttachments.getComponentCount() > 0 );

        addFromClipBoard.setEnabled( AttachmentUtils.isFileAvailable( getToolkit().getSystemClipboard(),
                                                                      functionalityProvider.getLogger() ) );

        // Each non-null path becomes an item. Since no action command is set, the item reports its
        // text, the path, to actionPerformed. If there are no paths, a single "..." item is added
        // instead.
        String[] paths = functionalityProvider.getDirectoryData().getDirectoryPaths();
        addFromMenu.removeAll();

        for( int i = 0; i < paths.length; i++ )
        {
            if( paths[i] != null )
            {
                JMenuItem menItem = new JMenuItem( paths[i] );
                menItem.addActionListener( this );
                addFromMenu.add( menItem );
            }
        }

        if( addFromMenu.getComponentCount() == 0 )
        {
            JMenuItem menItem = new JMenuItem( "..." );
            menItem.addActionListener( this );
            addFromMenu.add( menItem );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void popupMenuCanceled( PopupMenuEvent e )
    {
    }

    /**
     * Only popup triggers over a presenter are handled; events from the drop-down button reach
     * this method but are ignored.
     */
    private void handleMouseEvents( MouseEvent e )
    {
        if( e.isPopupTrigger() )
        {
            Component compo = e.getComponent();
            if( compo instanceof AttachmentPresenter )
            {
                currentAtt = (AttachmentPresenter)compo;
                AttachmentDescription description = currentAtt.getAttachment();

                // Open is disabled when the data exists but is not file data, or when the
                // presenter disallows it; with null data, only isOpenAllowed decides.
                boolean openDenied =
                    ( description.getData() != null && !description.getData().isFileData() );
                openAtt.setEnabled( !openDenied && currentAtt.isOpenAllowed() );
                removeOne.setEnabled( true );
                renameAtt.setEnabled( true );

                attachmentPopup.show( e.getComponent(), e.getX(), e.getY() );
            }
        }
    }

    /**
     * Open the attachment at the current position
     */
    private void openCurrentAttachment()
    {
        // The single current attachment is wrapped in a list because openAttachment takes a list.
        AttachmentDescription description = currentAtt.getAttachment();

        ArrayList<AttachmentDescription> atts = new ArrayList<AttachmentDescription>();
        atts.add( description );

        functionalityProvider.openAttachment( atts );
    }

    @Override
    public ArrayList<AttachmentDescription> getSelectedAttachments()
    {
        // Holds at most one element, and is empty when no presenter is current.
        ArrayList<AttachmentDescription> list = new ArrayList<AttachmentDescription>();
        if( currentAtt != null )
        {
            list.add( currentAtt.getAttachment() );
        }
        return list;
    }

    void setCurrentAttachment( AttachmentPresenter pres )
    {
        currentAtt = pres;
    }
}
