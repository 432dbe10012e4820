/*
 * Runs a database command and keeps its statement, result and any error until closeSqlObjects
 * releases them. A plain statement runs the query by the command name. A prepared statement first
 * gets its parameters bound, either by name or by 1-based position, and is then queried with a
 * 5000-row cap. Parameters must be set before the prepared-statement wrapper is passed in, because
 * passing it in runs the query at once. A cancel flag lets a prepared run skip the query and close
 * everything instead. Subclasses supply finishExecution.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.util.CommandHandler;
import com.inet.jj.cli.JJResultSet;

import java.sql.SQLException;

/**
 * Klasse für einen Datenbankzugriff über eine Datenbank-Befehlsbeschreibung.
 */
public abstract class DataBaseAccessAction {

    /**
     * Limit an geladenen Datensätzen für ein Prepared Statement
     */
    private static final int MAX_ROWS = 5000;

    /**
     * -1 means no parameters have been set yet, and toString only lists parameters when the count
     * is above -1.
     */
    private int paramCount = -1;

    private Object[] parametersToSet;

    private String[] parameterNames;

    private CommandHandler.PreparedStatementWrapper preparedStatement;

    private CommandHandler.StatementWrapper statement;

    private JJResultSet result;

    /**
     * Fehler, die beim Ausführen auftreten, werden hier gespeichert.
     */
    private Throwable exception;

    private String commandName;

    /**
     * Starts true, and only the positional setter sets it to false. It picks the binding path in
     * executePreparedStatement and the output format in toString.
     */
    private boolean namedParameters = true;

    private boolean canceled = false;

    public void setPreparedStatementParameters(String[] parameterNames, Object[] parametersToSet) {
        // Both arrays must be non-null and the same length, so 2 names with 3 values throws
        // IllegalArgumentException. Two empty arrays pass and give a count of 0.
        if (parameterNames == null || parametersToSet == null || parameterNames.length != parametersToSet.length) {
            throw new IllegalArgumentException("invalid parameters");
        }
        this.parameterNames = parameterNames;
        this.parametersToSet = parametersToSet;
        paramCount = parameterNames.length;
    }

    /**
     * benutzt, wenn die parameter keine namen hatten.
     * 
     * @param parametersToSet Object[]
     */
    public void setPreparedStatementParameters(Object[] parametersToSet) {
        // Unlike the named variant, an empty array is rejected here.
        if (parametersToSet == null || parametersToSet.length == 0) {
            throw new IllegalArgumentException("invalid parameters");
        }
        this.parametersToSet = parametersToSet;
        this.paramCount = parametersToSet.length;
        this.namedParameters = false;
    }

    /**
     * @param commandName String
     */
    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    /**
     * Sets only the count and leaves the parameter arrays and the binding mode as they are.
     */
    public void setPreparedStatementParamCount(int i) {
        this.paramCount = i;
    }

    protected int getPreparedStatementParamCount() {
        // Ausnahme für das Kommando QuickTicket
        if (this.getCommandName().equals("QuickTicket")) {
            return 0;
        }
        return this.paramCount;
    }

    protected String getCommandName() {
        return commandName;
    }

    protected void setException(Throwable t) {
        this.exception = t;
    }

    protected Throwable getException() {
        return exception;
    }

    protected void setStatement(CommandHandler.StatementWrapper caw) throws SQLException {
        this.statement = caw;
        // Storing the wrapper runs the query at once by command name, and its result replaces any
        // earlier one.
        this.setResult(caw.executeQueryCommand(this.commandName));
    }

    protected void setPreparedStatement(CommandHandler.PreparedStatementWrapper caw) throws SQLException {
        this.preparedStatement = caw;
        // The query runs immediately, so the parameters and the cancel flag must already be set.
        this.executePreparedStatement();
    }

    /**
     * Setzt die Parameter und führt das Prepared Statement aus.
     * @throws SQLException
     */
    protected void executePreparedStatement() throws SQLException {
        // Named binding pairs each name with the value at the same index. Positional binding
        // shifts to JDBC's 1-based index, so parametersToSet[0] goes to index 1.
        if (namedParameters) {
            for (int i = 0; this.parameterNames != null && i < this.parameterNames.length; i++) {
                this.preparedStatement.setObject(this.parameterNames[i], this.parametersToSet[i]);
            }
        } else {
            for (int i = 0; this.parametersToSet != null && i < this.parametersToSet.length; i++) {
                this.preparedStatement.setObject(i + 1, this.parametersToSet[i]);
            }
        }
        // Wenn wir das Execute abgebrochen haben, wird kein Query ausgeführt.
        if (!canceled) {
            // No more than 5000 rows are loaded for a prepared statement.
            this.preparedStatement.setMaxRows(MAX_ROWS);
            this.setResult(this.preparedStatement.executeQuery());
        } else {
            // Da execute nicht ausgeführt wird, werden alle Objekte hier geschlossen
            this.closeSqlObjects();
        }
    }

    @Override
    public String toString() {
        // For example, command X with positional values {7, "a"} gives "X", then "1. Parameter: 7"
        // and "2. Parameter: a" on separate lines.
        StringBuilder buf = new StringBuilder(this.commandName);
        if (paramCount > -1) {
            if (namedParameters) {
                for (int i = 0; this.parameterNames != null && i < this.parameterNames.length; i++) {
                    buf.append('\n').append(this.parameterNames[i]).append(": ").append(this.parametersToSet[i]);
                }
            } else {
                for (int i = 0; this.parametersToSet != null && i < this.parametersToSet.length; i++) {
                    buf.append('\n').append(i + 1).append(". Parameter: ").append(this.parametersToSet[i]);
                }
            }
        }
        return buf.toString();
    }

    /**
     * @return Returns the statement.
     */
    protected CommandHandler.StatementWrapper getStatement() {
        return statement;
    }

    /**
     * @return Returns the preparedStatement.
     */
    protected CommandHandler.PreparedStatementWrapper getPreparedStatement() {
        return preparedStatement;
    }

    /**
     * @param result The result to set.
     */
    protected void setResult(JJResultSet result) {
        this.result = result;
    }

    /**
     * @return Returns the result.
     */
    protected JJResultSet getResult() {
        return result;
    }

    /**
     * Schließt die verwendet Statements und Resultsets.
     */
    protected void closeSqlObjects() {
        // Each close is wrapped on its own so a failing close does not stop the others. Setting
        // each field to null makes a second call do nothing.
        if (result != null) {
            try {
                result.close();
            } catch (Throwable t) {
            }
            result = null;
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (Throwable t) {
            }
            statement = null;
        }
        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } catch (Throwable t) {
            }
            preparedStatement = null;
        }
    }

    protected abstract void finishExecution();

    /**
     * Markiert diesen Task als abgebrochen.
     */
    public void setCanceled()
    {
        // Only executePreparedStatement checks this flag, so a plain statement passed to
        // setStatement still runs.
        this.canceled = true;
    }


    /**
     * Löscht das CANCELED-Flag.
     */
    public void resetCanceled()
    {
        // Clears the flag so the same action can run its prepared query again.
        this.canceled = false;
    }


    /**
     * @return true wenn abgebrochen
     */
    public boolean isCanceled()
    {
        return canceled;
    }

}
