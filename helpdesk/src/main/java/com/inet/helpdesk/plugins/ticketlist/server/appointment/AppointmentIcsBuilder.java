package com.inet.helpdesk.plugins.ticketlist.server.appointment;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Builds .ics calendar data using the biweekly library.
 */
class AppointmentIcsBuilder
{

  /**
   * 60 × 60 × 1000 = 3,600,000 ms, the fixed length of every generated event.
   */
  private static final long ONE_HOUR_MS = 60L * 60L * 1000L;

  /**
   * Build .ics content as a byte array. The event lasts one hour.
   *
   * @param summary          event summary
   * @param description      event description
   * @param appointmentDate  the appointment date (start time)
   * @return the serialized .ics content
   */
  static byte[] build( String summary, String description, Date appointmentDate ) throws IOException
  {
    ICalendar ical = new ICalendar();

    VEvent event = new VEvent();
    event.setSummary( summary );
    event.setDescription( description );
    event.setDateStart( appointmentDate );
    // The end is always exactly one hour after the start, so a start at epoch millis T ends at T +
    // 3,600,000.
    event.setDateEnd( new Date( appointmentDate.getTime() + ONE_HOUR_MS ) );
    ical.addEvent( event );

    StringWriter sw = new StringWriter();
    Biweekly.write( ical ).go( sw );
    // The calendar text is encoded as UTF-8, so non-ASCII characters in the summary or description
    // survive in the attachment bytes.
    return sw.toString().getBytes( StandardCharsets.UTF_8 );
  }
}
