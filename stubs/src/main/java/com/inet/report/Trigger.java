// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A formula of a report that is evaluated once, with the report's prompts, formula fields and the first rows of its
 * tables (see {@link Formula} for the syntax).
 */
public class Trigger {

    private final Engine engine;

    private FormulaField formula;

    Trigger( Engine engine ) {
        this.engine = engine;
    }

    /**
     * @param formula the formula
     */
    public void setFormula( FormulaField formula ) {
        this.formula = formula;
    }

    /**
     * @return the result of the formula, null if there is none
     * @throws ReportException if it can't be evaluated
     */
    public Object getResult() throws ReportException {
        return formula == null ? null : Formula.parse( formula.getFormula() ).eval( engine.context( null, null ) );
    }
}
