package com.inet.helpdesk.db;

import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.components.UpdateableListModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.databuilder.AbstractDataBuilder;
import com.inet.helpdesk.db.databuilder.DataBuilder;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Diese Klasse hat die Aufgabe den zusammenhängenden Datenbestand zu halten und das Nachladen zu übernehmen. Über die
 * DataModel-Objekte liegt der Datenbestand direkt für die GUI vor.
 */
public class DataHandler implements Runnable {

    public static final int ID_COL = 0;

    public static final int DISPLAY_COL = 1;

    public static final int IMAGE_COL = 2;

    private static ImageIcon deletedIcon;

    static {
        deletedIcon = ResourceCache.getResourceImage("delete_16.gif");
    }

    /**
     * Alle zum Handler entnommenen Datenobjekte werden potentiell über das Datenmodell auf der grafischen Oberfläche
     * angezeigt. Damit man Inkonsistenzen durch abgängige Objekte vermeidet, werden hier alle Objekte gespeichert.
     */
    private TypespecificIntMap<DataObject> allIdObjects;

    /**
     * Um das Verschwinden und Wiederselektieren von DataObjects zu vereinfachen werden die gueltigen Objekte
     * gesondert gespeichert
     */
    private Vector<DataObject> validObjects = null;

    /**
     * Das Datenmodell, welches direkt mit der grafischen Oberfläche interagiert (i.d.R. in den Listen)
     */
    private Vector<UpdateableListModel> dataModels = new Vector<>();

    private ModelObjectValidator[] validators;

    /** Referenz auf die Columns vom TableModel */
    private String[] columnNames;

    /** flag, ob der letzte Eintrag in columnNames die Rolle des deleted-flags übernimnt. */
    private boolean hasDeletedColumn;

    /** läuft der ladevorgang? */
    private volatile boolean loading = true;

    private boolean keySorting = false;

    /** Objekte mit ID 0 werden immer als gültig betrachtet */
    private boolean needsZeroValue = false;

    /** Versionsnumer zur UEberpruefung, ob sich die Daten geaendert haben */
    private int version = -1;

    private boolean sortAscending = true;

    private ImageIcon defaultOpen;

    private ImageIcon defaultClosed;

    private HelpDeskClient mainClass;

    private boolean invalid = true;

    private boolean firstUse = true;

    private Comparator<Object> comparator = HelpDeskClient.LEXICAL_COMPARATOR;

    private Comparator<DataObject> dataObjectComparator = new Comparator<DataObject>() {

        @Override
        public int compare(DataObject dao1, DataObject dao2) {
            int result;
            if (keySorting) {
                // Sorts by key difference when keySorting is on. Descending order only negates the
                // result.
                result = dao1.key - dao2.key;
            } else {
                result = comparator.compare(dao1, dao2);
            }
            if (sortAscending) {
                return result;
            } else {
                return -result;
            }
        }
    };

    private DataBuilder builder;

    public DataHandler(String[] cols, boolean deletedColumn, DataBuilder builder) {
        this.builder = builder;
        this.columnNames = cols;
        this.hasDeletedColumn = deletedColumn;
        this.allIdObjects = new TypespecificIntMap();
    }

    /**
     * Legt fest, ob nach dem Key statt über den Comparator sortiert wird.
     * @param b boolean
     */
    public void setKeySorting(boolean b)
    {
        keySorting = b;
    }


    /**
     * Liefert beim ersten Aufruf true, danach false.
     * @return true, wenn der Datahandler noch nicht verwendet wurde
     */
    public boolean isUnUsed() {
        boolean b = firstUse;
        if (firstUse) {
            firstUse = false;
        }
        return b;
    }

    /**
     * Diese Methode dient dazu, einen intern im HelpDesk hervorgerufenen Wechsel der Daten, dem Datahandler mitteilen zu
     * können, indem die Versionsnummer erhöht wird.
     */
    public void markInternChange() {
        // Moves the stored version so that the next reloadNeeded call with the last reported
        // version returns true. Example: with 5 stored, this gives 6, and reloadNeeded("5")
        // returns true and stores 5.
        version++;
    }

    /**
     * Wird verwendet um über einen neuen Versionsstempel zu bestimmen, ob nachgeladen werden muss.
     * @param curVersion Die Versionskennziffer die neu ist.
     * @return true, wenn sich die Version geändert hat
     */
    public boolean reloadNeeded(String curVersion) {
        if (curVersion == null) {
            return false;
        }

        // A non-numeric string makes parseInt throw NumberFormatException.
        int currentVersion = Integer.parseInt(curVersion);

        // Wenn version -1 ist, dann war der Datahandler noch nicht benutzt worden, also nicht wirklich changed
        if (version == -1) {
            // The first call only adopts the version. Example: -1 with "7" stores 7 and returns
            // false. A later "8" returns true and stores 8.
            version = currentVersion;
            return false;
        }
        boolean changes = (version != currentVersion);
        if (changes) {
            HelpDeskClient.debugOut(this, "reloadNeeded " + version + "<->" + curVersion, false);
        }
        version = currentVersion;
        return changes;
    }

    /**
     * @return the current version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Übernimmt die Daten des Builders, validiert sie und baut die Liste der gültigen Objekte neu auf.
     * @return int Anzahl neu ermittelter werte, -1 wenn keine Daten geliefert wurden
     */
    private int newLoading() {
        // The builder receives the objects already held before getData is called.
        if (builder instanceof AbstractDataBuilder) {
            ((AbstractDataBuilder) builder).setCurrentData(allIdObjects);
        }
        Vector<DataObject> vec = builder.getData();
        // Without data, validObjects is left unchanged and -1 is returned.
        if (vec != null) {
            if (validObjects == null) {
                validObjects = new Vector<>(10);
            } else {
                validObjects.removeAllElements();
            }
            for (DataObject dataObject : vec) {

                // Standard-Icons übernehmen, falls gesetzt
                if (defaultOpen != null) {
                    dataObject.setIcon(defaultOpen, defaultClosed);
                }

                // wenn needsZeroValue ist dann ist das Objekt mit ID 0 immer valide
                if (isNeedsZeroValue() && dataObject.getKeyValue() == 0) {
                    dataObject.setValid(true);
                } else {
                    // Validierung über die gesetzten Validatoren
                    internValidation(dataObject);
                }

                // und dann speichern /referenzieren:
                allIdObjects.put(dataObject.getKeyValue(), dataObject);

                // nur gueltige Values werden angezeigt
                if (dataObject.isValid()) {
                    // Invalid objects are still stored by key, so getDao finds them. Only valid
                    // objects are listed.
                    if (defaultOpen == null) {
                        // Without default icons, a valid object loses any icon, including a
                        // deleted icon from an earlier load.
                        dataObject.setIcon(null);
                    }
                    validObjects.add(dataObject);
                } else {
                    dataObject.setIcon(deletedIcon);
                }
            }
            sort(true);
        }
        return vec != null ? vec.size() : -1;
    }

    /**
     * ladet die werte
     * @return successfull
     */
    public boolean load() {

        long start = System.currentTimeMillis();
        // während des Ladens warten Zugriffe in block()
        loading = true;
        // invalid is cleared up front and set again on any failure. loading is cleared in finally,
        // so block() callers do not wait forever after an error.
        invalid = false;

        try {
            int counter = newLoading();

            HelpDeskClient.debugOut(this, "  Datensätze: " + counter + "  millis: "
                    + (System.currentTimeMillis() - start), false);
            return (counter > -1);
        } catch (RuntimeException e) {
            invalid = true;
            throw e;
        } catch (Throwable th) {
            invalid = true;
            // Checked throwables and Errors are wrapped, so load throws only unchecked exceptions.
            throw new IllegalStateException(th);
        } finally {
            loading = false;
        }
    }

    /**
     * Führt eine interne Validierung anhand der gesetzten Validatoren durch. Ein gültiges Objekt bleibt gültig, wenn
     * mindestens ein Validator es akzeptiert.
     * @param dao Zu validierendes Objekt.
     */
    private void internValidation(DataObject dao) {
        // Objects that are already invalid are not checked, and without validators nothing
        // changes. One accepting validator is enough; otherwise the object becomes invalid.
        if (dao.isValid() && validators != null && validators.length > 0) {
            for (int i = 0; i < validators.length; i++) {
                if (validators[i].isAccepted(dao)) {
                    return; // abbruch der evtl weiteren prüfungen
                }
            }
            dao.setValid(false);
        }
    }

    public void setObjectValidator(ModelObjectValidator[] validators) {
        this.validators = validators;
        if (builder instanceof AbstractDataBuilder) {
            ((AbstractDataBuilder) builder).setObjectValidator(validators);
        }
    }

    public void setMainClass(HelpDeskClient hda) {
        this.mainClass = hda;
    }

    /**
     * Implementierung der Runnable-Schnittstelle, um leichter Threads starten zu können
     */
    @Override
    public void run() {
        // If no data came back, the "HDS" connection is checked and load is retried once; the
        // retry's result is ignored. setMainClass must have been called.
        if (!load()) {
            mainClass.getCommandHandler().checkConnection("HDS");
            load();
        }
    }

    public boolean hasDeletedColumn() {
        return this.hasDeletedColumn;
    }

    public String getColumnName(int i) {
        return columnNames == null ? null : columnNames[i];
    }

    public void add(DataObject dao) {
        // Requires a previous load that delivered data, otherwise validObjects is null.
        allIdObjects.put(dao.key, dao);
        validObjects.addElement(dao);
        fireEvents(2, validObjects.size(), validObjects.size());
    }

    public void remove(DataObject dao) {
        // Observers are not informed, so callers must fire the events themselves.
        validObjects.removeElement(dao);
        // hier werden keine Events erzeugt
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid() {
        this.invalid = true;
        // Setting loading makes every blocking accessor wait until the next load finishes.
        this.loading = true;
    }

    /**
     * Gibt das für die grafische Oberfläche freigegebene Datenmodell
     * @return Ein moegliches inkonsistentes Modell
     */
    public Vector<DataObject> getDataVector() {
        // Returns the live list, not a copy.
        block();
        return validObjects;
    }

    /**
     * Liefert das Objekt zum übergebenen Key
     * @param key int
     * @return KenndatenObjekt
     */
    public DataObject getDao(int key) {
        block();
        return allIdObjects.get(key);
    }

    /**
     * Speichert das weiterbearbeitete DataObject in den Datenbestand zurück.
     * @param dao
     */
    public void saveDataObject(DataObject dao) {
        allIdObjects.put(dao.key, dao);
    }

    /**
     * Arrayweise liefert die Methode alle bekannten Keys
     * @return Aller Daten-Keys
     */
    public int[] getAllKeys() {
        block();
        return allIdObjects.getAllKeys();
    }

    /**
     * Anzahl der anzuzeigenden Zeilen
     * @return Vollstaendigkeit der Daten vorausgesetzt, sagt die Methode wie viele Zeilen anzuzeigen sind
     */
    public int getValidRowsCount() {
        // Does not block. Returns 0 before the first load that delivered data.
        return validObjects != null ? validObjects.size() : 0;
    }

    public SharedListModel getDataModel(boolean observ) {
        // Only models created with observ true receive later events.
        SharedListModel slm = new SharedListModel(this);
        slm.setData(getDataVector());
        if (observ) {
            dataModels.addElement(slm);
        }
        return slm;
    }

    public void addListModel(UpdateableListModel alm) {
        dataModels.add(alm);
    }

    public void removeModel(UpdateableListModel alm) {
        dataModels.removeElement(alm);
    }

    /**
     * Nach dem Setzen der neuen Daten werden alle Observer auf Änderungen informiert.
     * @param typ 1 = entfernt, 2 = hinzugefügt, 3 = geändert
     * @param intervalStart Anfang des Bearbeitungsbereichs (kann invalide sein)
     * @param intervalEnd Ende des Bearbeitungsbereichs (kann invalide sein)
     */
    public void fireEvents(int typ, int intervalStart, int intervalEnd) {
        // Iterating from the end lets a model remove itself during its callback without another
        // model being skipped.
        for (int i = dataModels.size() - 1; i > -1; i--) {
            UpdateableListModel updateableModel = dataModels.elementAt(i);
            switch (typ) {
                case 1:
                    updateableModel.intervalRemoved(intervalStart, intervalEnd);
                    break;
                case 2:
                    updateableModel.intervalAdded(intervalStart, intervalEnd);
                    break;
                case 3:
                    updateableModel.contentsChanged(intervalStart, intervalEnd);
                    break;

                default:
                    break;
            }
        }
    }

    protected void block() {
        int cc = 0;
        // Polls every 200 ms. loading starts as true, so callers wait for the first load. Every
        // fifth poll, about once a second, a note is logged. Interrupts are ignored and waiting
        // continues.
        while (loading) {
            cc++;
            try {
                Thread.sleep(200l);
            } catch (Exception e) {
            }
            if (cc % 5 == 0) {
                HelpDeskClient.debugOut(this, "DataHandler.block() can not provide data yet: "
                        + (allIdObjects == null ? 0 : allIdObjects.size()), true);
            }
        }
    }

    /**
     * Hier können noch Icons zugewiesen werden, welche automatisch bei dem Auffrischen der Daten übernommen werden.
     * @param open
     * @param closed
     */
    public void setIcons(ImageIcon open, ImageIcon closed) {
        defaultOpen = open;
        defaultClosed = closed;
    }

    public void sort(boolean order) {
        sortAscending = order;
        Collections.sort(validObjects, dataObjectComparator);
        // An empty list fires contentsChanged(0, -1).
        fireEvents(3, 0, validObjects.size() - 1);
    }

    /**
     * @param comparator Comparator<Object>
     */
    public void setComparator(Comparator<Object> comparator)
    {
        this.comparator = comparator;
    }

    /**
     * Return whether the object with ID 0 is always treated as valid
     */
    public boolean isNeedsZeroValue()
    {
        return needsZeroValue;
    }

    public void setNeedsZeroValue(boolean needsZeroValue)
    {
        this.needsZeroValue = needsZeroValue;
    }

}
