/*
 * Reformats the text of a JFormattedTextField when it is verified, and never rejects input. The
 * field's own format is tried first. Then fallbacks are tried: the client's currency format and a
 * per-locale number set for numbers, and per-locale date sets for SimpleDateFormat fields, with
 * date-time and time sets added when the pattern shows a time. The first format that parses
 * without an exception wins. The parsed value is clamped to an optional NumberRange or has a
 * two-digit year widened, and is then written back in the field's own format.
 */
package com.inet.helpdesk.db;

import inet.HelpDeskClient;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.NumberFormatter;

/**
 * verifies of controlled texts can be converted to the interpreted value.
 *
 */
public class FormatInputVerifier extends InputVerifier
{

    /**
     * Number formats tried after the field's own and the currency format, in insertion order: the
     * instance locale first, then the JDK locales.
     */
    public static final HashSet<Format> NUMBER_FORMATS;

    /**
     * Date-only formats in SHORT and MEDIUM style, tried for every SimpleDateFormat field.
     */
    public static final HashSet<Format> DATE_FORMATS;

    /**
     * Date-time and time-only formats, tried only when the field's pattern contains an hour letter
     * and a minute letter.
     */
    public static final HashSet<Format> DATETIME_FORMATS;

    /**
     * Supplies the currency format for number parsing; when null, that step is skipped.
     */
    private  HelpDeskClient instance;

    /**
     * Optional bounds for parsed numbers; null leaves numbers unclamped.
     */
    private NumberRange range;

    /**
     * Builds the shared format sets once, when the class loads. The instance locale is added
     * first, then every locale the JDK offers. LinkedHashSet drops formats equal to one already added,
     * and it keeps the locale order.
     */
    static
    {
        NUMBER_FORMATS = new LinkedHashSet<Format>();
        DATE_FORMATS = new LinkedHashSet<Format>();
        DATETIME_FORMATS = new LinkedHashSet<Format>();

        ArrayList<Locale> availableLocales = new ArrayList<Locale>();
        availableLocales.add(HelpDeskClient.getInstanceLocale());

        for (Locale loc : NumberFormat.getAvailableLocales())
        {
            availableLocales.add(loc);
        }

        Iterator<Locale> setIt = availableLocales.iterator();
        while (setIt.hasNext())
        {
            Locale curLocale = setIt.next();
            NUMBER_FORMATS.add(NumberFormat.getInstance(curLocale));
        }

        availableLocales = new ArrayList<Locale>();
        availableLocales.add(HelpDeskClient.getInstanceLocale());
        for (Locale loc : SimpleDateFormat.getAvailableLocales())
        {
            availableLocales.add(loc);
        }

        setIt = availableLocales.iterator();
        while (setIt.hasNext())
        {
            Locale curLocale = setIt.next();
            // Each locale contributes date-time combinations of MEDIUM and SHORT styles, plus two
            // time-only formats, so a field showing time also accepts input that has no date.
            DATETIME_FORMATS.add((SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, curLocale)));
            DATETIME_FORMATS.add((SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, curLocale)));

            DATETIME_FORMATS.add((SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, curLocale)));
            DATETIME_FORMATS.add((SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, curLocale)));

            DATETIME_FORMATS.add((SimpleDateFormat.getTimeInstance(DateFormat.SHORT, curLocale)));
            DATETIME_FORMATS.add((SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, curLocale)));
        }

        // Reuses the locale list built for the date-time formats, so the date formats follow the
        // same locale order.
        for (Locale curLocale : availableLocales)
        {
            DATE_FORMATS.add(DateFormat.getDateInstance(DateFormat.SHORT, curLocale));
            DATE_FORMATS.add(DateFormat.getDateInstance(DateFormat.MEDIUM, curLocale));
        }


    }

    /**
     * The instance may be null, for example when no client exists; the verifier then works without
     * the currency format.
     */
    public FormatInputVerifier(HelpDeskClient instance)
    {
        this.instance = instance;
        if(instance != null)
        {
            instance.getCurrencyFormat();
        }
    }

    public void setRange(NumberRange range)
    {
        this.range = range;
    }

    public NumberRange getRange()
    {
        return range;
    }

    /**
     * Because true is returned, focus can always leave the field; if no format parses the text, it
     * stays as typed.
     */
    public boolean verify(JComponent input)
    {
        // content will be replaced, so no restricions are needed.
        replaceInputWithFormattedText(input);
        return true;
    }

    private void replaceInputWithFormattedText(JComponent input)
    {
        // Components other than JFormattedTextField are left untouched.
        if (input instanceof JFormattedTextField)
        {
            JFormattedTextField tf = (JFormattedTextField)input;

            JFormattedTextField.AbstractFormatter formatter = tf.getFormatter();
            String currentText = tf.getText();

            // Empty text stays empty; no parse is attempted, so clearing a field is always
            // allowed.
            if (currentText.length() == 0)
            {
                return;
            }

            try
            {
                if (formatter instanceof NumberFormatter)
                {
                    NumberFormatter nformatter = (NumberFormatter)formatter;

                    Format format = nformatter.getFormat();
                    if (format instanceof NumberFormat)
                    {

                        // Order matters, because the first format that parses wins: the field's
                        // format, then the currency format, then the shared set.
                        ArrayList<Format> formats = new ArrayList<Format>();
                        formats.add(format);
                        if (instance != null)
                        {
                            formats.add(instance.getCurrencyFormat());
                        }
                        formats.addAll(NUMBER_FORMATS);

                        Iterator<Format> formatIterator = formats.iterator();
                        while (formatIterator.hasNext())
                        {
                            Format nformat = formatIterator.next();
                            try
                            {
                                // The single-argument parseObject throws only when nothing at the
                                // start of the text parses; trailing characters are ignored, so
                                // "12abc" yields 12 and the field then shows "12".
                                Object parseObject = nformat.parseObject(currentText);

                                if (parseObject instanceof Number)
                                {
                                    Number number = (Number)parseObject;

                                    if (range != null)
                                    {
                                        // NumberFormat yields Long or Double; for example, with a
                                        // range of 0 to 100, the input "150" parses to Long 150
                                        // and comes back as 100L.
                                        parseObject = range.checkRange(number);
                                    }

                                }


                                // The value is always formatted with the field's own format, so a
                                // value parsed by a fallback locale is shown in the field's style;
                                // a failure here also falls through to the next format.
                                String formattedText = format.format(parseObject);

                                setTextAndRestoreSelection(tf, currentText, formattedText);
                                // Stops at the first format that parses; any exception in the try
                                // above moves on to the next candidate.
                                return;
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                }
                else if (formatter instanceof DateFormatter)
                {
                    DateFormatter nformatter = (DateFormatter)formatter;

                    Format format = nformatter.getFormat();

                    if (format instanceof SimpleDateFormat)
                    {
                        boolean withTime = false;
                        String pattern = ((SimpleDateFormat)format).toPattern();
                        // For example, "dd.MM.yyyy HH:mm" counts as a time pattern, but
                        // "dd.MM.yyyy" does not, since "MM" is upper case and the minute letter is
                        // a lower-case m.
                        if ((pattern.contains("H") || pattern.contains("h")) && pattern.contains("m"))
                        {
                            withTime = true;
                        }

                        ArrayList<Format> formats = new ArrayList<Format>();

                        formats.add(format);

                        // Date-only formats are always added, so a time field also accepts a bare
                        // date.
                        formats.addAll(DATE_FORMATS);
                        if (withTime)
                        {
                            formats.addAll(DATETIME_FORMATS);
                        }


                        Iterator<Format> formatIterator = formats.iterator();
                        while (formatIterator.hasNext())
                        {
                            // Each candidate is made strict before parsing, which also changes the
                            // shared static instances; strict parsing rejects out-of-range fields
                            // such as month 13.
                            Format dateInstance = formatIterator.next();
                            ((DateFormat)dateInstance).setLenient(false);


                            try
                            {
                                Object parseObject = dateInstance.parseObject(currentText);

                                // The format's calendar holds the fields of the date just parsed,
                                // so its year can be read and adjusted.
                                Calendar calendar = ((DateFormat)dateInstance).getCalendar();

                                if (parseObject instanceof Date && calendar != null)
                                {

                                    int year = calendar.get(Calendar.YEAR);

                                    // A year under 100 appears, for instance, when a yyyy pattern
                                    // reads the text "24" literally as the year 24.
                                    if (year < 100)
                                    {
                                        calculateFourDigitYear(calendar, year);

                                        // Rebuilds the Date from the calendar after its year was
                                        // changed.
                                        parseObject = calendar.getTime();
                                    }
                                }

                                String formattedText = format.format(parseObject);

                                setTextAndRestoreSelection(tf, currentText, formattedText);
                                return;
                            }
                            catch (Exception e)
                            {

                            }
                        }

                    }
                }

                else if (formatter instanceof InternationalFormatter)
                {

                    // Other international formatters get no fallback formats and no range check;
                    // their own format parses and reformats the text.
                    InternationalFormatter nformatter = (InternationalFormatter)formatter;

                    Format format = nformatter.getFormat();

                    try
                    {
                        Object parseObject = format.parseObject(currentText);

                        String formattedText = format.format(parseObject);

                        setTextAndRestoreSelection(tf, currentText, formattedText);
                        return;
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            catch (Exception e)
            {
                // Any failure leaves the text as typed.
                return;
            }
        }

    }

    /**
     * load the Current year to calculate the 4 digit year
     *
     * @param calendar
     * @param year
     */
    private void calculateFourDigitYear(Calendar calendar, int year)
    {
        // A clone keeps the same calendar type and zone, and setting it to now leaves the parsed
        // fields in the original untouched.
        Calendar newcal = (Calendar)calendar.clone();

        newcal.setTime(new Date());

        int currentyear = newcal.get(Calendar.YEAR);

        // Puts the two-digit year into the current century; a result more than 50 years ahead
        // moves back a century. With a current year of 2030, year 85 gives 2085, which becomes
        // 1985, while year 12 stays at 2012.
        int calculatedYear = ((currentyear / 100) * 100 + year);

        if (calculatedYear - currentyear > 50)
        {
            calculatedYear -= 100;
        }

        // Writes the widened year back into the parse calendar, which the caller turns into a
        // Date.
        calendar.set(Calendar.YEAR, calculatedYear);
    }

    private void setTextAndRestoreSelection(JFormattedTextField tf, String currentText, String formattedText)
    {

        // check if some changes is make
        boolean changed = currentText == null ? formattedText != null : !currentText.equals(formattedText);

        // Unchanged text is not set again, so the caret, the selection and the document stay
        // untouched.
        if (!changed)
        {
            return;
        }


        // save focus and offset
        int start = tf.getSelectionStart();
        // The selection is read before setText, since replacing the content resets the caret.
        int end = tf.getSelectionEnd();
        tf.setText(formattedText);

        // only restore selection when the sonce before is the same length
        if (start < end && currentText.length() == formattedText.length())
        {
            // A selection is put back only when it covered a range and the length did not change;
            // for example, "1.5" becoming "1.50" drops it.
            tf.setSelectionStart(start);
            tf.setSelectionEnd(end);
        }
    }


}
