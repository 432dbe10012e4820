package com.inet.helpdesk.dialogs.reports;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * For viewing the reports and dumping it on paper<br>
 *
 */
public class PrintAction extends AbstractAction {

  private static final long   serialVersionUID = 1L;

  private String reportString;
  private JDialog dlg;
  private HelpDeskClient instance;

  /**
   * Creates the action that shows the given report in a report window.<br>
   * @param instance the current HelpDesk instance
   */
  public PrintAction(HelpDeskClient instance, JDialog dlg, String reportString){
    this.instance = instance;
    this.dlg = dlg;
    this.reportString = reportString;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    // The report name is the client's report prefix followed by the given string. A new window
    // opens on each invocation.
    String rptName = instance.getReportPrefix() + reportString;
    new ReportWindow(rptName, dlg);
  }
}
