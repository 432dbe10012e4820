// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A formula of a report that is evaluated once. The stand-in has no formula interpreter: the result of a
 * formula is the formula's text if it is a quoted string or a number, else an exception.
 */
public class Trigger {

    private FormulaField formula;

    /**
     * @param formula the formula
     */
    public void setFormula( FormulaField formula ) {
        this.formula = formula;
    }

    /**
     * @return the result of the formula
     * @throws ReportException if it can't be evaluated
     */
    public Object getResult() throws ReportException {
        String f = formula == null ? "" : formula.getFormula().trim();
        if( f.length() >= 2 && ( f.startsWith( "\"" ) && f.endsWith( "\"" ) || f.startsWith( "'" ) && f.endsWith( "'" ) ) ) {
            return f.substring( 1, f.length() - 1 );
        }
        try {
            return Double.valueOf( f );
        } catch( NumberFormatException e ) {
            throw ReportExceptionFactory.engineNotAvailable();
        }
    }
}
