// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * An element that shows a field.
 */
public class FieldElement extends Element {

    private final Engine engine;

    private FormulaField baseUrlFormula;

    private FormulaField textInterpretationFormula;

    FieldElement( Engine engine ) {
        this.engine = engine;
    }

    /**
     * @return the report
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * @param formula the formula of the base URL of HTML text
     */
    public void setBaseUrlFormula( FormulaField formula ) {
        this.baseUrlFormula = formula;
    }

    /**
     * @param formula the formula of the interpretation of the text (plain, HTML, ...)
     */
    public void setTextInterpretationFormula( FormulaField formula ) {
        this.textInterpretationFormula = formula;
    }
}
