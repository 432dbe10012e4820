package com.inet.helpdesk.plugins.attachments.client.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler;
import com.inet.helpdesk.plugins.attachments.client.AttachmentSelectionProvider;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentTableModel;
import com.inet.helpdesk.plugins.attachments.client.gui.model.TablePanelDefinitions;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

/**
 * The tab of the desktop client that lists the attachments of a ticket or device in a table. A double click opens the
 * selected attachments; the buttons open, save, add and delete them as the table definition allows.
 */
public class AttachmentTab extends JPanel implements AttachmentSelectionProvider {

    private final AttachmentListHandler handler;

    private final AttachmentFilter      filter;

    private JTable                      table;

    private AttachmentTableModel        model;

    /**
     * Creates the tab; {@link #init(TablePanelDefinitions, TransferHandler)} builds its content.
     * @param handler the handler that loads and changes the attachments
     * @param filter the filter that decides how attachments may be opened
     */
    public AttachmentTab( AttachmentListHandler handler, AttachmentFilter filter ) {
        super( new BorderLayout() );
        this.handler = handler;
        this.filter = filter;
    }

    /**
     * Builds the table and the buttons.
     * @param tableDef the columns and the model of the table
     * @param transferHandler the handler for drag and drop, or null if the attachments can not be changed
     */
    public void init( TablePanelDefinitions tableDef, TransferHandler transferHandler ) {
        removeAll();
        model = tableDef.getTableModel();
        table = new JTable( model, tableDef.getTableColumnModel() );
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        table.setFillsViewportHeight( true );
        table.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                if( e.getClickCount() == 2 && !getSelectedAttachments().isEmpty() ) {
                    handler.openAttachment( getSelectedAttachments() );
                }
            }
        } );
        JScrollPane scroll = new JScrollPane( table );
        if( tableDef.getPrefferedSize() != null ) {
            scroll.setPreferredSize( tableDef.getPrefferedSize() );
        }
        if( transferHandler != null ) {
            table.setTransferHandler( transferHandler );
            table.setDragEnabled( true );
            scroll.setTransferHandler( transferHandler );
        }
        add( scroll, BorderLayout.CENTER );

        if( tableDef.showButtons() ) {
            JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
            buttons.add( createButton( "AnlageOpen", () -> handler.openAttachment( getSelectedAttachments() ), true ) );
            buttons.add( createButton( "Save", () -> handler.saveAttachmentsLocal( getSelectedAttachments(), null, this ), true ) );
            if( handler.isAddable() ) {
                buttons.add( createButton( "Titel", () -> handler.addAttachmentFromDisc( null ), false ) );
            }
            if( handler.attachmentsDeletable() ) {
                buttons.add( createButton( "Entfernen", () -> handler.deleteAttachment( getSelectedAttachments() ), true ) );
            }
            add( buttons, BorderLayout.SOUTH );
        }
        revalidate();
    }

    /**
     * Creates a button.
     * @param key the key of its text
     * @param action what the button does
     * @param needsSelection whether the button works only with selected attachments
     * @return the button
     */
    private JButton createButton( String key, Runnable action, boolean needsSelection ) {
        JButton button = new JButton( handler.getLanguageResources().getMsg( key ) );
        button.addActionListener( e -> {
            if( !needsSelection || !getSelectedAttachments().isEmpty() ) {
                action.run();
            }
        } );
        return button;
    }

    @Override
    public ArrayList<AttachmentDescription> getSelectedAttachments() {
        ArrayList<AttachmentDescription> selected = new ArrayList<>();
        if( table != null ) {
            for( int row : table.getSelectedRows() ) {
                selected.add( model.getRow( table.convertRowIndexToModel( row ) ) );
            }
        }
        return selected;
    }
}
