package com.inet.helpdesk.dialogs.workflow;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.model.WorkflowTableModelCustomizer;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.EditorText;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.WorkflowTableModelCustomizerExtension;
import com.inet.html.InetHtmlDocument;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Dieses Objekt enthält notendige Informationen zu einem Workflowschritt.
 * Das Objekt kann dazu eingesetzt werden in der bunten Doppelliste in TBLWF_STEP
 * angezeigt zu werden. Außerdeme kann es mit den anderen Tabellen über ein Modell auf der Datenbank abgebildet werden.
 */
public class WorkflowStep
{
  private static Timestamp deadlinesRelative;
  private static ArrayList<FetchedDeadline> fetchedDeadlines;

  int myNumber;
  WorkflowStep dependencyA;
  WorkflowStep dependencyB;
  String betreff;
  String kategorie;
  String auftrag;
  boolean html;
  String kennung;
  String bunFeld1;
  String bunFeld2;
  String bunFeld3;
  String bunFeld4;
  DataObject resource;
  DataObject itil;
  DataObject prioritaet;
  DataObject klassifizierung;
  Number sollZeit = 0;
  Date spaetestens;
  Date deadline;
  Vector<Object> rowData;
  HelpDeskClient instance;
  boolean changes = false;
  boolean cutted = false;
  boolean newStep = false;
  boolean commited = false;

  private int style;
  private EditPane stepEditor;
  private boolean textReplaced = false;
  private List<WorkflowTableModelCustomizer> customizers;
  private DefaultTableModel defaultTableModel;

  /*********************************************************************************************************************
   * Konstruktor
   */

  public WorkflowStep(HelpDeskClient instance,
                      int style)
  {
    this.instance = instance;
    this.style = style;
    // Customizers come from the extension point. Each one is run on the model after the data is
    // filled in.
    ClientComponentFactory factory = instance.createLazyComponentFactory(new InjectableInstance[0]);
    customizers = factory.createInstances(WorkflowTableModelCustomizerExtension.class, WorkflowTableModelCustomizer.class);
  }

  protected int getStyle()
  {
    return style;
  }

  /*********************************************************************************************************************
   * Getter und Setter
   */

  /**
   * Setzt den Text der als Auftrag angezeigt werden soll neu. Bei add wird der
   * existente Text nicht überschrieben, sondern der neue Text daran angehängt
   *
   * @param basisAuftrag EditorText Text der enstehen soll
   * @param add  boolean existenter Text wird nicht ueberschrieben sondern Text wird angehängt
   */
  protected void resetText(EditorText basisAuftrag, boolean add)
  {
    // Set even when the text does not change, so orderTextReplaced reports any call.
    textReplaced = true;

    if (add)
    {
      if (html)
      {
        // A temporary editor merges both HTML fragments into one document. The existing text comes
        // first and the new text is appended at the end.
        SimpleEditor textEditor = new SimpleEditor(instance, null, null);
        InetHtmlDocument docu = (InetHtmlDocument)textEditor.getEditor().getDocument();
        docu.insertHTML(auftrag, 0);
        // Converts plain text to HTML in place, which changes the caller's EditorText.
        if (!basisAuftrag.getHtml())
          basisAuftrag.set(HtmlConverter.text2html(basisAuftrag.getText(), null), true);
        docu.insertHTML(basisAuftrag.getText(), docu.getLength());
        auftrag = textEditor.getText();
      }
      else
        auftrag += "\n" + (basisAuftrag.getHtml()?HtmlConverter.html2text(basisAuftrag.getText()):basisAuftrag.getText());
    }
    else
    {
      // Replacing takes over both the text and its HTML flag.
      auftrag = basisAuftrag.getText();
      html = basisAuftrag.getHtml();
    }

    // Keeps an open editor in sync with the new text.
    if (stepEditor != null) stepEditor.relaceOrderText(auftrag, html);
  }

  /**
   * Beendet einen schon vorhanden Editor
   */

  protected void killEditor()
  {
    if (stepEditor != null)
    {
      // Setting stepEditor to null afterwards makes later setValue and resetText calls skip the
      // closed editor.
      stepEditor.closeForced();
      stepEditor = null;
    }
  }

  /**
   * Liefert den hinterlegten Editor
   */
  protected EditPane getStepEditor()
  {
    return stepEditor;
  }


  /**
   * Editor hinterlegen
   */
  protected void setStepEditor(EditPane stepEditor)
  {
    this.stepEditor = stepEditor;
  }

  /**
   * Ist der Text verändert worden.
   * @return  Text geaendert?
   */
  protected boolean orderTextReplaced()
  {
    return textReplaced;
  }

  /**
   * Wurden am Objekt Änderungen vorgenommen
   * @return boolean
   */
  protected boolean isChanged()
  {
    return changes;
  }

  /*********************************************************************************************************************
   * Funktionen
   */

  /**
   * Funktion prueft alle Referenzen und verweisst diese gegebenenfalls ins Nirvana
   */

  protected void checkReferenzes()
  {
    // A dependency is dropped when it was cut, has a higher number than this step, or is numbered
    // -1. If A is dropped while B exists, B moves into the A slot and column 3 is cleared. Columns
    // 2 and 3 of rowData mirror dependencyA and dependencyB, so rowData must already exist.
    while (dependencyA != null && (dependencyA.cutted || dependencyA.myNumber > myNumber ||
                                dependencyA.myNumber == -1))
    {
      dependencyA = null;
      if (dependencyB != null)
      {
        dependencyA = dependencyB;
        dependencyB = null;
        rowData.setElementAt(null, 3);
      }
      rowData.setElementAt(dependencyA, 2);
    }

    if (dependencyB != null && (dependencyB.cutted || dependencyB.myNumber > myNumber ||
                                dependencyB.myNumber == -1))
    {
      dependencyB = null;
      rowData.setElementAt(null, 3);
    }
  }

  /**
   * Überprüft die zugehören Texteditoren auf Gültigkeit der zugehörigen Reverenzen
   */

  protected void checkEditors()
  {
    if (stepEditor != null) stepEditor.checkReferences();
  }

  /**
   * Setzt bestimmte Daten des Workflowobjekts
   *
   * @param obj Objekt
   * @param pos Position  1: wfbetreff
   *              4: Resource
   *              5: Kategorie
   *              7: Deadline
   *              8: ITIL
   *              9: Priorität
   *              10: Klassifizierung
   *              11: Kennung
   *              12 - 15: BunFelder
   *              16: Sollzeit
   */

  protected void setValue(Object obj,
                          int pos)
  {
    // Only the open editor is updated here, not rowData. Unknown positions are ignored. The String
    // fields become "" on null; the DataObject and Number fields keep null. A value of the wrong
    // type throws ClassCastException.
    switch (pos)
    {
      case 1: //Betreff
        betreff = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_BETREFF, false).
              setValue(betreff);
        break;
      case 4:
        resource = (DataObject)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_RES, false).
              setValue(resource);
        break;
      case 5:
        kategorie = (String)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_KATE, false).setValue(kategorie);
        break;
      case 7: //Deadline
        deadline = (Date)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DEADLINE, false).
              setValue(deadline);

        break;
      case 8: //ITIL
        itil = (DataObject)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_ITIL, false).
              setValue(itil);

        break;
      case 9: //Priorität
        prioritaet = (DataObject)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_PRIO, false).
              setValue(prioritaet);
        break;
      case 10: //Klassifizierung
        klassifizierung = (DataObject)obj;

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_KLAS, false).
              setValue(klassifizierung);
        break;
      case 11:
        kennung = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_KENNUNG, false).setValue(kennung);
        break;
      case 12:
        bunFeld1 = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_BUN1, false).setValue(bunFeld1);
        break;
      case 13:
        bunFeld2 = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_BUN2, false).setValue(bunFeld2);
        break;
      case 14:
        bunFeld3 = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_BUN3, false).setValue(bunFeld3);
        break;
      case 15:
        bunFeld4 = obj != null ? obj.toString() : "";

        if (stepEditor != null)
          stepEditor.getField(EditPane.TBLWF_DETAILS_BUN4, false).setValue(bunFeld4);
        break;
      case 16:
        sollZeit = (Number)obj;

        if (stepEditor != null)
          stepEditor.getField(HelpDeskDialog.TBLBUN_ZEIT, false).
              setValue(sollZeit);
        break;
    }
  }

  /**
   * Liest Daten aus dem ResultSet und sorgt für die Anzeige im Modell
   *
   * @param rs
   * @param mod
   */

  protected void readData(ResultSet rs,
                          DefaultTableModel mod,
                          HelpDeskClient instance,
                          boolean deadlineSet)
      throws SQLException
  {
    this.defaultTableModel = mod;
    myNumber = rs.getInt("WFStep");
    betreff = rs.getString("WFBetreff");
    kategorie = rs.getString("Betreff");
    auftrag = rs.getString("Auftext");
    html = rs.getInt("ishtml") != 0;
    kennung = rs.getString("spezFeld");
    bunFeld1 = rs.getString("BunFeld1");
    bunFeld2 = rs.getString("BunFeld2");
    bunFeld3 = rs.getString("BunFeld3");
    bunFeld4 = rs.getString("BunFeld4");

    //Abhängigkeiten einbauen
    dependencyA = searchReferenz(rs.getInt("Schritt1"), mod);
    dependencyB = searchReferenz(rs.getInt("Schritt2"), mod);

    //Datenobjecte auslesen bzw. erzeugen
    CachedDataDisposer cache = instance.getDataCache();

    resource = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(rs.getInt("ResID"));
    itil = cache.getData(CachedDataDisposer.ITIL, false).getDao(rs.getInt("ItiID"));
    prioritaet = cache.getData(CachedDataDisposer.PRIORITAET, false).getDao(rs.getInt("PriID"));
    // A missing or invalid priority falls back to opt_PriID (0 if unset). changes is set so the
    // fallback gets written back.
    if(prioritaet == null || prioritaet.isValid() == false)
    {
      changes = true;
      prioritaet = cache.getData(CachedDataDisposer.PRIORITAET, false).getDao(instance.getSystemPropertyInt("opt_PriID", 0));
    }

    // Only steps without dependencies get a computed deadline.
    if (deadlineSet && dependencyA == null && dependencyB == null)
      deadline = getDeadlineFor(prioritaet, resource);

    klassifizierung = cache.getData(CachedDataDisposer.KLASSIFIZIERUNG, false).getDao(rs.getInt("KlaID"));

    addDataToModel(mod, -1);
    customizeModelIfNecessary();
  }

  /**
   * Customizer am Model ausführen, falls dieser verfügbar ist.
   */
  protected void customizeModelIfNecessary()
  {
    // defaultTableModel is set only in readData. Before that, the customizers receive null.
    if (customizers != null)
    {
      for (WorkflowTableModelCustomizer customizer : customizers)
      {
        customizer.customize(defaultTableModel);
      }
    }
  }

  /**
   * Setzt eine neue dynamische Deadline entsprechend der aktuellen Vorgaben
   */
  protected void resetDeadline()
  {
    // Steps with a dependency keep their deadline unchanged.
    if (dependencyA == null && dependencyB == null)
      deadline = getDeadlineFor(prioritaet, resource);
  }

  /**
   * Überprüft Texteditoren auf Änderungen
   */
  protected void checkTextChanges(SimpleEditor editor)
  {
    // The text is taken over only when the editor reports a change, so an unchanged editor keeps
    // html and auftrag as they are.
    if (editor.isChanged())
    {
      changes = true;
      html = editor.isHtml();
      auftrag = editor.getText();
    }
  }

  /**
   * Bringt Daten in DB zurück
   *
   * @param rs
   * @throws SQLException
   */

  protected void writeData(ResultSet rs, int wfid)
      throws SQLException
  {
    rs.updateInt("WfmID", wfid); //wm id setzen

    //Daten wirklich schreiben
    rs.updateInt("WFStep", myNumber);
    rs.updateString("WFBetreff", betreff);
    rs.updateString("Betreff", kategorie);
    rs.updateString("Auftext", auftrag);

    rs.updateInt("ishtml", html ? 1 : 0);
    rs.updateString("spezFeld", kennung);
    rs.updateString("BunFeld1", bunFeld1);
    rs.updateString("BunFeld2", bunFeld2);
    rs.updateString("BunFeld3", bunFeld3);
    rs.updateString("BunFeld4", bunFeld4);

    // 0 means no dependency. searchReferenz ignores values of 0 or less, so this reads back as
    // null.
    rs.updateInt("Schritt1", dependencyA != null ? dependencyA.myNumber : 0);
    rs.updateInt("Schritt2", dependencyB != null ? dependencyB.myNumber : 0);

    // resource, itil, prioritaet and klassifizierung must be non-null here. The same holds in
    // execute.
    rs.updateInt("ResID", resource.key);
    rs.updateInt("ItiID", itil.key);
    rs.updateInt("PriID", prioritaet.key);
    rs.updateInt("KlaID", klassifizierung.key);

    //Flags angleichen
    if (newStep)
    {
      newStep = false;
    }
    changes = false;
  }

  /**
   * Liefert die Referenz des Schrittes val. Hat val keinen Vorgänger wird null geliefert
   *
   * @param val int Nummer des Schrittes
   * @param mod DefaultTableModel Tabelle in welcher gesucht wird
   * @return Vorgänger des Elements
   */

  private WorkflowStep searchReferenz(int val,
                                      DefaultTableModel mod)
  {
    WorkflowStep step;

    //Nur suchen falls val > 0
    if (val > 0)
    {
      // Column 0 of every row must hold a WorkflowStep. The first step with a matching number
      // wins.
      for (int i = 0; i < mod.getRowCount(); i++)
      {
        //Object mit i-ter Zeile auslesen und Nummer vergleichen
        step = (WorkflowStep)mod.getValueAt(i, 0);
        if (val == step.myNumber) return step;
      }
    }

    //Kein passender Schritt gefunden
    return null;
  }

  /**
   * Fügt die Daten in das Model ein
   * @param mod DefaultTableModel
   * @param idx int Zeile, in die eingefügt wird; -1 hängt am Ende an
   * @return int Index an dem Objekt eingefügt wurde
   */
  protected int addDataToModel(DefaultTableModel mod, int idx)
  {
    // rowData is built once. Adding the same step again reuses the same Vector.
    if (rowData == null)
    {
      // A new step takes the next free number; with 3 rows it becomes step 4.
      if (myNumber == 0) myNumber = mod.getRowCount() + 1;

      rowData = new Vector<>(5);
      // The row gets exactly style columns. setAllData writes up to index 16, so it needs at least
      // 17. Style 5 only has room for the definition columns 0–4.
      rowData.setSize(style);
      rowData.setElementAt(this, 0);
      setData();
    }

    if (idx == -1)
    {
      mod.addRow(rowData);
      // addRow appends, so the new row is the last index.
      idx = mod.getRowCount() - 1;
    }
    else
      mod.insertRow(idx, rowData);

    return idx;
  }

  /**
   * Setzt die Daten im Model (rowData)
   */

  protected void setData()
  {
    if (rowData != null)
    {
      setDefinitionData();

      // Style 5 shows only the definition columns.
      if (style != 5)
        setAllData();

      customizeModelIfNecessary();
    }
  }

  /**
   * Setzt für Definition Modell Informationen in der Tabelle des Models
   */

  private void setDefinitionData()
  {
    rowData.setElementAt(betreff, 1); //betreff
    rowData.setElementAt(dependencyA, 2);
    rowData.setElementAt(dependencyB, 3);
    rowData.setElementAt(resource, 4); //resource
  }

  /**
   * Setzt für Workflow Modell Informationen in der Tabelle des Models
   */

  private void setAllData()
  {
    //Setzt alle bekannten Daten
    rowData.setElementAt(kategorie, 5);
    rowData.setElementAt(spaetestens, 6);
    rowData.setElementAt(deadline, 7);
    rowData.setElementAt(itil, 8);
    rowData.setElementAt(prioritaet, 9);
    rowData.setElementAt(klassifizierung, 10);
    rowData.setElementAt(kennung, 11);
    rowData.setElementAt(bunFeld1, 12);
    rowData.setElementAt(bunFeld2, 13);
    rowData.setElementAt(bunFeld3, 14);
    rowData.setElementAt(bunFeld4, 15);
    rowData.setElementAt(sollZeit, 16);
  }

  /**
   * Erstellt eine flache Kopie von sich selbst und liefert sie zurück
   *
   * @return Klon
   */

  @Override
  protected WorkflowStep clone()
  {
    // The new step copies the data fields and dependency references but not rowData or the editor,
    // so it has to be added to a model on its own. It is marked as changed so it gets written.
    WorkflowStep newOtto = new WorkflowStep(instance, style);

    //Alles umkopieren...
    newOtto.myNumber = myNumber;
    newOtto.betreff = betreff;
    newOtto.kategorie = kategorie;
    newOtto.auftrag = auftrag;
    newOtto.html = html;
    newOtto.kennung = kennung;
    newOtto.bunFeld1 = bunFeld1;
    newOtto.bunFeld2 = bunFeld2;
    newOtto.bunFeld3 = bunFeld3;
    newOtto.bunFeld4 = bunFeld4;

    //Abhängigkeiten einbauen
    newOtto.dependencyA = dependencyA;
    newOtto.dependencyB = dependencyB;

    //Datenobjekte übertragen
    newOtto.resource = resource;
    newOtto.itil = itil;
    newOtto.prioritaet = prioritaet;
    newOtto.klassifizierung = klassifizierung;
    newOtto.sollZeit = sollZeit;

    newOtto.changes = true;
    return newOtto;
  }

  /**
   * Mit einen Offset in den eigenen Indexen rechnen. Negative Werte können
   * durchgegeben werden, um den Index zu erniedrigen
   *
   * @param off int
   */

  protected void addOffset(int off)
  {
    // Only this number moves. Dependencies are held as objects, so their own numbers change
    // separately.
    myNumber += off;
  }

  /*********************************************************************************************************************
   * Statische Funktionen
   */

  /**
   * Erzeugt einen neuen Schritt mit Standardeinstellungen und liefert diesen zurück
   */
  protected static WorkflowStep createNewStep(HelpDeskClient instance,
                                              WFAbstract wf,
                                              int sty)
  {
    WorkflowStep newOtto = new WorkflowStep(instance, sty);

    // addDataToModel replaces 0 with the next free number.
    newOtto.myNumber = 0; //Wird später beim Einfügen ins Modell gesetzt

    newOtto.betreff = "";
    newOtto.auftrag = "";
    newOtto.html = false;
    newOtto.kategorie = "";
    newOtto.kennung = "";
    newOtto.bunFeld1 = "";
    newOtto.bunFeld2 = "";
    newOtto.bunFeld3 = "";
    newOtto.bunFeld4 = "";

    //Abhängigkeiten einbauen
    newOtto.dependencyA = null;
    newOtto.dependencyB = null;

    //Datenobjekte erzeugen
    //Mit Default-Settings belegen, wenn diese Werte vorhanden sind.
    CachedDataDisposer cache = instance.getDataCache();

    // Resource and klassifizierung start at key 0. itil and prioritaet use the system defaults,
    // falling back to 0.
    newOtto.resource = cache.getData(CachedDataDisposer.RESOURCE, false).getDao(0);

    int itilDefault = instance.getSystemPropertyInt("opt_ItiID", 0);
    newOtto.itil = cache.getData(CachedDataDisposer.ITIL, false).getDao(itilDefault);
    newOtto.prioritaet = cache.getData(CachedDataDisposer.PRIORITAET, false).getDao(instance.getSystemPropertyInt("opt_PriID", 0));
    newOtto.klassifizierung = cache.getData(CachedDataDisposer.KLASSIFIZIERUNG, false).getDao(0);

    newOtto.changes = true;
    // writeData clears newStep once the step has been stored.
    newOtto.newStep = true;

    return newOtto;
  }

  /**
   * Diese Funktion führt den Workflow aus (erstellt im ResultSet entsprechende Arbeitszeilen)
   *
   * @param rs - ResultSet in welche Änderungen gepusht werden
   * @param prefix - wird dem Betreff vorangestellt, falls nicht null
   * @param type - Wert für EmailEingang
   * @throws SQLException
   */

  public void execute(ResultSet rs,
                      String prefix,
                      String type)
      throws SQLException
  {
    int status;

    // All update calls below fill the insert row. Nothing is stored until insertRow.
    rs.moveToInsertRow();

    //Status festlegen
    status = (dependencyA == null && dependencyB == null) &&
             spaetestens ==
             null ? 100 : -217; //abhängige Schritte stellen auf "Abhängig"

    rs.updateInt("Status", status);

    // This changes the betreff field itself, so calling execute twice adds the prefix twice.
    if (prefix != null) betreff = prefix + ' ' + betreff;

    rs.updateString("Betreff", betreff);

    //Resource auslesen
    rs.updateInt("ResID", resource.key);

    //Auftrag auslesen
    rs.updateString("Auftrag", auftrag);
    rs.updateInt("html", html ? 1 : 0);

    rs.updateString("Kategorie", kategorie);
    rs.updateInt("PriID", prioritaet.key);
    rs.updateString("Kennung", kennung);

    rs.updateInt("PriID", prioritaet.key);

    rs.updateInt("KlaID", klassifizierung.key);
    rs.updateInt("ItiID", itil.key);
    rs.updateString("BunFeld1", bunFeld1);
    rs.updateString("BunFeld2", bunFeld2);
    rs.updateString("BunFeld3", bunFeld3);
    rs.updateString("BunFeld4", bunFeld4);

    rs.updateObject("Deadline", deadline != null ? new Timestamp(deadline.getTime()) : null);
    rs.updateObject("Sollzeit", sollZeit);
    rs.updateObject("Spaetestens", spaetestens);

    //Referenzen anpassen
    rs.updateInt("Referenz1", dependencyA != null ? dependencyA.myNumber : -1);
    rs.updateInt("Referenz2", dependencyB != null ? dependencyB.myNumber : -1);

    //Email-Eingang
    rs.updateString("EmailEingang", type);

    rs.insertRow();
  }

  @Override
  public String toString()
  {
    // The dependency columns hold step objects, so the table shows them by this number.
    return String.valueOf(myNumber);
  }

  /**
   * Löscht die Datenbasis für Deadlines
   */

  protected static void resetDeadlineBuffer(Timestamp ts)
  {
    // The cached deadlines are always cleared. After that, ts
    // becomes the base for all later calculations.
    fetchedDeadlines = null;

    deadlinesRelative = ts;
  }


  /**
   * Liefert für die Resource res und Priorität pri die entsprechende Deadline zurück
   *
   * @param pri DataObject Priorität für welche die Deadline gefragt ist
   * @param res DataObject Resource für welche die Deadline gefragt ist
   * @return Date Deadline
   */

  protected Date getDeadlineFor(DataObject pri, DataObject res)
  {
    // The cache is static and shared by all steps. It is keyed by the priority key and the
    // resource key. pri and res must not be null.
    if (fetchedDeadlines == null)
    {
      fetchedDeadlines = new ArrayList<FetchedDeadline>();
    }

    //Auswahl
    FetchedDeadline fd = null;
    for (int i = 0; i < fetchedDeadlines.size(); i++)
    {
      if ((fetchedDeadlines.get(i)).prioritaet.key == pri.key && (fetchedDeadlines.get(i)).resource.key == res.key)
      {
        fd = fetchedDeadlines.get(i);
        break;
      }
    }

    // A calculated null deadline is cached as well, so the calculation is not repeated for that
    // pair until the buffer is reset.
    if (fd == null)
    {
      fd = new FetchedDeadline(pri, res);
      fetchedDeadlines.add(fd);

      //Deadline berechnen und zwischenspeichern
      fd.deadl = (Date)instance.calculatDeadline(res, pri, deadlinesRelative);
    }

    return fd.deadl;
  }

  private class FetchedDeadline
  {
    private DataObject prioritaet;
    private DataObject resource;
    private Date deadl;

    private FetchedDeadline(DataObject pri, DataObject res)
    {
      prioritaet = pri;
      resource = res;
      return;
    }
  }
}
