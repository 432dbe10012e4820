// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A summary of a column: an operation of the reporting engine, with its arguments.
 */
public class SummaryOperation {

    private final int operation;

    private final int argument;

    private final Object parameter;

    /**
     * @param operation the summary operation
     * @param argument its argument
     * @param parameter an extra parameter, or null
     */
    public SummaryOperation( int operation, int argument, Object parameter ) {
        this.operation = operation;
        this.argument = argument;
        this.parameter = parameter;
    }
}
