package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.constants.TicketColumnConstants;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.EscalationDisplay;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

import inet.HelpDeskClient;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabellenmodell für die Anzeige von {@link TicketValues} Tickets in einer Tabelle.
 */
public class OrderDataTableModel extends TableSortModel implements TicketTableModel, TicketColumnConstants {
    /**
     * Fixed columns are indexed 0 to 45. Active optional fields add columns after them, and
     * additional columns follow those. Example: with no optional field active and 3 additional
     * columns, getColumnCount returns 49, and column 47 reads additional column 1.
     */
    private static final int DEFAULT_COLUMN_COUNT = 46;

    /**
     * Hält optionale Ticket-Felder. Kann verwendet werden um deren Nutzung an/aus zu knipsen.
     */
    public static enum OptionalFields {
        /**
         * Frei definierbares Ticketfeld 5.
         */
        PREDEFINED_TICKETFIELD5("BunFeld5", false);

        /**
         * Name der Spalte.
         */
        private final String name;

        /**
         * Hält, ob das Feld angezeigt wird oder nicht.
         */
        private boolean inUse;

        /**
         * Standard-Konstruktor.
         * @param name Name des Feldes.
         * @param inUse Ist es aktiv?
         */
        private OptionalFields(String name, boolean inUse) {
            // The name is matched exactly by markOptinalColumn and must be unique among the
            // constants, because only the first match is activated.
            this.name = name;
            this.inUse = inUse;
        }

        /**
         * Ist es in Benutzung?
         * @return <code>true</code>, wenn es benutzt wird.
         */
        public boolean inUse() {
            // Each enum constant exists once per JVM, so this state is shared by every table
            // model. It is not stored per instance.
            return inUse;
        }

    }

    /**
     * Das Standard-Format für eine Zahl, in diesem Fall die Ticketnummer.
     */
    private Format numberFormat = HelpDeskClient.getFormatInstance(12);

    /**
     * Weitere Spalten für die Ticketdaten.
     */
    private ArrayList<AdditionalTicketTableColumn> additionalColumns;

    /**
     * Liste von Werte-Providers für Tabellenfelder.
     */
    private List<TableColumnValueProvider> customValueProviders;

    /**
     * Standardkonstruktor.
     * @param additionalColumns weitere Tabellenspalten für die Ticketdaten.
     * @param customValueProviders Liste von Werte-Providers für die Tabellenfelder. 
     */
    public OrderDataTableModel(ArrayList<AdditionalTicketTableColumn> additionalColumns,
            List<TableColumnValueProvider> customValueProviders) {
        // additionalColumns must not be null here, because size() is called on it below.
        // getColumnCount itself tolerates null.
        this.additionalColumns = additionalColumns;
        this.customValueProviders = customValueProviders;
        // The base model is only re-sized when there are extra columns. The array passed carries
        // nothing but the full column count.
        if (additionalColumns.size() > 0) {
            setDataVector(null, new Object[getColumnCount()]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAtIntern(int row, int column) {
        // The row is used as a model index here, without modelIndex, unlike getTicketAtRow. A
        // negative column is not rejected here; it finds no match below and yields null.
        if (row > -1 && row < rows.size() && column < getColumnCount()) {
            return getValueAtIntern((TicketProcessingModelImpl) rows.elementAt(row), column);
        }
        return null;
    }

    /**
     * Gibt den Wert an einer Position eines Tickets zurück. 
     * Wird kein Wert gefunden, so wird <code>null</code> zurückgegeben.
     * Diese Methode kümmert sich darum, dass ggf. Spalten von TableColumnValueProvider-Plugins
     * angezeigt werden. 
     * @param ticket Auf welchem Ticket operiert wird.
     * @param column um welche Spalte bzw. Position geht es.
     * @return Den gesuchten Wert, bzw. <code>null</code>, wenn nichts gefunden wurde.
     */
    @SuppressWarnings("deprecation")
    private Object getValueAtIntern(TicketProcessingModelImpl ticket, int column) {
        // Providers are asked before the built-in switch. A provider that claims a built-in index
        // overrides it, and the first matching provider in list order wins.
        if (customValueProviders != null) {
            for (TableColumnValueProvider provider : customValueProviders) {
                if (provider.isProviderFor(column)) {
                    return provider.getValueAt(ticket, column);
                }
            }
        }
        // These indices are the column contract relied on by the rest of the table. Inserting or
        // reordering a case shifts every later column and the start of the additional columns.
        switch (column) {
        case 0:
            return ticket.getPriority();
        case 1:
            return ticket.getStatus();
        case 2:
            return ticket.getData().getDeadlineState();
        case 3:
            return ticket.getData().getAttachments();
        case 4:
            return ticket.getCategory();
        case 5:
            String subject = ticket.getData().getSubject();
            // A workflow id above zero marks a workflow ticket. If the id equals the ticket's own
            // id, the ticket is the workflow main ticket and only gets the main prefix. Otherwise
            // it is a sub ticket and the formatted workflow number is prefixed as well.
            Integer workflowNumber = ticket.getData().getWorkFlowId();
            if (workflowNumber != null && workflowNumber > 0) {
                if (workflowNumber.equals(ticket.getTicketId())) {
                    subject = HelpDeskClient.getTranslation("WorkFlowMain") + subject;
                } else {
                    subject = HelpDeskClient.getTranslation("WorkFlowSub") + numberFormat.format(workflowNumber) + " "
                            + subject;
                }
            }
            return subject;
        case 6:
            // Tickets without an owner show an empty string rather than null in every owner
            // column.
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getSurname(); //$NON-NLS-1$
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
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getUsername(); //$NON-NLS-1$
        case 15:
            return ticket.getData().getIdentifier();
        case 16:
            return ticket.getResource();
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
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getUsergroup().getName(); //$NON-NLS-1$
        case 23:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getFirstname(); //$NON-NLS-1$
        case 24:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getTelefon(); //$NON-NLS-1$
        case 25:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomer().getName(); //$NON-NLS-1$
        case 26:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getDepartment(); //$NON-NLS-1$
        case 27:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCostcenter(); //$NON-NLS-1$
        case 28:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomizationField1(); //$NON-NLS-1$
        case 29:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomizationField2(); //$NON-NLS-1$
        case 30:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomizationField3(); //$NON-NLS-1$
        case 31:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomizationField4(); //$NON-NLS-1$
        case 32:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomizationField5(); //$NON-NLS-1$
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
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getCustomer().getComment(); //$NON-NLS-1$
        case 40:
            return ticket.getData().getSumOfTime();
        case 41:
            return ticket.getData().getTargetTime();
        case 42:
            // A ticket without an escalation state yields a null escalation date.
            EscalationDisplay escadisp = ticket.getData().getEscalationState();
            return escadisp != null ? escadisp.getEscalationDate() : null;
        case 43:
            return ticket.getData().getEscalationState();
        case 44:
            return ticket.getTicketOwner() == null ? "" : ticket.getTicketOwner().getComputername(); //$NON-NLS-1$
        case 45:
            return ticket.getData().getTerminTime();
        case 46:
            // If ticket field 5 is not in use, column 46 falls through to the lookup below and
            // becomes the first additional column.
            if (OptionalFields.PREDEFINED_TICKETFIELD5.inUse) {
                return ticket.getData().getCustomizationField5();
            }
        }
        if (column < getColumnCount()) {
            // Example: with 47 default columns, column 48 maps to additional column 1. Indices
            // below the default count give a negative value and are rejected.
            int colIndex = column - getDefaultColumnCount();
            if (colIndex < additionalColumns.size() && colIndex >= 0) {
                return additionalColumns.get(colIndex).getValue(ticket);
            }
            return null;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        // Recomputed on each call, so activating an optional field changes the count of models
        // that already exist.
        return getDefaultColumnCount() + (additionalColumns != null ? additionalColumns.size() : 0);
    }

    /**
     * Erzeugt ein Array, welches die darzustellenden Werte innerhalb einer Reihe
     * beinhaltet.
     * @param ticket das Ticket
     * @return ein Array, welches die darzustellenden Werte innerhalb einer Reihe
     * beinhaltet.
     */
    public Object[] ticketDataToArray(TicketProcessingModelImpl ticket) {
        // The row is built through the same lookup as single cells, so provider values and
        // additional columns are included.
        Object data[] = new Object[getColumnCount()];
        for (int i = 0; i < data.length; i++) {
            data[i] = getValueAtIntern(ticket, i);
        }
        return data;
    }

    /**
     * Liefert das Ticket in einer bestimmten Reihe der Tabelle
     * @param row die Reihe
     * @return das Ticket
     */
    @Override
    public TicketProcessingModelImpl getTicketAtRow(int row) {
        // The bounds are checked against the raw row before it is turned from a view index into a
        // model index.
        if (row < rows.size() && row >= 0) {
            row = modelIndex(row);
            return (TicketProcessingModelImpl) rows.elementAt(row);
        }
        return null;
    }

    /**
     * Entfernt das angegebene Ticket aus dem Model.
     * @param ticket Das zu entfernende Ticket. 
     */
    public void removeTicket(TicketProcessingModelImpl ticket) {
        // Uses the list's equality lookup, so only the first equal entry is removed. A ticket that
        // is not contained is ignored.
        int row = rows.indexOf(ticket);
        if (row != -1) {
            removeRow(row);
        }
    }

    /**
     * Fügt ein neues Ticket hinzu.
     * @param ticket das einzufügende Ticket. 
     */
    public void addRow(TicketProcessingModelImpl ticket) {
        // The old size is the index of the new row, which is why it is read before the add.
        int rowCount = rows.size();
        rows.add(ticket);
        super.fireTableRowsInserted(rowCount, rowCount);
    }

    /**
     * Sucht nach einem bestimmten Ticket. Beinhaltet die Tabelle den als Parameter</br>
     * übergebenen Ticketwert, so wird das zugehörige Ticketobjekt selektiert.
     * @param keyTicket das zu selektierende Schlüsselticket
     * @return wurde das Ticket gefunden.
     */
    public boolean selectRow(TicketViewModel keyTicket) {
        int index = findTicketIndex(keyTicket.getTicketId());
        if (index > -1) {
            // findTicketIndex returns a model index. It must be converted to the view row before
            // selecting, or sorting would select the wrong row.
            int row = getViewIndex(index);
            // The row is added to the existing selection; other selected rows stay selected.
            getTableHeader().getTable().getSelectionModel().addSelectionInterval(row, row);
            return true;
        }
        return false;
    }

    /**
     * Seach after a specific ticket.
     * @param searchedId the searched ticketId
     * @return the rowindex in the applicationModel (not the view), or -1, if not found
     */
    private int findTicketIndex(Integer searchedId) {
        int row;
        for (row = 0; row < rows.size(); row++) {
            TicketViewModel ticket = (TicketViewModel) rows.elementAt(row);
            // The first ticket with an equal id ends the search. If the loop runs through, row
            // equals rows.size() and -1 is returned.
            if (ticket.getTicketId().equals(searchedId)) {
                break;
            }
        }
        if (row < rows.size()) {
            return row;
        }
        return -1;
    }

    /**
     * Gibt die Standard-Anzahl der Spalten aus.
     * @return die Standard-Anzahl der Spalten
     */
    public static int getDefaultColumnCount() {
        // Counted on every call, because inUse can change while the program runs.
        int optionalColumnCount = 0;
        for (OptionalFields field : OptionalFields.values()) {
            if (field.inUse) {
                optionalColumnCount++;
            }
        }
        return DEFAULT_COLUMN_COUNT + optionalColumnCount;
    }

    /**
     * Setzt ein optionales (User-)Feld auf aktiv.
     * @param fieldName Feldname, der aktiviert werden soll.
     */
    public static void markOptinalColumn(String fieldName) {
        for (OptionalFields field : OptionalFields.values()) {
            // Comparison is exact and case-sensitive. An unknown or null name changes nothing.
            if (field.name.equals(fieldName)) {
                // Activation is global and cannot be undone from this class, since inUse is never
                // set back to false.
                field.inUse = true;
                break;
            }
        }
    }
}
