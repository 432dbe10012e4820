/*
 * Swing panel for entering a date and a time of day and combining them into one timestamp. The
 * date part comes from a DbFieldValues date field; its label, text field and calendar button are
 * placed in one row with previous-day and next-day buttons. The time part is a separate formatted
 * field, parsed into currentTimeValue as the user types or when the field loses focus. getDateTime
 * and getCurrentValue add the parsed date, the parsed time and the client zone offset, then
 * correct the sum with handleDst. setTime clears checkTimeInput while it writes the field, so its
 * own text change is not parsed a second time.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DateTimeSelection extends JPanel implements ActionListener, DocumentListener
{

	private static final long serialVersionUID = 1L;

	/**
     * Datumtextfeld
     */
    private JFormattedTextField dateTextField;

    /**
     * Timetextfeld
     */
    private JFormattedTextField timeField;

    /**
     * Formate fuer Datum und Zeit
     */
    private Format datumsFormat, zeitFormat;

    /**
     * Ein Tag mehr
     */
    private JButton nextDay;

    /**
     * Ein Tag weniger
     */
    private JButton prevDay;

    /**
     * Kalender Button
     */
    private JButton kalenderButton;

    /**
     * Aktivierungszustand
     */
    private boolean state = true;

    /**
     * Voreingestellter Datum
     */
    private Date initialDate;

    /**
     * Whether changes of the time text are evaluated.
     */
    private boolean checkTimeInput = true;

    /**
     * Der Text lese-objekt der Uhrzeit
     */
    private Date currentTimeValue = null;

    /**
     * Offset of time which are added from Minutesdate to current time value
     */
    private long newTimeOffset = 0;

    /**
     * Calendar used to check the daylight saving offset
     */
    private Calendar callendar_DST;

    /**
     * Last evaluated text of the time field, so the same text is not parsed again.
     */
    private String lastText = "";

    /**
     * Commando einen Tag hoch
     */
    public static final String NEXT_DATE_COMMAND = "NEXT_DATE_COMMAND";

    /**
     * commando einen Tag runter
     */
    public static final String PREVIOUS_DATE_COMMAND = "PREVIOUS_DATE_COMMAND";

    /**
     * DB Field object
     */
    private DbFieldValues dateFieldObject;

    /**
     * Labelelement
     */
    private JLabel lab;

    /**
     * @param bis true for the "bis" field, false for the "von" field
     * @param instance client instance
     */
    public DateTimeSelection(boolean bis, HelpDeskClient instance)
    {
        // Components go into one GridBag row at columns 0 to 7 via col++: label, spacer, previous
        // day, date field, next day, calendar button, spacer, time field. Only the date field has
        // weight 1.0, so it takes any extra width.
        super( new GridBagLayout() );
        // The component name is dateTimeBis or dateTimeVon, depending on bis.
        setName( "dateTime" + ( bis ? "Bis" : "Von" ) );

        zeitFormat = HelpDeskClient.getFormatInstance( 5 );

            dateFieldObject =
                DbFieldValues.getDateFormatedField( bis ? HelpDeskClient.getTranslation( "bis" )
                                                       : HelpDeskClient.getTranslation( "von" ), 3, false, false ); // NOI18N
            dateFieldObject.getDataProvider().setDatetimeSelectionPanel( this );
            // Using the field's own format makes getDate parse the text in the same form the field
            // displays.
            datumsFormat = dateFieldObject.getFormat();
            int col = 0;
            add( lab = (JLabel)dateFieldObject.getLeftComponent(), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                       GridBagConstraints.WEST,
                                                                                       GridBagConstraints.BOTH,
                                                                                       new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N

            // The field and the button of this TextButtonField are added as separate cells, so the
            // day buttons can sit around the date text field, with the calendar button after them.
            TextButtonField tbf = (TextButtonField)dateFieldObject.getRightComponent();
            add( Box.createHorizontalStrut( 10 ), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                       GridBagConstraints.WEST,
                                                                                       GridBagConstraints.BOTH,
                                                                                       new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N

            add( prevDay = HelpDeskClient.getSimpleButton( "<", false, PREVIOUS_DATE_COMMAND, 0, this ), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                           GridBagConstraints.WEST,
                                                                                           GridBagConstraints.BOTH,
                                                                                           new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N


            add( dateTextField = (JFormattedTextField)tbf.getField(), new GridBagConstraints( col++, 0, 1, 1, 1.0, 0.0,
                                                                                           GridBagConstraints.WEST,
                                                                                           GridBagConstraints.BOTH,
                                                                                           new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N
            add( nextDay = HelpDeskClient.getSimpleButton( ">", false, NEXT_DATE_COMMAND, 0, this ), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                           GridBagConstraints.WEST,
                                                                                           GridBagConstraints.BOTH,
                                                                                           new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N
            add(kalenderButton = tbf.getButton(), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                       GridBagConstraints.WEST,
                                                                                       GridBagConstraints.BOTH,
                                                                                       new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N
            add( Box.createHorizontalStrut( 10 ), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                       GridBagConstraints.WEST,
                                                                                       GridBagConstraints.BOTH,
                                                                                       new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N
            add( timeField = ComponentAdjustment.getFormatedField( zeitFormat, UtilFunctions.getReferenzDate(), instance ), new GridBagConstraints( col++, 0, 1, 1, 0.0, 0.0,
                                                                                           GridBagConstraints.WEST,
                                                                                           GridBagConstraints.BOTH,
                                                                                           new Insets( 0, 0, 0, 0 ), 0, 0 ) ); // NOI18N
            // Typing and attribute changes reach checkText through insertUpdate and changedUpdate.
            // removeUpdate does nothing, so deleted characters are only evaluated when focus is
            // lost.
            timeField.getDocument().addDocumentListener( this );
            timeField.setName( "timebox" );
            timeField.addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusLost( FocusEvent focusEvent )
                {
                    // Evaluation is switched on before checkText, so leaving the field always
                    // parses what it shows, including text shortened by deletions.
                    checkTimeInput = true;
                    checkText();
                }
            } );
        }

    public void setInitalValues( Date date )
    {
        setTime( date );
        dateFieldObject.setFormatedDate(date);
        // getDateTime(false) reads back the fields just set, so initialDate holds what the panel
        // shows, with the time limited to what the time format keeps, rather than date itself. A
        // null date leaves initialDate null.
        initialDate = date != null ? getDateTime( false ) : null;
    }

    public void clear()
    {
        timeField.setValue( null );
        dateTextField.setValue( null );
        // Dropping the parsed time makes getTime return null, and the next getDateTime fills the
        // time with the current minute.
        currentTimeValue = null;
    }

    public Format getTimeFormatter()
    {
        return zeitFormat;
    }
    public JFormattedTextField getTimeTextField()
    {
        return timeField;
    }
    
    public JFormattedTextField getDateTextField()
    {
        return dateTextField;
    }

    @Override
	public void setEnabled( boolean b )
    {
        // The flag is stored here and returned by isEnabled, and each child is switched directly.
        // The JPanel's own enabled property is left unchanged.
        state = b;
            timeField.setEnabled( b );
            dateTextField.setEnabled( b );
            nextDay.setEnabled( b );
            prevDay.setEnabled( b );
            lab.setEnabled( b );
            kalenderButton.setEnabled( b );

    }
    
    
    @Override
	public boolean isEnabled() 
    {
        return state;
    }

    /**
     * Liefert das aktuelle Datum ohne Sekunden
     */
    public static Date getMinutesDate()
    {
        // Cuts seconds and milliseconds: for a clock value whose minute part is 56.789 s, value %
        // 60000 is 56789, and subtracting it leaves the full minute.
        long value = System.currentTimeMillis();
        long div = value % 60000;
        value -= div;
        return new Date(value);
    }


    public void actionPerformed( ActionEvent evt )
    {
        if (PREVIOUS_DATE_COMMAND.equals(evt.getActionCommand()))
        {
            // With an empty date field the current minute is written in first, so the step starts
            // from today.
            Date dt = getDate();
            if (dt == null)
            {
                dateFieldObject.setFormatedDate(getMinutesDate());
                dt = getDate();
            }
            // The extra hour keeps the result in the target day when the date text parses to local
            // midnight and a DST change makes a day 23 or 25 hours long. Going forward over a
            // 25-hour day, midnight plus 24 hours would be 23:00 of the same day; the added hour
            // brings it to the next midnight.
            dateTextField.setValue( new Date(dt.getTime() - 24 * 3600000 + 3600000)); // one day back, plus one hour
        }
        else if (NEXT_DATE_COMMAND.equals(evt.getActionCommand()))
        {
            Date dt = getDate();
            if (dt == null)
            {
                dateFieldObject.setFormatedDate(getMinutesDate());
                dt = getDate();
            }
            dateTextField.setValue( new Date(dt.getTime() + 24 * 3600000 + 3600000)); // one day ahead, plus one hour
        }
    }

    /**
     * Writes the time before the date. Unlike setInitalValues, it leaves initialDate unchanged.
     */
    public void setDateTime( Date dt )
    {
        setTime( dt );
        dateFieldObject.setFormatedDate(dt);
    }

    public Date getInitialDate()
    {
        return initialDate;
    }

    public Date getDate()
    {
        Date retval = null;
            try
            {
                String text = dateTextField.getText().trim();
                // Blank text yields null. A parse failure is printed and also yields null.
                if ( text.length() > 0 )
                {
                    retval = (Date)datumsFormat.parseObject( dateTextField.getText() );
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        return retval;
    }

    public Date getTime()
    {
        return currentTimeValue;
    }

    /**
     * Returns a Date object which is relativ to the current date and time, but only
     * by active time field minutes exact.
     * @return relative or minutes date.
     */
    public Date getCurrentValue()
    {
        // Three cases. A date and a time give their sum plus the zone offset, cut to whole minutes
        // and DST-corrected. A date without a time gives the date alone. With no date, the current
        // minute plus newTimeOffset is returned, whatever the time field holds.
        Date dt = getDate();
        if (dt != null)
        {
            if (getTime() != null)
            {
                long value = dt.getTime() + getTime().getTime() + HelpDeskClient.getZoneOffset();
                // value % 60000 is the part beyond the full minute; a sum ending in 30.500 s loses
                // 30500 ms.
                value -= value % 60000; // Truncate to minutes
                value = handleDst(dt, value);
                return new Date( value );
            }
            return dt;
        }
        dt = getMinutesDate();
        dt.setTime( dt.getTime() + newTimeOffset );
        return dt;
    }

    /**
     * Set the offset to add
     * @param newTimeOffset offset for newly minutes date
     */
    public void setNewTimeOffset( long newTimeOffset )
    {
        // Read only in getCurrentValue's fallback, when the date field is empty.
        this.newTimeOffset = newTimeOffset;
    }

    /**
     * Erzeugt aus den eingaben einen fertigen Zeitstempel
     *
     * @return Zeitstempel
     */
    public Timestamp getDateTime(boolean resetDate)
    {
        // A missing time is filled with the current minute, which also overwrites initialDate.
        if (currentTimeValue == null)
        {
            initialDate = getMinutesDate();
            setTime(initialDate);
        }
        Date dt = getDate();
        if ( dt == null && resetDate)
        {
            dateFieldObject.setFormatedDate(getMinutesDate());
            dt = getDate();
        }
        // Without a date (resetDate false and an empty field) the date part is 0, so the result is
        // only time plus zone offset counted from the epoch. handleDst then returns it unchanged
        // because dt is null.
        long val = (dt != null ? dt.getTime() : 0) + getTime().getTime() + HelpDeskClient.getZoneOffset();
        val = handleDst(dt, val);
        return new Timestamp( val );
    }
    
    /**
     * Set the correct millis depend of the data date time
     * @param dt date time to use
     * @param val value as millis
     * @return correct millis
     */
    public long handleDst(Date dt, long val)
    {
        // Compares the DST offset at the date with the one at the combined value, in the default
        // time zone; they differ when the time of day crosses a DST switch. A date at winter
        // midnight (offset 0) with a value in summer time (offset 3600000) subtracts 3600000. A
        // date in summer time with a value in winter time adds 3600000.
        if (dt != null)
        {
            if (callendar_DST == null)
            {
                // Created once and reused; setTime and setTimeInMillis replace its state on each
                // call.
                callendar_DST = Calendar.getInstance();
            }
            callendar_DST.setTime(dt);
            int dstOff = callendar_DST.get(Calendar.DST_OFFSET);
            callendar_DST.setTimeInMillis(val);
            if (dstOff != callendar_DST.get(Calendar.DST_OFFSET))
            {
                if (dstOff == 0)
                {
                    val -= callendar_DST.get(Calendar.DST_OFFSET);
                }
                else
                {
                    val += dstOff;
                }
            }

        }
        return val;
    }

    /**
     * Setzt die uhrzeit des Datum-Feldes
     * 
     * @param dt
     *            Datum woraus die uhrzeit entnommen wird
     */
    private void setTime( Date dt )
    {
        // Document events fired by setText below would otherwise run checkText; switching
        // evaluation off leaves the parsing to this method.
        checkTimeInput = false;
        try
        {
                String str = zeitFormat.format( dt );
                timeField.setText( str );
                // Parsing the formatted string, rather than keeping dt, makes currentTimeValue
                // hold only the fields the time format shows, matching the text.
                currentTimeValue = (Date)zeitFormat.parseObject( str );
        }
        catch ( Exception ex )
        {
            // If the format cannot format or parse the date, the field and the stored time are
            // both cleared.
            timeField.setValue( null );
            currentTimeValue = null;
        }
        checkTimeInput = true;
    }

    /**
     * Check the text from timeField, if the text valid or not. If the text valid it add a time to <code>currentTimeValue</code>
     */
    private void checkText()
    {
        if (checkTimeInput)
        {
            String txt = timeField.getText();
            // Empty text means no time; getDateTime later fills in the current minute.
            if (txt.length() == 0)
            {
                timeField.setValue(null);
                currentTimeValue = null;
            }
            else if (!lastText.equals(txt))
            {
                // Reached only when the text differs from the last evaluated text. Text that does
                // not parse yet, such as a half-typed time, sets the value to null.
                try
                {
                    currentTimeValue = (Date)zeitFormat.parseObject( txt );
                }
                catch (Exception ex)
                {
                    currentTimeValue = null;
                }
            }
            // Recorded even for text that did not parse, so evaluating the same text again does
            // not retry the parse.
            lastText = txt;
        }
    }

    public void insertUpdate( DocumentEvent e )
    {
        checkText();
    }

    public void removeUpdate( DocumentEvent e )
    {
    }

    public void changedUpdate( DocumentEvent e )
    {
        checkText();
    }

}
