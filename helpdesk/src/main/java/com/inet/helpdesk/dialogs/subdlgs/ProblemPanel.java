package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dieses Panel zeigt die bekannten Probleme des aktuellen Elements an und
 * erlaubt, diese zu veraendern
 */
public class ProblemPanel extends JPanel implements ListSelectionListener, ActionListener, KeyListener
  {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * befehl um probleme zu <b>uebernehmen</b>
     */
    static final String IN_COMMAND = "IN_COMMAND";
    
    /**
     * befehl um probleme zu <b>entfernen</b>
     */
    static final String OUT_COMMAND = "OUT_COMMAND";
    
    /**
     * breite der Spalten
     */
    static final double[] COLUMNS = { -1, 20, -2, 20, -1 };
    
    /**
     * hoehe der Zeilen
     */
    static final double[] ROWS = { -2, 10, -2, 10, -1, -2, 10, -2, -1 };
    
    /**
     * Die bereits uebernommen
     */
    private JList knownProbs;
    
    /**
     * Die, die uebernommen werden koennen
     */
    private JList rest;
    
    /**
     * Das Model der bereits uebernommen
     */
    private SharedListModel slmKnownProbs;
    
    /**
     * Das Model der restlichen Probleme
     */
    private SharedListModel slmRest;
    
    /**
     * Laeuft gerade ein Drag and Drop?
     */
    private boolean dragging = false;
    
    /**
     * Button zum entfernen
     */
    private JButton addToRest;
    
    /**
     * Button zum uebernehmen
     */
    private JButton addToMember;
    
    /**
     * Ein aktuelles Signalisieren ignorieren
     */
    private boolean ignore = false;
    
    /**
     * Referenz auf HelpDesk-Client
     */
    private HelpDeskClient instance;
    
    /**
     * IDs aller Probleme, die zur Auswahl stehen
     */
    private Vector<Integer> availableProblems = new Vector<Integer>();
    
    /**
     * Erzeuge ein neues Panel mit der gegebenen HelpDeskclient instanz
     * 
     * @param instance
     *          die instanz des HelpDesk-Client
     */
    public ProblemPanel(HelpDeskClient instance)
      {
        // The shared client is used for every database statement and for error reporting in this
        // panel.
        this.instance = instance;
        
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        // In TableLayout, -1 fills and -2 takes the preferred size. The two lists fill columns 0
        // and 4, and the buttons sit in preferred column 2 between fill rows 4 and 8.
        setLayout(new TableLayout(COLUMNS, ROWS));
        
        add(new JLabel(HelpDeskClient.getTranslation("PublicMade") + ':'), "0,0");
        knownProbs = new JList(slmKnownProbs = new SharedListModel(new Vector<DataObject>()));
        knownProbs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        knownProbs.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
        add(new JScrollPane(knownProbs), "0,2,0,8");
        
        // " < " moves the selected available problem into the known list on the left, and " > "
        // moves it back. Both stay disabled until valueChanged sees a selection.
        add(addToMember = HelpDeskClient.getSimpleButton(" < ", false, IN_COMMAND, 0, this), "2,5");
        add(addToRest = HelpDeskClient.getSimpleButton(" > ", false, OUT_COMMAND, 0, this), "2,7");
        
        add(new JLabel(HelpDeskClient.getTranslation("PublicAvailable") + ':'), "4,0");
        rest = new JList(slmRest = new SharedListModel(new Vector<DataObject>()));
        slmRest.setList(rest, false);
        rest.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
        rest.addKeyListener(this);
        add(new JScrollPane(rest), "4,2,4,8");
        
        rest.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addToRest.setEnabled(false);
        addToMember.setEnabled(false);
        
        // Drag and Drop hinzufuegen
        ListTransferHandler lth = new ListTransferHandler();
        knownProbs.setDragEnabled(true);
        knownProbs.setTransferHandler(lth);
        knownProbs.addListSelectionListener(this);
        knownProbs.addKeyListener(this);
        rest.setDragEnabled(true);
        rest.setTransferHandler(lth);
        rest.addListSelectionListener(this);
      }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt)
      {
        // hinzufuegen wurde gedrueckt
        if(IN_COMMAND.equals(evt.getActionCommand()))
          {
            DataObject dao = (DataObject)rest.getSelectedValue();
            if(dao != null)
              {
                insertDaoInListModel(dao, slmRest, slmKnownProbs, true);
              }
          }
        // entfernen wurde gedrueckt
        else if(OUT_COMMAND.equals(evt.getActionCommand()))
          {
            DataObject dao = (DataObject)knownProbs.getSelectedValue();
            if(dao != null)
              {
                insertDaoInListModel(dao, slmKnownProbs, slmRest, true);
              }
          }
      }
    
    /**
     * Laed Daten in die Listen
     * 
     * @param id
     *          ident vom aktuellen Element
     */
    public void loadProblems(Object id)
      {
        slmKnownProbs.removeAllElements();
        slmRest.removeAllElements();
        availableProblems.removeAllElements();
        
        // The id must be a Number, or a ClassCastException is thrown. For ids of 0 or less, all
        // three lists stay empty.
        if(((Number)id).intValue() > 0)
          {
            CommandHandler.PreparedStatementWrapper pst = null;
            ResultSet rs = null;
            try
              {
                pst = instance.getCommandHandler().getPreparedStatement("HDS", "ItilKnownProblems",
                    1, false);
                pst.setObject(1, id);
                rs = pst.executeQuery();
                while(rs.next())
                  {
                    slmKnownProbs.addElement(getDataObject(rs.getInt("AufID"), rs.getString("DerBetreff")));
                  }
                
                // The first statement and result are closed before the variables are reused for
                // the second query. The finally block only sees the second pair.
                try
                  {
                    rs.close();
                  }
                catch(Throwable th)
                  {
                  }
                try
                  {
                    pst.close();
                  }
                catch(Throwable th)
                  {
                  }
                
                // This must run after the known list is filled, so that known problems are left
                // out of the available list.
                int[] loadedKeys = getKeys();
                
                pst = instance.getCommandHandler().getPreparedStatement("HDS", "ItilProblems",
                    1, false);
                pst.setObject(1, id);
                rs = pst.executeQuery();
                
                while(rs.next())
                  {
                    int key = rs.getInt("AufID");
                    
                    // Every available id is recorded, including those already known, so canInsert
                    // lets a known problem be moved back.
                    availableProblems.addElement(new Integer(key));
                    // probleme, die bereits aufgenommen wurden werden nicht
                    // nochmal angezeigt
                    boolean found = false;
                    for(int i = 0; i < loadedKeys.length; ++i)
                      {
                        if(key == loadedKeys[i])
                          {
                            found = true;
                            break;
                          }
                      }
                    // wenn das problem noch nicht vorhanden ist, wird es
                    // eingefuegt
                    if(!found)
                      {
                        slmRest.addElement(getDataObject(key, rs.getString("DerBetreff")));
                      }
                  }
              }
            catch(Exception ex)
              {
                HelpDeskClient.stacktraceOut(ex, "ProblemPanel", instance);
              }
            finally
              {
                // The variables are still null if getting the statement failed. The resulting
                // NullPointerException is swallowed here.
                try
                  {
                    rs.close();
                  }
                catch(Throwable th)
                  {
                  }
                try
                  {
                    pst.close();
                  }
                catch(Throwable th)
                  {
                  }
              }
          }
      }
    
    /**
     * Gibt ein zusammengesetztes DataObject aus ID und Text zurueck
     * 
     * @param key
     *          identifkationsnummer vom Problem
     * @param betreff
     *          die Beschreibung vom Problem
     * 
     * @return gibt das DataObject zurueck
     */
    private DataObject getDataObject(int key, String betreff)
      {
        // Labels are "key subject", with subjects cut to 50 characters plus "...". For example,
        // key 7 with "Printer" gives "7 Printer". Without a subject, the label is only the key.
        if(betreff == null)
          {
            betreff = String.valueOf(key);
          }
        else if(betreff.length() > 50)
          {
            betreff = key + " " + betreff.substring(0, 50) + "...";
          }
        else
          {
            betreff = key + " " + betreff;
          }
        return new DataObject(key, betreff, -1, null);
      }
    
    /**
     * Extrahiert alle bekannten IDs der bereits bekannten Probleme
     * 
     * @return ein Array mit Identifikations-Nummern
     */
    private int[] getKeys()
      {
        int[] keys = new int[slmKnownProbs.size()];
        for(int i = 0; i < keys.length; ++i)
          {
            keys[i] = ((DataObject)slmKnownProbs.getElementAt(i)).key;
          }
        return keys;
      }
    
    /* (non-Javadoc)
      * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
      */
    @Override
    public void valueChanged(ListSelectionEvent evt)
      {
        // waehrend Drag and Drop oder bei einer selbst ausgeloesten Aenderung
        // nichts tun
        if(dragging || ignore)
          return;
        if(evt.getFirstIndex() > -1)
          {
            if(evt.getSource() == knownProbs)
              {
                // wenn in der ersten Liste etwas ausgewaehlt wird, wird das in
                // der zweiten Liste gecancelt
                if(rest.getSelectedIndex() > -1)
                  {
                    ignore = true;
                    rest.getSelectionModel().clearSelection();
                  }
              }
            else
              {
                // wenn in der zweiten Liste etwas ausgewaehlt wird, wird das in
                // der ersten Liste gecancelt
                if(knownProbs.getSelectedIndex() > -1)
                  {
                    ignore = true;
                    knownProbs.getSelectionModel().clearSelection();
                  }
              }
          }
        // Each button is enabled only while its source list has a selection.
        addToRest.setEnabled(knownProbs.getSelectedIndex() > -1);
        addToMember.setEnabled(rest.getSelectedIndex() > -1);
        ignore = false;
      }
    
    /**
     * Entfernt ein Problem aus der bekannten Liste
     * 
     * @param dao
     *          das zu Entfernende
     */
    private void removeFromKnownProblems(DataObject dao)
      {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
          {
            pst = instance.getCommandHandler().getPreparedStatement("HDS", "DelItilKnownProblems",
                1, false);
            pst.setInt(1, dao.key);
            pst.execute();
          }
        catch(Exception ex)
          {
            HelpDeskClient.stacktraceOut(ex, "ProblemPanel", instance);
          }
        finally
          {
            try
              {
                pst.close();
              }
            catch(Throwable th)
              {
              }
          }
      }
    
    /**
     * Fuegt ein Element an die Datenbank
     * 
     * @param dao
     *          das Datenobjekt
     */
    private void addToKnownProblems(DataObject dao)
      {
        CommandHandler.PreparedStatementWrapper pst = null;
        try
          {
            pst = instance.getCommandHandler().getPreparedStatement("HDS", "AddItilKnownProblems",
                1, false);
            pst.setInt(1, dao.key);
            pst.execute();
          }
        catch(Exception ex)
          {
            HelpDeskClient.stacktraceOut(ex, "ProblemPanel", instance);
          }
        finally
          {
            try
              {
                pst.close();
              }
            catch(Throwable th)
              {
              }
          }
      }
    
    /**
     * Pruefen, ob das DAO (problem) in die Liste eingefuegt werden darf
     * 
     * @param dao
     *          das zu pruefende problem
     * 
     * @return true, wenn das problem eingefuegt werden darf, sonst false
     */
    private boolean canInsert(DataObject dao)
      {
        for(int i = 0; i < availableProblems.size(); ++i)
          {
            if(dao.key == availableProblems.elementAt(i).intValue())
              {
                return true;
              }
          }
        return false;
      }
    
    /**
     * Fuegt das Element an die gegebene Liste hinzu (es wird getestet, ob das
     * in die 2.liste aufgenommen werden darf)
     * 
     * @param dao
     *          das zu uebertragende datenobjekt
     * @param source
     *          quelle des models
     * @param target
     *          ziel des models
     * @param selection
     *          neue auswahl vornehmen?
     * 
     * @return true, wenn das element eingefuegt wurde, sonst false
     */
    private boolean insertDaoInListModel(DataObject dao, SharedListModel source, SharedListModel target, boolean selection)
      {
        boolean remove = false;
        
        // auswahl in der quell-liste aufheben
        if(source == slmKnownProbs)
          {
            knownProbs.setSelectedIndex(-1);
            remove = true;
          }
        else
          {
            rest.setSelectedIndex(-1);
          }
        
        // in der Datenbank als bekanntes Problem eintragen bzw. austragen
        if(remove) // zum entfernen
          removeFromKnownProblems(dao);
        else
          // hinzufuegen
          addToKnownProblems(dao);
        
        // The source entry goes whether or not the target accepts it. When canInsert refuses
        // below, the problem is in neither list, and the method returns false.
        source.removeElement(dao);
        
        // wenn ins restliche model uebertragen wird, muss geschaut werden, ob
        // das
        // uerbhaupt erlaubt ist
        if(remove)
          {
            if(!canInsert(dao))
              return false;
          }
        int objCount = target.size();
        int pos = 0;
        
        // Wenn Es noch keine Elemente gibt
        if(objCount == 0)
          {
            insertAtPosition(target, dao, pos, true, selection);
          }
        // wenn es spaeter in der Liste steht
        else if(dao.key - ((DataObject)target.getElementAt(objCount - 1)).key > 0)
          {
            pos = objCount;
            insertAtPosition(target, dao, pos, true, selection);
          }
        // wenn es frueher in der Liste steht
        else if(dao.key - ((DataObject)target.getElementAt(0)).key <= 0)
          {
            insertAtPosition(target, dao, pos, false, selection);
          }
        else
          {
            // This case means first key < dao.key <= last key, with at least two entries, so the
            // recursion always has a proper bracket to narrow.
            rekursiveEinSortierung(dao, target, 0, objCount - 1, selection);
          }
        return true;
      }
    
    /**
     * Fuegt das Element an der gegebenen Position hinzu
     * 
     * @param slm
     *          das Model
     * @param dao
     *          das Element
     * @param pos
     *          wo es eingefuegt werden soll
     * @param add
     *          gibt an, ob es geadded werden soll, anstadt insertet
     * @param selection
     *          neue auswahl vornehmen?
     */
    private void insertAtPosition(SharedListModel slm, DataObject dao, int pos, boolean add, boolean selection)
      {
        if(add)
          {
            slm.addElement(dao);
          }
        else
          {
            slm.insertElementAt(dao, pos);
          }
        
        if(selection)
          {
            JList list;
            if(slm == slmKnownProbs)
              {
                list = knownProbs;
              }
            else
              {
                list = rest;
              }
            list.setSelectedIndex(pos);
            list.ensureIndexIsVisible(pos);
          }
      }
    
    /**
     * Sortierverfahren, das rekursiv die richtige Stelle sucht
     * 
     * @param dao
     *          Element das an Richtiger stelle eingefuegt werden soll
     * @param target
     *          ziel, das das Model hat
     * @param start
     *          der Anfang des Arrays, das durchsucht werden muss
     * @param end
     *          das letzte Element des Arrays, das aber noch durchsucht werden
     *          muss
     * @param selection
     *          neue auswahl vornehmen?
     */
    private void rekursiveEinSortierung(DataObject dao, SharedListModel target, int start, int end,
                                        boolean selection)
      {
        // Invariant: key at start < dao.key <= key at end. Once the two indices are adjacent,
        // inserting at end keeps the order. For example, keys [2,5,9] and key 6 go 0..2, then
        // 1..2, and 6 lands at index 2, giving [2,5,6,9].
        if(start + 1 == end)
          {
            insertAtPosition(target, dao, end, false, selection);
          }
        else
          {
            // The midpoint stays strictly between start and end while they are more than one
            // apart, so each call shrinks the range.
            int mitte = (start + end) / 2;
            if(dao.key - ((DataObject)target.getElementAt(mitte)).key <= 0)
              {
                rekursiveEinSortierung(dao, target, start, (mitte), selection);
              }
            else
              {
                rekursiveEinSortierung(dao, target, (mitte), end, selection);
              }
          }
      }
    
    /**
     * Verschiebt die Auswahl mit den Pfeiltasten in die jeweils andere Liste
     * 
     * @param sourceList
     *          die Liste, in der die Taste gedrueckt wurde
     * @param keyCode
     *          der knopf, mit dem die navigation passiert
     * @param moveSelection
     *          soll die Auswahl verschoben werden?
     */
    private void selectionMove(JList sourceList, int keyCode, boolean moveSelection)
      {
        if(keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT)
          {
            // Left in the available list moves entries into the known list, and right in the known
            // list moves them back. This matches the arrow labels of the buttons.
            if(keyCode == KeyEvent.VK_LEFT && sourceList == rest && knownProbs != null)
              {
                selectionMove(rest, knownProbs, moveSelection);
              }
            else if(keyCode == KeyEvent.VK_RIGHT && sourceList == knownProbs)
              {
                selectionMove(knownProbs, rest, moveSelection);
              }
          }
      }
    
    /**
     * Verschiebt ausgewaehlte Elemente
     * 
     * @param sourceList
     *          die Quell-Liste des Elements
     * @param destinationList
     *          die Zielliste des Elements
     * @param moveSelection
     *          soll die Auswahl verschoben werden?
     */
    private void selectionMove(JList sourceList, JList destinationList, boolean moveSelection)
      {
        int first = sourceList.getMinSelectionIndex();
        if(first == -1)
          {
            return;
          }
        Object[] selectedObjects = sourceList.getSelectedValues();
        
        SharedListModel sourceModel = (SharedListModel)sourceList.getModel();
        SharedListModel destinationModel = (SharedListModel)destinationList.getModel();
        
        // With more than 50 entries, the data vectors are edited directly and the models are
        // notified once, instead of one sorted insert per element. The target is then sorted with
        // KEY_COMPARATOR to keep the ascending key order.
        if(selectedObjects.length > 50)
          {
            int changes = 0;
            Vector addVector = destinationModel.getDataVector();
            int addSize = addVector.size();
            Vector removeVector = sourceModel.getDataVector();
            int removeSize = removeVector.size();
            for(int i = 0; i < selectedObjects.length; ++i)
              {
                DataObject dao = (DataObject)selectedObjects[i];
                removeVector.removeElement(dao);
                if(destinationModel == slmRest && !canInsert(dao))
                  {
                    // A refused entry is set to null so that the reselection below skips it.
                    selectedObjects[i] = null;
                  }
                else
                  {
                    ++changes;
                    addVector.addElement(dao);
                  }
              }
            if(changes > 0)
              {
                Collections.sort(addVector, KEY_COMPARATOR);
                // The appended rows span from the old target size to the new last index. For
                // example, 10 existing rows plus 60 moved rows give {10, 69}.
                int[] added = { addSize, addVector.size() - 1 };
                destinationModel.resetData(false, true, added);
              }
            // This reports as many removed rows as the source shrank by. For example, 80 rows less
            // 60 moved gives {20, 79}.
            int[] removed = { removeVector.size(), removeSize - 1 };
            sourceModel.resetData(false, false, removed);
          }
        else
          {
            for(int i = 0; i < selectedObjects.length; ++i)
              {
                if(!insertDaoInListModel((DataObject)selectedObjects[i], sourceModel, destinationModel,
                    selectedObjects.length == 1))
                  {
                    selectedObjects[i] = null;
                  }
              }
          }
        
        if(moveSelection)
          {
            int max = sourceList.getModel().getSize();
            if(first > 0)
              first--;
            if(max > 0)
              {
                if(first > max)
                  {
                    first = max;
                  }
                sourceList.setSelectedIndex(first);
              }
          }
        else
          {
            sourceList.getSelectionModel().clearSelection();
          }
        
        // alle Elemente, die vorhanden sind selektieren und sichtbar machen
        int selectionCount = 0;
        // This counts the scanned slots, so the second loop covers exactly the entries counted
        // here. At most 41 surviving entries are reselected.
        int maximum = 0;
        for(int i = 0; i < selectedObjects.length; ++i)
          {
            ++maximum;
            if(selectedObjects[i] != null)
              {
                ++selectionCount;
                if(selectionCount > 40)
                  {
                    break;
                  }
              }
          }
        // A single moved entry was already selected by insertAtPosition.
        if(selectionCount > 1)
          {
            int[] newSelection = new int[selectionCount];
            int write = 0;
            for(int i = 0; i < maximum; ++i)
              {
                if(selectedObjects[i] != null)
                  {
                    newSelection[write++] = destinationModel.indexOf(selectedObjects[i]);
                  }
              }
            destinationList.setSelectedIndices(newSelection);
            destinationList.ensureIndexIsVisible(newSelection[0]);
          }
      }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    @Override
    public void keyReleased(KeyEvent evt)
      {
      }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public void keyTyped(KeyEvent evt)
      {
      }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public void keyPressed(KeyEvent evt)
      {
        Object source = evt.getSource();
        if(source instanceof JList)
          {
            selectionMove((JList)source, evt.getKeyCode(), true);
          }
      }
    
    /**
     * Handler fuer Drag und Drop
     */
    public class ListTransferHandler extends TransferHandler
      {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * Quell-Liste
         */
        JList exportList;
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent )
         */
        @Override
        public int getSourceActions(JComponent c)
          {
            // exportDone only ends the drag state, so the whole move happens in importData.
            return COPY_OR_MOVE;
          }
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent )
         */
        @Override
        protected Transferable createTransferable(JComponent c)
          {
            return new DataObjectSelection(exportDataObject(c));
          }
        
        /**
         * Gibt die exportierten Elemente zurueck
         * 
         * @param c
         *          die ursprungs-Liste
         * @return das aktulle Array
         */
        protected Object[] exportDataObject(JComponent c)
          {
            // ab dem export laeuft ein Drag and Drop
            dragging = true;
            // From here on, dragging makes valueChanged ignore selection events until importData
            // or exportDone resets it.
            exportList = (JList)c;
            return exportList.getSelectedValues();
          }
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.TransferHandler#importData(javax.swing.JComponent , java.awt.datatransfer.Transferable)
         */
        @Override
        public boolean importData(JComponent c, Transferable t)
          {
            if(canImport(c, t.getTransferDataFlavors()))
              {
                try
                  {
                    Object[] dat = (Object[])t.getTransferData(DataObjectSelection.DATAOBJECT_FLAVOR);
                    dragging = false;
                    if(dat != null && dat.length > 0)
                      {
                        // The move uses the remembered export list and its current selection. The
                        // transferred array is only checked for content.
                        selectionMove(exportList, (JList)c, false);
                      }
                    return true;
                  }
                catch(Exception ufe)
                  {
                    // fehler in die Konsole schreiben
                    ufe.printStackTrace();
                  }
              }
            return false;
          }
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent , java.awt.datatransfer.Transferable, int)
         */
        @Override
        protected void exportDone(JComponent c, Transferable data, int action)
          {
            dragging = false;
          }
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
         */
        @Override
        public boolean canImport(JComponent c, DataFlavor[] flavors)
          {
            // A drop onto the list the drag started from is refused.
            if(exportList != c)
              for(int i = 0; i < flavors.length; i++)
                if(DataObjectSelection.DATAOBJECT_FLAVOR.equals(flavors[i]))
                  return true;
            return false;
          }
        
      }
    
    /**
     * Comparator, der nur Nach Key sort, es wird angenommen, dass die o1 und
     * o2 DataObjects vom Problems-Objekt sind
     */
    public static final Comparator<Object> KEY_COMPARATOR = new Comparator<Object>()
    {
      @Override
      public int compare(Object o1, Object o2)
        {
          // Sorts ascending by key, the same order that insertDaoInListModel keeps.
          return ((DataObject)o1).key - ((DataObject)o2).key;
        }
    };
  }
