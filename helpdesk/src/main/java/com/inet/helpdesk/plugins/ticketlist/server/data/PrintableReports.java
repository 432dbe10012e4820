package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Helper enum class for Printable information
 */
@JsonData
public enum PrintableReports
{
/**
 * Each constant carries the report file name that getPrintableReportName returns. The constant
 * names are lower case.
 */
anfragenliste("AnfragenListe.rpt"), ticketdetail("AnfragenListe2.rpt");

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private String printableReport;

  PrintableReports( String printable )
  {
    this.printableReport = printable;
  }

  /**
   * Returns the Name of the PrintableReport
   * 
   * @return the Short Description of the PrintableReport
   */
  public String getPrintableReportName()
  {
    return printableReport;
  }
}
