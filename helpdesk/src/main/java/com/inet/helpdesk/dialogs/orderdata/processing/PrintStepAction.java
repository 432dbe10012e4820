/*
 * Opens a report window for the single processing step and dialog given to the constructor when
 * the action fires.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.reports.ReportWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to print a step.
  */
public class PrintStepAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private ReaStep referencedStep;
	private Auftragsbearbeitung sourceDlg;

	public PrintStepAction(ReaStep value, Auftragsbearbeitung sourceDlg) {
		this.referencedStep = value;
		this.sourceDlg = sourceDlg;
	}

	public void actionPerformed(ActionEvent e) {
		// The report address is the client's report prefix, then the step report name and prompt0
		// set to the step id, so step 42 gives prefix + "Bearbeitungsschritt.rpt&prompt0=42".
		new ReportWindow(sourceDlg.getStartClass().getReportPrefix() + "Bearbeitungsschritt.rpt&prompt0=" + referencedStep.getReaId() ,sourceDlg);
	}
}
