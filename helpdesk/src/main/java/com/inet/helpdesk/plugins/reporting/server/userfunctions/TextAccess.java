package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.report.formula.UserDefinedFunction;

/**
 * Formula functions of the reports that access texts. The reporting engine offers the public methods of the
 * registered {@link UserDefinedFunction}s to the formulas of the reports; the reports that call them are not part of
 * this program, so this class offers none yet.
 */
public class TextAccess implements UserDefinedFunction {
}
