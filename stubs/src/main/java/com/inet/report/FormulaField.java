// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A formula of a report.
 */
public class FormulaField extends Field {

    private String formula;

    private final int type;

    FormulaField( String name, String formula, int type ) {
        super( name );
        this.formula = formula;
        this.type = type;
    }

    /**
     * @return the formula
     */
    public String getFormula() {
        return formula;
    }

    /**
     * @param formula the formula
     */
    public void setFormula( String formula ) {
        this.formula = formula;
    }

    @Override
    public String getPlaceholderName() {
        return "{@" + getName() + "}";
    }

    /**
     * Checks the syntax of a formula.
     * @param formula the formula
     * @param basicSyntax true for basic syntax
     * @param engine the report
     * @return -1 if the formula is invalid, else 0
     * @throws ReportException if the reporting engine refuses it
     */
    public static int checkFormula( String formula, boolean basicSyntax, Engine engine ) throws ReportException {
        try {
            Formula.parse( formula );
            return 0;
        } catch( ReportException e ) {
            return -1;
        }
    }
}
