/*
 * Modal dialog that asks for a start and an end date in two formatted date fields and returns the
 * result in one of two ways. When the caller passes its own Date objects and the interval is not
 * forced, closing the dialog overwrites those objects in place. Otherwise the field values go into
 * two static dates shared by every instance, and getVon and getBis read those. showSelection
 * blocks until OK, cancel or escape closes the dialog, and okOption then tells whether OK was
 * pressed.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TwoDatesSelection extends JDialog implements ActionListener, EscapeSupport
{
  /**
   * Column widths for the TableLayout: two label/field pairs, with labels at minimum width and the
   * fields sharing the free space, separated by fixed gaps. A constraint such as "3,5" below means
   * column 3, row 5.
   */
  static final double[] COLUMNS =
    {
        10,
        TableLayout.MINIMUM,
        10,
        TableLayout.FILL,
        20,
        TableLayout.MINIMUM,
        10,
        TableLayout.FILL,
        10};

  /**
   * Kept per instance because a forced dialog shrinks the top gap, row 0, to its minimum. Row 1
   * takes an optional extra panel, row 3 the description, row 5 the date fields and row 7 the
   * buttons.
   */
  private double[] rows =
    {
      10,
      TableLayout.PREFERRED,
      10,
      TableLayout.PREFERRED,
      10,
      TableLayout.PREFERRED,
      20,
      TableLayout.PREFERRED,
      10};

    /**
     * The default start is 1209600000 ms (14 days) before the class was loaded, and the default
     * end is the load time. Both are static: they are shown when the caller passes no dates, and
     * the non-caller branch of actionPerformed replaces them, so later dialogs start with the last
     * interval chosen there.
     */
    private static Date vonDate = new Date(System.currentTimeMillis() - 1209600000L); // First entry
    private static Date bisDate = new Date();  // Last entry
    /**
     * These are the caller's Date objects, written in place on close, or null when the caller gave
     * none.
     */
    private Date vonDt, bisDt; 
    private DbFieldValues vonDateField, bisDateField;
    /**
     * ok becomes true only through the OK button, and forced keeps the forceDates argument.
     */
    private boolean ok = false, forced;
    private Container parent;
    private ControllerButtonPanel buttonPanel;

    /**
     * Fragt von und bis Datum ab.<br>
     * vonD und bis Datum enthalten Initialwerte die auch das Ergebnis sind.<br>
     * Bei forceDates immer vonD als ersten und bisD als letzten eintrag setzen.
     *
     * @param parent Parentframe
     * @param titleLabel Titel des Fensters
     * @param description Beschreibungstext
     * @param vonD Ergebnis wird in dieses Datum gesetzt
     * @param bisD Ergebnis wird in dieses Datum gesetzt
     * @param forceDates forciere Interval, der Nutzer darf keine Werte eingeben
     */
    public TwoDatesSelection(Container parent, String titleLabel, String description, Date vonD, Date bisD, boolean forceDates)
    {
        super(SizesAndPositionFunctions.getFrame(parent), HelpDeskClient.getTranslation(titleLabel), true);
        setName("Zeitraummaske");
        this.parent = parent;
        forced = forceDates;
        if (forceDates)
          rows[0] = TableLayout.MINIMUM;
        
        JPanel pane = (JPanel)getContentPane();
        pane.setLayout(new TableLayout(COLUMNS, rows));

        vonDt = vonD;
        bisDt = bisD;
        // t stays 4 when no dates are given or the interval is forced, and it becomes 3 only for
        // unforced caller dates. It is passed unchanged to both date fields.
        int t = 4;
        if (vonD == null)
        {
          // Verwende default Wert
          vonD = vonDate;
          bisD = bisDate;
        }
        else if (!forced)
          t = 3;  

        pane.add(new JLabel(description), "1,3,7,3");
        vonDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation("von"), t, t == 3, true);
        pane.add(vonDateField.getLeftComponent(), "1,5");
        pane.add(vonDateField.getRightComponent(), "3,5");
        vonDateField.setFormatedDate(vonD);
        vonDateField.getRightComponent().setName("txtFieldVonDatum");
        bisDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation("bis"), t, t == 3, true);
        pane.add(bisDateField.getLeftComponent(), "5,5");
        pane.add(bisDateField.getRightComponent(), "7,5");
        bisDateField.setFormatedDate(bisD);
        bisDateField.getRightComponent().setName("txtFieldBisDatum");

        buttonPanel = new ControllerButtonPanel(36, this);
        pane.add(buttonPanel,"1,7,7,7");

        // Escape ends up in escape(), which closes the dialog without touching ok or any date.
        RegisterKeyFunctions.registerEscape(this);
    }
    
    public ControllerButtonPanel getButtonPanel()
    {
        return buttonPanel;
    }

    public JComponent getRegistrationComponent()
    {
      return (JComponent)getContentPane();
    }

    public void escape() {
        setVisible(false);
        dispose();
    }
    
    /**
     * Spans row 1 across all field columns. Call this before showSelection so that pack accounts
     * for the panel.
     */
    public void addAdditionalComponent(JPanel pan)
    {
        getContentPane().add(pan,"1,1,7,1");
    }

    /**
     * Because the dialog is modal, setVisible(true) does not return until the dialog is closed, so
     * okOption and the date getters can be read right after this method returns.
     */
    public void showSelection() {
        pack();
        setResizable(false);
        SizesAndPositionFunctions.setRelativeLocation(parent, this);
        ComponentFocusator.assureFocusation(this, vonDateField.getTextField());

        setVisible(true);
    }

    public boolean okOption()
    {
        return ok;
    }

    /**
     * Returns the static start rather than vonDt, so caller-supplied dates show up here only if
     * the static branch of actionPerformed ran.
     */
    public Date getVon()
    {
        return vonDate;
    }

    /**
     * Adds one day (24 * 3600000 ms) to the static end. For example, an end at midnight on the
     * 10th comes back as midnight on the 11th. A null end stays null.
     */
    public Date getBis()
    {
      if (bisDate != null)
        return new Date(bisDate.getTime() + (24 * 3600000L));
      else
        return null;
    }

    public void actionPerformed(ActionEvent evt) {
        String acc = evt.getActionCommand();

        // Any other command leaves the dialog open but still resets ok to false.
        ok = "BUTTON_OK".equals(acc);
        if (ok || "BUTTON_CANCEL".equals(acc))
        { // ok or cancel pressed
          // For caller-supplied, unforced dates, the fields are copied into the caller's objects
          // and the end is never set earlier than the start. If both fields are empty, the
          // caller's dates stay unchanged.
          if (vonDt!=null && !forced)
          {
            Date dtV = (Date)vonDateField.getValue();
            Date dtB = (Date)bisDateField.getValue();

            if (dtV!=null)
            {
              vonDt.setTime(dtV.getTime());
              // An empty end, an earlier end or an end equal to the start collapses the interval
              // onto the start date.
              if (dtB!=null && dtV.before (dtB))
                bisDt.setTime(dtB.getTime());
              else
                bisDt.setTime(dtV.getTime());
            }
            else if (dtB!=null)
            {
              // When only an end was entered, both ends take that value.
              vonDt.setTime(dtB.getTime());
              bisDt.setTime(dtB.getTime());
            }
          }
          else
          {
            // This runs on cancel as well. An empty field stores null here, which getVon returns
            // as is and getBis passes on as null.
            vonDate = (Date)vonDateField.getValue();
            bisDate = (Date)bisDateField.getValue();
          }
          setVisible(false);
          dispose();
        }
    }
}
