package srv.controller;

import com.inet.helpdesk.data.ActionDataProvider;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Iterator;

import srv.ListResultSet;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.AttributeCache;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Resource;

/**
 * Keeps rows in a singly linked list sorted by primary, then secondary, attribute. firstRow is an
 * empty head node. The iterator returns 8-column arrays in the order of COLUMN_NAMES_TREE.
 */
public class Fetcher implements Iterator<Object[]> {

    /** Spaltentypen des ResultSets. */
    private final static int[] COLUMN_DATA_TYPS_TREE =
                    {Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                     Types.INTEGER, Types.INTEGER};

    /** Spaltennamen des ResultSets. */
    private final static String[] COLUMN_NAMES_TREE =
                    {"p", "s", "pID", "sID", "anzahl", "unseen", "version", "highlight"};

    /** Wurzeelement des Baumes. */
    private Row firstRow = new Row(null, null, 0, 0, 0, false);

    /** aktuelle Row */
    private Row currentRow;

    /**
     * Konstruktor
     *
     * @param buendel interface auf alle Auftragsbuendel
     * @param workflows optionale Workflows, die am Ende angehaengt werden
     * @param resourcen die Ressourcen, auf die gefiltert wird
     * @param primaerTyp Option (Bsp. Status) nach welcher gruppiert werden soll.
     * @param sekundaerTyp optionale zweite Gruppierungsebene
     */
    public Fetcher(TypespecificIntMap<Auftrag> buendel, TypespecificIntMap<WorkFlow> workflows, int[] resourcen,
                   Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp) {
        int[] unseen = ActionDataProvider.getUnseenStates();
        for (Auftrag auf : buendel.getValueList()) {
            // Schleife ueber alle Buendel (die das gewuenschte Resourcenset besitzen)
            if (auf != null && OpenOrderController.orderAvailable(resourcen, auf)) {
                AuftragsAttribut primary = auf.getAttribut(primaerTyp);
                AuftragsAttribut secondary = sekundaerTyp != null ? auf.getAttribut(sekundaerTyp) : null;
                boolean unread = isUnseenState(auf.getStatus(), unseen);
                // Highlighted only when unread and the priority key is above 99. For example,
                // priority 100 unread gives true, and priority 100 read gives false.
                boolean high = unread && (auf.getPriority().getKey() > 99);
                appendOrderDataToRows(primary, secondary, unread, high, auf.getVersion());
            }
        }
        if (workflows != null) {
            // goto the last entry row
            Row lastRow = firstRow;
            // Workflow rows are appended after all sorted rows. They are not merged or sorted
            // among them.
            while (lastRow.next != null) {
                lastRow = lastRow.next;
            }
            int[] workFlowIDs = workflows.getSortetKeys();
            for (int i = 0; i < workFlowIDs.length; i++) {
                WorkFlow workflow = workflows.get(workFlowIDs[i]);
                if (workflow.canGet(resourcen)) {
                    // Workflow rows are built from their stored data arrays, and getData returns
                    // those arrays unchanged.
                    lastRow.next = new Row(workflow.getData(), primaerTyp, sekundaerTyp);
                    lastRow = lastRow.next;
                }
            }

        }
        // Starts at the head node, so the first next() returns the first real row.
        currentRow = firstRow;
    }

    /**
     * Konstruktor
     *
     * @param type Option (Bsp. Status) nach welcher gruppiert werden soll.
     * @param availableAttributes die verfuegbaren Attribute
     */
    public Fetcher(Auftrag.Field type, AttributeCache<? extends AuftragsAttribut> availableAttributes) {
        // use the attribute caches of the current id range to get all (!) keys
        int[] ids = availableAttributes.getAllKeys();
        for (int id : ids) {
            AuftragsAttribut att = availableAttributes.get(id);
            if (att != null) {
                // Only Resource attributes carry a version. All others use 0.
                appendOrderDataToRows(att, null, false, false, (att instanceof Resource) ? ((Resource)att).getVersion() : 0);
            }
        }
        currentRow = firstRow;
    }

    /**
     * Erzeugt einen neuen Eintrag im Baum
     *
     * @param primary Luisst den ersten Eintrag der Anfrage
     * @param secondary Liefert den Optionalen zweiten Wert
     * @param unread das Flag, das angeigt, dass das Ticket der Gruppe noch ungelesen ist
     * @param highlight the fleg marks the entry for highlighting
     * @param version die aktuelle Version der RessourcenAttribute
     */
    protected void appendOrderDataToRows(AuftragsAttribut primary, AuftragsAttribut secondary, boolean unread, boolean highlight, int version) {
        // Inserts keeping the list ascending by checkVals. Each attribute pair occurs only once,
        // and repeats are merged into the existing row.
        if (firstRow.next != null) {
            Row aRow = firstRow;
            while (aRow.next != null) {
                int result = checkVals(aRow.next, primary, secondary);
                if (result == 0) {
                    // das ist der eintrag
                    aRow = aRow.next;
                    // Merge rule: the count goes up by 1, highlight is ORed, version keeps the
                    // maximum, and unread goes up by 1 for an unread order.
                    aRow.datacount++;
                    aRow.highlight |= highlight;
                    if (aRow.version < version)
                        aRow.version = version;
                    if (unread)
                        aRow.unread++;
                    // Korrekter Eintrag gefunden
                    return;
                } else if (result > 0) {
                    // weiter vorlaufen!
                    if (aRow.next.next != null) {
                        // The new pair is larger than aRow.next, so keep walking.
                        aRow = aRow.next;
                        continue;
                    } else {
                        // leider muessen wir einen neu am Ende anhaengen
                        aRow.next.next = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight);
                        aRow = aRow.next.next;
                        // Korrekter Eintrag gefunden
                        return;
                    }
                } else {
                    // result < 0
                    // ein einzufuegender Eintrag folgt
                    Row newRow = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight);
                    // Smaller than aRow.next, so it is linked in just before it.
                    newRow.next = aRow.next;
                    aRow.next = newRow;
                    aRow = newRow;
                    // Korrekter Eintrag gefunden
                    return;
                }
            }
        } else {
            // declare the current row
            Row aRow = new Row(primary, secondary, version, unread ? 1 : 0, 1, highlight);
            // First real row, linked directly after the head node.
            firstRow.next = aRow;
        }

    }

    /**
     * Vergleicht zwei Objecte auf Wertgleichheit
     *
     * @param row die Row die veraendert werden soll
     * @param primary der Primaere Auftragsattribut
     * @param secondary der sekundaere Auftragsattribut
     * @return 0 wenn beide Attribute der Row deckungsgleich, einen positiven Wert wenn die uebergebenen
     *         Attribute 'groesser' und einen negativen Wert wenn sie 'kleiner' sind.
     */
    private int checkVals(Row row, AuftragsAttribut primary, AuftragsAttribut secondary) {
        // primary must not be null, because compareTo is called on it.
        int compare = primary.compareTo(row.primary);
        if (compare == 0) {
            // The same instance, or both null, counts as equal without calling compareTo.
            if (row.secondary != secondary) {
                // primary object are equals so we must check the second one
                return (secondary != null) ? secondary.compareTo(row.secondary) : ((row.secondary == null) ? 0 : 1);
            }
            // so the value are equals - entry found!
            return 0;
        }
        return compare;
    }

    /**
     * Liefert ein ResultSet mit allen Werten.
     *
     * @return das ResultSet das bei jedem next() Call ein neuen Eintrag enthaelt.
     */
    public ResultSet getResultSet() {
        ListResultSet theRS = new ListResultSet();
        theRS.setColumns(COLUMN_NAMES_TREE);
        theRS.setColumnTypes(COLUMN_DATA_TYPS_TREE);
        // The result set is fed by this iterator, so it shares the position that next() and
        // getNextRow() advance.
        theRS.setValues(this);
        return theRS;
    }

    /**
     * Prueft ob noch ein Eintrag frei ist
     *
     * @return <code>true</code> wenn noch weitere Elemente vorhanden sind.
     */
    @Override
    public boolean hasNext() {
        return currentRow.next != null;
    }

    /**
     * Liefert das naechste Objecte zurueck.
     *
     * @return das naechste Objecte
     */
    @Override
    public Object[] next() {
        // Returns null at the end instead of throwing NoSuchElementException.
        if (currentRow.next == null)
            return null;
        currentRow = currentRow.next;
        return currentRow.getData();
    }

    /**
     * Loescht das aktuelle Objekt. ACHTUNG: NICHT supported
     *
     * @throws UnsupportedOperationException wenn das Removieren eines Elementes innerhalb dieses
     *             Iterators nicht unterstuetzt wird
     * @see Iterator#remove()
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("The method 'remove' is not support by " + this.getClass());
    }

    /**
     * Liefer die naechste Row aus den Daten zurueck.
     *
     * @return die naechste Row oder <code>null</code> wenn der Iterator am Ende ist
     */
    public Row getNextRow() {
        // After the last row, currentRow becomes null, so every later call returns null.
        if (currentRow != null) {
            currentRow = currentRow.next;
            return currentRow;
        }
        return null;
    }

    /**
     * Repressentation einer Row
     */
    public class Row {
        /** die gekapselte Liste */
        private Row next;

        /** The Object Representation of the data. */
        private Object[] data;

        /** Liefe das erste Attribut zurueck */
        private AuftragsAttribut primary;

        /** Liefe das zweite Attribut zurueck */
        private AuftragsAttribut secondary;

        /** number of orders in this row */
        private int datacount;

        /**
         * number of unseen tickets in this row
         */
        private int unread;

        /** the version of all values catched from the resources */
        private int version;

        /** this flag marks a row, vor highlighting */
        private boolean highlight;

        /**
         * Konstruktor 1
         *
         * @param primary Liefe das erste Attribut zurueck
         * @param secondary Liefe das zweite Attribut zurueck
         * @param version der Wert fuer die aktuelle Version der Ressourcen
         * @param unread the unread value for this row
         * @param datacount number of rows
         * @param highlight the flag for marked entries
         */
        private Row(AuftragsAttribut primary, AuftragsAttribut secondary, int version, int unread, int datacount, boolean highlight) {
            this.primary = primary;
            this.secondary = secondary;
            this.version = version;
            this.unread = unread;
            this.datacount = datacount;
            this.highlight = highlight;
        }

        /**
         * Konstruktor 2
         *
         * @param data die Daten der Row
         * @param primaerTyp der Typ des ersten Attributs
         * @param sekundaerTyp der Typ des zweiten Attributs
         */
        private Row(Object[] data, Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp) {
            this.data = data;
            // Reads the layout written by getData: 0 and 1 are names, 2 and 3 are keys. A missing
            // name or key gives a null attribute.
            this.primary =
                            (data[2] != null && data[0] != null) ? AuftragsAttribut.createInstance(
                                                                                                   primaerTyp,
                                                                                                   Integer.valueOf(
                                                                                                                   data[2].toString()).intValue(),
                                                                                                   data[0].toString())
                                                                          : null;
            this.secondary =
                            (data[3] != null && data[1] != null) ? AuftragsAttribut.createInstance(
                                                                                                   sekundaerTyp,
                                                                                                   Integer.valueOf(
                                                                                                                   data[3].toString()).intValue(),
                                                                                                   data[1].toString())
                                                                          : null;
            // Values are parsed through toString, so Integer or numeric String both work. Null
            // gives 0.
            this.datacount = (data[4] != null) ? Integer.valueOf(data[4].toString()).intValue() : 0;
            this.unread = (data[5] != null) ? Integer.valueOf(data[5].toString()).intValue() : 0;
            this.version = (data[6] != null) ? Integer.valueOf(data[6].toString()).intValue() : 0;
            // Only the value 1 means highlighted.
            this.highlight = (data[7] != null) ? Integer.valueOf(data[7].toString()).intValue() == 1 : false;
        }

        /**
         * Liefe das erste Attribut zurueck.
         *
         * @return das Objecte, wenn natuerlich noch eins da ist
         */
        public AuftragsAttribut getPrimaryAttribute() {
            return primary;
        }

        /**
         * Liefe das zweite Attribut zurueck.
         *
         * @return das Objecte, sofern noch eins da ist
         */
        public AuftragsAttribut getSecondaryAttribute() {
            return secondary;
        }

        /**
         * Liefert die Anzahl der Eintraege in dieser Row
         *
         * @return die Anzahl der Eintraege
         */
        public int getOrderCount() {
            return datacount;
        }

        /**
         * Liefer die Anzahl der Ungelesenen Auftraege in dieser Row
         *
         * @return die unread Count
         */
        public int getUnreadCount() {
            return unread;
        }

        /**
         * gibt dier Ressourcenversion zurueck.
         *
         * @return die Version
         */
        public int getVersion() {
            return version;
        }

        /**
         * creates the data object array if there is no already an array created.
         *
         * @return array with all data.
         */
        public Object[] getData() {
            // Built once and cached. For workflow rows, the array passed to the constructor is
            // returned as it is.
            if (data == null) {
                data = new Object[8];
                data[0] = getWholeName(primary);
                data[1] = getWholeName(secondary);
                // Needs a non-null primary attribute.
                data[2] = new Integer(primary.getKey());
                // A missing secondary is stored as key -1, with a null name in slot 1.
                data[3] = (secondary != null) ? new Integer(secondary.getKey()) : Integer.valueOf(-1);
                data[4] = new Integer(datacount);
                data[5] = new Integer(unread);
                data[6] = new Integer(version);
                data[7] = new Integer(highlight ? 1 : 0);
            }
            return data;
        }

    }

    /**
     * Convert the attribute into a display string.
     *
     * @param attr the attribute
     * @return the string, or null if attr is null
     */
    private static String getWholeName(AuftragsAttribut attr) {
        if (attr != null) {
            if (attr instanceof Category) {
                // A Category with a path shows that path. Otherwise the display value is used.
                if (((Category)attr).getPath() != null) {
                    return ((Category)attr).getPath();
                }
            }
            return attr.getDisplayValue();
        } else
            return null;
    }

    /**
     * Check if the given state is one of the given unseen states.
     *
     * @param state the current state that should be tested
     * @param unseenStates the unseen states
     * @return true, if the state is unseen.
     */
    private static boolean isUnseenState(int state, int[] unseenStates) {
        for (int s : unseenStates) {
            if (state == s) {
                return true;
            }
        }
        return false;
    }

}
