package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.LengthUnit;

import inet.HelpDeskClient;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog fuer unsystematische und nicht Oberflaechen-bezogene Optionen.
 */
public class DefinitionAllgemein
    extends HelpDeskDialog
    implements ItemListener
{
  /**
   * Versionsnummer fuer die Serialisierung
   */
  private static final long serialVersionUID = 1L;

  /**
   * Spalten-Namen-Referenzen in der Optionen-Tabelle
   */
  static final String[][] DB_COLUMN_NAMES = {
      TBLOPT_GEB, TBLOPT_ITIL, TBLOPT_TELE, TBLOPT_SUBJ_LEN,
      TBLOPT_PLAINTEXT, TBLOPT_PLAINTEXT, TBLOPT_REAKT, TBLOPT_FIRMA};

  static final int[] COLUMN_OPTIONS = {0, 0, 0, 0, 0, 0, 0, 0, 0};

  private JComboBox fontNames = new JComboBox( GraphicsEnvironment.
      getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

  private JComboBox fontSize = new JComboBox(new String[] {
                                 "8", "9", "10", "11", "12", "14"});

  /**
   * Konstruktor zum Anlegen dieses Dialogs
   * @param parent Das Parent-Objekt
   * @param dlgName Der Name des Dialogs
   */
  public DefinitionAllgemein(HelpDeskClient parent, String dlgName)
  {
    setDefaultButtons(66);
    setPossibleActions(getDefaultButtons());
    init(parent, dlgName, true);
  }

  /**
   * Methode zur Initialisierung des HelpDeskDialogs,
   * in der die Felder der Oberflaeche mit Inhalt gefuellt werden
   * muss in der abgeleiteten Klasse implementiert werden
   */
  public void initDialog()
  {
    setInternDataHandler(new DataEditHandler(this.getStartClass(),
                                             "Optionen", this, null));

    FieldContainer optionAttribute = new FieldContainer(this);
    optionAttribute.setStates(COLUMN_OPTIONS, null, 0);
    optionAttribute.setOptions(true, 0, 0, 1);
    optionAttribute.initDataFields(this.getStartClass(), DB_COLUMN_NAMES, 0);
    optionAttribute.setFieldHandler(this.getInternDataHandler());

    fontNames.setToolTipText(HelpDeskClient.getTranslation("FontName"));
    // The listener is registered before the initial selection is made, so loading the stored font
    // also runs updateObject and updateEditorFont.
    fontNames.addItemListener(this);
    fontSize.setToolTipText(HelpDeskClient.getTranslation("FontSize"));
    fontSize.addItemListener(this);

    JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    pan.add(fontNames);
    pan.add(Box.createHorizontalStrut(10));
    pan.add(fontSize);

    optionAttribute.add(new JLabel(HelpDeskClient.getTranslation(
        "DefSchrift") + ':'), "0,4");
    optionAttribute.add(pan, "2,4");

    DbFieldValues[] fields = optionAttribute.getFields();
    DbFieldValues reaktFeld = this.getInternDataHandler().
        getField(TBLOPT_REAKT);
    optionAttribute.add(reaktFeld.getLeftComponent(), "4,4");
    optionAttribute.add(reaktFeld.getRightComponent(), "6,4");
    // Indexes follow the order of DB_COLUMN_NAMES, where entries 4 and 5 both refer to
    // TBLOPT_PLAINTEXT. Reordering that array changes which field is taken here.
    DbFieldValues plainTextFeld = fields[4];
    optionAttribute.add(plainTextFeld.getRightComponent(), "6,6");
    plainTextFeld.setCheckBoxValues(1, 0,
                                    HelpDeskClient.getTranslation(
        TBLOPT_PLAINTEXT[1]));
    // This is a second checkbox on the same column as fields[4], set up with the values 2 and 0
    // instead of 1 and 0.
    DbFieldValues glaetungFeld = fields[5];
    glaetungFeld.setCheckBoxValues(2, 0,
                                   HelpDeskClient.getTranslation("Schriftglaetung"));
    optionAttribute.add(glaetungFeld.getRightComponent(), "2,6");
    DbFieldValues firmaFeld = this.getInternDataHandler().
        getField(TBLOPT_FIRMA);
    optionAttribute.add(firmaFeld.getLeftComponent(), "0,8");
    optionAttribute.add(firmaFeld.getRightComponent(), "2,8,6,11");

    optionAttribute.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    this.add("Center", optionAttribute);

    DbFieldValues teleFeld = this.getInternDataHandler().
        getField(TBLOPT_TELE);
    teleFeld.getJLabel().setText(HelpDeskClient.getTranslation("5") + ':');
    ( (AbstractButton) teleFeld.getRightComponent()).setText(' ' +
        HelpDeskClient.getTranslation("ComponentShow").toLowerCase());

    // Subject length is limited to 0 to 100, and the reaction value to 0 to 1000.
    this.getInternDataHandler().getField(TBLOPT_SUBJ_LEN).setRange(0, 100);
    this.getInternDataHandler().getField(TBLOPT_REAKT).setRange(0, 1000);

    try
    {
      // The record must be loaded before getResultSetObject can return the stored font values.
      this.getInternDataHandler().execute();
      Font font = this.getStartClass().getDefaultFont();

      // A null FontName falls back to the family of the client's default font.
      Object o = this.getInternDataHandler().getResultSetObject("FontName", null);
      if(o != null)
        fontNames.setSelectedItem(o);
      else
        fontNames.setSelectedItem(font.getFamily());

      o = this.getInternDataHandler().getResultSetObject("FontSize", null);
      if(o != null)
        fontSize.setSelectedItem(o);
      else
      {
        // The combo holds strings, so the size is converted to text. A default size not among 8 to
        // 14 matches no entry, and the selection of a non-editable combo then stays unchanged.
        String fonts = String.valueOf(font.getSize());
        fontSize.setSelectedItem(fonts);
      }
    }
    catch (Exception e)
    {
      // After a failure, the combos keep their previous selection. The flag reset and the font
      // update below still run.
      HelpDeskClient.stacktraceOut(e, "DefinitionAllgemein", this.
                                   getStartClass());
    }
    // The selections above fire itemStateChanged, which writes into the record through
    // updateObject. Resetting here keeps loaded values from counting as user changes, so the
    // dialog does not ask to save right after opening.
    this.getInternDataHandler().resetChangesFlag();
    updateEditorFont();
  }

  /**
   * Interface-Methode fuer Buttonclicks in der Dialogbuttonleiste
   * @param typ int
   */
  public void dialogActionImpl(int typ)
  {
    // Action 0 only refreshes the button state. Any other action with pending changes asks to
    // save, and answering No discards the changes.
    if (typ == 0)
      this.getController().setButtonState(this.getPossibleActions());
    else if (this.getInternDataHandler().isChanged())
    {
      int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation(
          "msgSave"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.
                                              YES_NO_OPTION);
      if (opt == JOptionPane.YES_OPTION)
        save();
      else
        this.getInternDataHandler().reset();
    }
  }

  /**
   * Oeffnen des Dialogs zum Anlegen eines neuen Eintrags
   * (nur relevant fuer abgeleitete Komponenten)
   */
  public void neu()
  {
  }

  /**
   * Aufruf der Methode, die die Aenderungen in der Datenbank vornimmt
   * (nur relevant fuer abgeleitete Komponenten);
   * sollten die Aenderungen nicht sofort in die Datenbank geschrieben werden,
   * sondern z.B. in einem Postamble stehen, dann muss der Inhalt der
   * Methode entsprechend angepasst werden
   */
  public void save()
  {
    try
    {
      DbFieldValues dfv = this.getInternDataHandler().getField(TBLOPT_SUBJ_LEN);
      // The system properties are updated only when updateChanges reports success.
      if (this.getInternDataHandler().updateChanges())
      {
        dfv = this.getInternDataHandler().getField(TBLOPT_GEB);
        this.getStartClass().setSystemProperty("opt_GebID", String.valueOf(
            dfv.getIntValue()));
        dfv = this.getInternDataHandler().getField(TBLOPT_ITIL);
        this.getStartClass().setSystemProperty("opt_ItiID", String.valueOf(
            dfv.getIntValue()));
      }
    }
    catch (Exception er)
    {
      HelpDeskClient.stacktraceOut(er, "DefinitionAllgemein", this.
                                   getStartClass());
    }
  }

  /**
   * Loeschen von Eintraegen
   * (nur relevant fuer abgeleitete Komponenten)
   */
  public void delete()
  {
  }

  /**
   * Ausdrucken des im Dialog angezeigten Records
   */
  public void print()
  {
  }

  /**
   * Oeffnet eine Hilfedatei in Abhaengigkeit von einem uebergebenen Schluessel
   */
  public void help()
  {
    this.getStartClass().showHelp("additionaloptions", this);
  }

  /**
   * Reaktion auf eine erneute Verbindung zum Datenbankserver;
   * fuer diesen Dialog ist nichts zu tun.
   */
  public void handleReConnect()
  {
  }

  /**
   * Handler fuer PopupEvents eines Treeelements aus dem DataTreeController
   * @param e MouseEvent
   */
  public void handlePopupEvent(MouseEvent e)
  {
  }

  /**
   * Interfacemethode fuer den Dialog zur gezielten Verarbeitung eines
   * Dialog-Schliess-Events, das fuer speziel implementierte InternalFrames
   * erforderlich sein kann
   * @param cancel boolean
   * @param internAction boolean
   * @return boolean
   */
  public boolean handleDialogClose(boolean cancel, boolean internAction)
  {
    if (this.getInternDataHandler() != null)
    {
      // Closing saves without asking unless the close was a cancel. The method always returns
      // true, so closing is never blocked.
      if (this.getInternDataHandler().isChanged() && !cancel)
        save();
      this.getInternDataHandler().close();
      HelpDeskClient.debugOut(this, "handleDialogClose", false);
    }
    return true;
  }

  /**
   * Keine Aktion fuer ActionEvents in diesem Dialog.
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e)
  {
  }

  /**
   * Uebernimmt die ausgewaehlte Schriftart bzw. Schriftgroesse und
   * aktualisiert die Schrift des Textfelds.
   * @param evt ItemEvent
   */
  public void itemStateChanged(ItemEvent evt)
  {
    int status = evt.getStateChange();
    // A selection change also fires DESELECTED for the old item, and only the new selection is
    // stored.
    if (status == ItemEvent.SELECTED)
    {
      Object source = evt.getSource();
      try
      {
        if (source == fontNames)
        {
          this.getInternDataHandler().updateObject("FontName",
              fontNames.getSelectedItem());
          updateEditorFont();
        }
        else if (source == fontSize)
        {
          this.getInternDataHandler().updateObject("FontSize",
              fontSize.getSelectedItem());
          updateEditorFont();
        }
      }
      catch (SQLException ex)
      {
        HelpDeskClient.stacktraceOut(ex, "DefinitionAllgemein", this.
                                     getStartClass());
      }
    }
  }

  /**
   * Setzt die eingestellte Schriftart und -groesse (skaliert) auf das Textfeld.
   */
  private void updateEditorFont()
  {
    DbFieldValues field = this.getInternDataHandler().
        getField(TBLOPT_FIRMA);
    // Only a field of type 2 whose right component is a TextAreaImplementierung gets the font.
    // Otherwise nothing changes.
    if (field != null && field.getFieldTyp() == 2)
    {
      JComponent tacomp = field.getRightComponent();
      if (tacomp instanceof TextAreaImplementierung)
      {
        TextAreaImplementierung taimpl = (TextAreaImplementierung) tacomp;
        JTextArea textarea = taimpl.getComponent();
        Font currentFont = textarea.getFont();

        Object resultSetObject = this.getInternDataHandler().
            getResultSetObject("FontName", null);
        // The style and size of the current font are kept, and the size is replaced below when
        // FontSize is set.
        if (resultSetObject != null)
          currentFont = new Font( (String) resultSetObject,
                                 currentFont.getStyle(),
                                 currentFont.getSize());

        resultSetObject = this.getInternDataHandler().
            getResultSetObject("FontSize", null);
        // Without a stored FontSize, the size of the text area stays as it was.
        if (resultSetObject != null)
        {
          float scale = 1;
          Object obj = this.getStartClass().getParameter(7);
          if(obj != null)
            try
            {
              // The parameter is a percentage added to 100, so "25" gives a scale of 1.25 and
              // "-20" gives 0.8. If the value cannot be parsed, the scale stays at 1.
              scale = Integer.parseInt(obj.toString()) + 100;
              scale /= 100;
            }
            catch(Exception ex)
            {
              HelpDeskClient.stacktraceOut(ex, null, null);
            }

          AttributeValue.split(null);
          // The stored size is taken in points, scaled, then converted to pixels. For example,
          // size "12" with scale 1.25 gives 15 pt before conversion.
          currentFont = currentFont.deriveFont(LengthUnit.getPXforPT(
              scale * Float.parseFloat( (String) resultSetObject)));
        }
        textarea.setFont(currentFont);
      }
    }
  }
}
