package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.constants.TicketColumnConstants;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

import inet.HelpDeskClient;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Table model for the ticket list. Column indices 0 to 44 are fixed ticket fields, then any
 * optional columns in use, then the additional columns. Providers in customValueProviders can
 * override any index.
 */
public class OrderDataTableModel extends TableSortModel implements TicketTableModel, TicketColumnConstants
{
    /**
     * Diese Klasse kann aufgrund der statischen Verwaltung nur für EINEN Client
     * auf einem System verwendet werden.
     * Um eine Verwendung für weitere Clients zu ermöglichen muss auf die Verwendung des statischen Feldes und
     * der daran gekoppelten Funktionalität verzichtet werden.
     */
    public static enum OptionalFields
    {
        /**
         * The string is the key matched by markOptinalColumn. The field starts unused, so column
         * 45 is not part of the default count until it is marked.
         */
        PREDEFINED_TICKETFIELD5 ("BunFeld5", false);
        
        private final String name;
        
        /**
         * This is not final because markOptinalColumn flips it at runtime. Being enum state, the
         * flag is shared by every model in the JVM.
         */
        private boolean inUse;
        
        private OptionalFields(String name, boolean inUse)
        {
            this.name = name;
            this.inUse = inUse;
        }
        
        public boolean inUse ()
        {
            return inUse;
        }
    }
    
    
    /**
     * This is the count of fixed columns, indices 0 to 44. Optional columns in use are added to it
     * in getDefaultColumnCount.
     */
    private final static int DEFAULT_COLUMN_COUNT = 45;
    
    /**
     * Formatter for the workflow ticket id.
     */
    private Format numberFormat = HelpDeskClient.getFormatInstance( 12 );
    
    /**
     * Enthält die zusätzlichen zu interpretierenden Spalten.
     */
    private ArrayList<AdditionalTicketTableColumn> additionalColumns;
    
    private List<TableColumnValueProvider> customValueProviders;
    
    /**
     * Creates the model with the additional columns and custom value providers.
     * 
     * @param additionalColumns the additional columns which follow the default columns
     * @param customValueProviders providers which may supply the values of single columns, can be null
     */
    public OrderDataTableModel( ArrayList<AdditionalTicketTableColumn> additionalColumns,
            List<TableColumnValueProvider> customValueProviders )
    {
        this.additionalColumns = additionalColumns;
        this.customValueProviders = customValueProviders;
        if( additionalColumns.size() > 0 )
        {
            // This is only done when additional columns widen the table. The array length carries
            // the full count, for example 45 + 3 = 48 columns.
            setDataVector( null, new Object[getColumnCount()] );
        }
    }

    public Object getValueAtIntern( int row, int column )
    {
        // Here row is a model index, used without modelIndex conversion, unlike getTicketAtRow.
        // Out of range rows and columns at or beyond the count give null.
        if( row > -1 && row < rows.size() && column < getColumnCount() )
        {
            return getValueAtIntern( (TicketProcessingModelImpl)rows.elementAt( row ), column );
        }
        return null;
    }
    /**
     * Gibt den zur Spalte passenden Wert aus einem Ticket zurück.
     */
    private Object getValueAtIntern( TicketProcessingModelImpl ticket, int column )
    {
        // Providers are checked before the built-in columns, and the first one that claims the
        // column wins. A provider can therefore replace any fixed or additional column.
        if ( customValueProviders != null )
        {
            for( TableColumnValueProvider provider : customValueProviders )
            {
                if ( provider.isProviderFor( column ) )
                {
                    return provider.getValueAt( ticket, column );
                }
                
            }
        }

        switch( column )
        {
            case 0:
                return ticket.getPriority(); 
            case 1:
                return ticket.getStatus();
            case 2:
                return ticket.getData().getDeadlineState(); 
            case 3:
                return ticket.getData().getAttachments();
            case 4:
                return ticket.getData().getCategory();
            case 5:
                String subject = ticket.getData().getSubject();
                Integer workflowNumber = ticket.getData().getWorkFlowId();
                // For workflow tickets the subject is prefixed. The main ticket, whose id equals
                // the workflow id, gets the main marker. Sub tickets get the sub marker plus the
                // formatted workflow id.
                if ( workflowNumber != null && workflowNumber.intValue() > 0 )
                {
                    if ( workflowNumber.equals( ticket.getTicketId() ) )
                    {
                        subject = HelpDeskClient.getTranslation( "WorkFlowMain" ) + subject;
                    }
                    else
                    {
                        subject = HelpDeskClient.getTranslation( "WorkFlowSub" ) + numberFormat.format( workflowNumber ) + " " + subject;
                    }
                }
                return subject;
            case 6:
                // Owner columns return an empty string, not null, when the ticket has no owner.
                return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getSurname();
            case 7:
                return ticket.getData().getLastProcessor();
            case 8:
                return ticket.getData().getLastProcessingTime();
            case 9:
                return ticket.getPriority();
            case 10:
                return ticket.getData().getDeadline();
            case 11:
                return ticket.getData().getReminderTime();
            case 12:
                return ticket.getData().getCreationTime(); 
            case 13:
                return ticket.getTicketId();
            case 14:
                return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getUsername();
            case 15:
                return ticket.getData().getIdentifier();  
            case 16:  
                return ticket.getResource().getName();
            case 17:
                return ticket.getStatus().getName();
            case 18:
                return ticket.getData().getCustomizationField1();
            case 19:
                return ticket.getData().getCustomizationField2();
            case 20:
                return ticket.getData().getCustomizationField3();
            case 21:
                return ticket.getData().getCustomizationField4();
            case 22: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getUsergroup().getName();
            case 23:
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getFirstname();
            case 24: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getTelefon();
            case 25: 
                 return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomer().getName();
            case 26: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getDepartment();
            case 27: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCostcenter();
            case 28: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomizationField1();
            case 29: 
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomizationField2();
            case 30:   
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomizationField3();
            case 31:  
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomizationField4();
            case 32:  
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomizationField5();
            case 33:  
                return ticket.getData().getSubOrders();
            case 34:
                return ticket.getClassification();
            case 35:
                return ticket.getClassification().getName();
              
            case 36:
                return ticket.getItilData().getItilType();
            case 37:
                return ticket.getItilData().getItilType().getName();
            case 38:
                return ticket.getItilData().getLinkCount();
            case 39:
                return ticket.getTicketOwner() == null ? "" :  ticket.getTicketOwner().getCustomer().getComment();
            case 40: 
                return ticket.getData().getSumOfTime();
            case 41: 
            	return ticket.getData().getTargetTime();
            case 42: 
            {
                EscalationDisplay escadisp = ticket.getData().getEscalationState();
                if(escadisp!= null){
                	return escadisp.getEscalationDate();
                }
                return null;
            }
            case 43: 
                return ticket.getData().getEscalationState();
            case 44:
            	return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getComputername();
            // Column 45 only exists while PREDEFINED_TICKETFIELD5 is in use. Otherwise the break
            // drops through to the additional columns, where 45 - 45 maps to additional column 0.
            case 45:
                // optional column, only filled if marked as in use
                if( OptionalFields.PREDEFINED_TICKETFIELD5.inUse )
                {
                    return ticket.getData().getCustomizationField5();
                }
                break;
        }
        // Indices past the fixed and optional columns map to additional columns. With field5 in
        // use the default count is 46, so column 47 reads additional column 1.
        if( column < getColumnCount() )
        {
            return additionalColumns.get( column - getDefaultColumnCount() ).getValue( ticket );
        }
        
        return null;
    }
    
    
    
    /**
     * Gibt die Anzahl der Spalten zurück.
     */
    @Override
    public int getColumnCount()
    {
        return getDefaultColumnCount() + ( additionalColumns != null ? additionalColumns.size() : 0 );
    }
    
    /**
     * Es wird die komplette Tabellenzeile auf einen Schlag mit Daten gefüllt.
     * 
     * @param ticket das Ticket der Zeile
     * @return die Werte aller Spalten
     */
    public Object[] ticketDataToArray( TicketProcessingModelImpl ticket )
    {
        
        // One slot per column, including optional and additional ones, filled through the same
        // lookup as single cells.
        Object[] data = new Object[this.getColumnCount()];
        for( int i = 0; i < data.length; i++ )
        {
            data[i] = getValueAtIntern( ticket, i );
        }
        return data;
    }
  
    
    
    /**
     * Returns the ticket of the given row index.
     * @param row the view row index
     * @return the ticket of the matching model row or null
     */
    @Override
    public TicketProcessingModelImpl getTicketAtRow( int row )
    {
        // The bounds are checked against the view row first, and only then converted to the model
        // index.
        if(row < rows.size() && row >= 0)
        {
            row = modelIndex(row);
            return (TicketProcessingModelImpl )rows.elementAt( row );
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Entfernt das gegebene Ticket aus der Tabelle, sofern es in dieser enthalten ist.
     * @param ticket  
     */
    public void removeTicket( TicketProcessingModelImpl ticket )
    {
        // indexOf matches by equals and only the first occurrence is removed. A ticket not in the
        // table is ignored.
        int row = rows.indexOf( ticket );
        if( row != -1 )
        {
            removeRow( row );
        }
    }
    
   
    /**
     * Adds a row with the given ticket.
     * @param ticket the ticket to add
     */
    public void addRow( TicketProcessingModelImpl ticket )
    {
        // The size before adding is the index of the new row, which the insert event reports.
        int rowCount = this.rows.size();
        this.rows.add( ticket );
        fireTableRowsInserted( rowCount, rowCount );
    }
    
    
   
    /**
     * Selektiert die Zeile mit dem gegebenen Key Ticket, sofern möglich
     * @param keyTicket
     * @return true - Zeile in Tabelle enthalten;
     *         false - Zeile nicht in Tabelle enthalten 
     */
    public boolean selectRow( TicketProcessingModelImpl keyTicket )
    {
       
          // This matches by ticket id, not identity, so a different instance of the same ticket is
          // found. The model index is converted to the view index before selecting.
          int index = findTicketIndex( keyTicket.getTicketId() );
          if( index > -1 )
          {
             int row = getViewIndex( index );
             // addSelectionInterval extends the current selection; rows selected earlier stay
             // selected.
             getTableHeader().getTable().
             getSelectionModel().addSelectionInterval( row, row );
             return true;
          }
          else
          {
             return false;
          }
    }
    
    /**
     * Findet das Ticket mit der gegebenen ID
     * @param searchedId ID des zu suchenden Tickets
     * @return Index des ersten gefundenen Tickets mit der gegebenen ID oder 
     *         -1 wenn kein Ticket mit der gegebenen ID gefunden wurde
     */
    private int findTicketIndex( Integer searchedId)
    {
        TicketProcessingModelImpl ticket;
        for ( int index = 0; index < rows.size(); index++ )
        {
            ticket = (TicketProcessingModelImpl )rows.elementAt( index );
            if( ticket.getTicketId().equals( searchedId ) )
            {
                return index;
            }
        }
        return -1; 
    }
    
   
    /**
     * Die Methode errechnet die Anzahl der standardmäßig verfügbaren Spalten, zzgl. der (optionalen) 
     * Spalten, die zur Verwendung vorgesehen sind.
     * @see #markOptinalColumn(String)
     * @see OptionalFields
     */
    public static int getDefaultColumnCount()
    {
        // The result depends on the static inUse flags, so all models share it. A model created
        // before markOptinalColumn sees a different width afterwards.
        int optinalColumnCount = 0;
        for( OptionalFields field : OptionalFields.values() )
        {
            if (field.inUse)
            {
                optinalColumnCount++;
            }
        }
        return DEFAULT_COLUMN_COUNT + optinalColumnCount;
    }
    
    /**
     * Markiert eine optionale Spalte der Ticket Tabelle als zu verwenden.
     * 
     * @param fieldName The name of the column that should be used.
     * @see #getDefaultColumnCount()
     * @see #getValueAtIntern(TicketProcessingModelImpl, int)
     * @see OptionalFields
     */
    public static void markOptinalColumn( String fieldName )
    {
        // Only the first field with a matching name is marked, and unknown names change nothing.
        // Marking cannot be undone here.
        for( OptionalFields field : OptionalFields.values() )
        {
            if(field.name.equals(fieldName))
            {
                field.inUse = true;
                break;
            }
        }
    }

}
