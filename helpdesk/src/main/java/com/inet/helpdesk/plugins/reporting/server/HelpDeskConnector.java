package com.inet.helpdesk.plugins.reporting.server;

import com.inet.report.formula.UserDefinedFunction;

/**
 * Formula functions of the reports that connect to the HelpDesk. The reporting engine offers the public methods of
 * the registered {@link UserDefinedFunction}s to the formulas of the reports; the reports that call them are not part
 * of this program, so this class offers none yet.
 */
public class HelpDeskConnector implements UserDefinedFunction {
}
