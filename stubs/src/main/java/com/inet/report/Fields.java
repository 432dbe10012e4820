// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a report.
 */
public class Fields {

    /** kind of field for {@link #checkIfNameExists(int, String)}: formula */
    public static final int FORMULA_FIELD = 3;

    /** kind of field for {@link #checkIfNameExists(int, String)}: prompt */
    public static final int PROMPT_FIELD = 2;

    private final List<DatabaseField> databaseFields = new ArrayList<>();

    private final List<FormulaField> formulaFields = new ArrayList<>();

    private final List<PromptField> promptFields = new ArrayList<>();

    void add( DatabaseField field ) {
        databaseFields.add( field );
    }

    void add( PromptField field ) {
        promptFields.add( field );
    }

    /**
     * @param name the name
     * @param formula the formula
     * @param type the type of the formula
     * @return the new field
     * @throws ReportException if the reporting engine refuses it
     */
    public FormulaField addFormulaField( String name, String formula, int type ) throws ReportException {
        FormulaField field = new FormulaField( name, formula, type );
        formulaFields.add( field );
        return field;
    }

    /**
     * @param kind the kind of field, see the constants
     * @param name a name
     * @return true if a field of this kind has the name
     */
    public boolean checkIfNameExists( int kind, String name ) {
        List<? extends Field> list = kind == PROMPT_FIELD ? promptFields : kind == FORMULA_FIELD ? formulaFields : databaseFields;
        for( Field f : list ) {
            if( f.getName().equalsIgnoreCase( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param index the index
     * @return the database field
     */
    public DatabaseField getDatabaseField( int index ) {
        return databaseFields.get( index );
    }

    /**
     * @return the count of database fields
     */
    public int getDatabaseFieldsCount() {
        return databaseFields.size();
    }

    /**
     * @param index the index
     */
    public void removeDatabaseField( int index ) {
        databaseFields.remove( index );
    }

    /**
     * @param index the index
     * @return the formula field
     */
    public FormulaField getFormulaField( int index ) {
        return formulaFields.get( index );
    }

    /**
     * @return the count of formula fields
     */
    public int getFormulaFieldsCount() {
        return formulaFields.size();
    }

    /**
     * @param index the index
     * @return the prompt field
     */
    public PromptField getPromptField( int index ) {
        return promptFields.get( index );
    }

    /**
     * @return the count of prompt fields
     */
    public int getPromptFieldsCount() {
        return promptFields.size();
    }
}
