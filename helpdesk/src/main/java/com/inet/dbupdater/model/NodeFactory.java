package com.inet.dbupdater.model;

/**
 * Creates the model nodes by their XML tag name. The tags and their nesting:
 * <pre>
 * dbupdater
 *   database (productname, name)
 *     table (name)
 *       column (column_name, data_type, type_name, column_size, decimal_digits, column_def, isnotnullable, isautoincrement)
 *       index (index_name, column_name, isprimarykey, non_unique) - one element for each column of an index
 *       reference (fk_name, fkcolumn_name, pktable_name, pkcolumn_name, ondelete, onupdate)
 *     view (name) - content: the SELECT statement
 *     procedure, function (name) - content: the statement that creates it; a function may hold column elements
 *     trigger (name, table, timing, event) - content: the trigger body
 *     sequence (name) - startvalue with the start value as content
 *     data (table) - content: SQL statements that insert the data
 *     modules - content: the names of modules that adapt the model
 *     customscripts
 *       version (name) - condition (content: a query; the scripts run if it returns a row) and sql (content: statements)
 * </pre>
 */
public class NodeFactory {

    /**
     * The tag names of the structure XML.
     */
    public enum TAG {
        dbupdater, database, table, column, index, reference, view, procedure, function, trigger, sequence, startvalue, data, modules, customscripts, version, condition, sql
    }

    /**
     * @param name the tag name, case-insensitive
     * @return a new empty node, or null for an unknown tag name
     */
    public Node createNode( String name ) {
        if( name == null ) {
            return null;
        }
        TAG tag;
        try {
            tag = TAG.valueOf( name.toLowerCase() );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        Node node;
        switch( tag ) {
            case dbupdater:
                node = new NodeContainer.Root();
                break;
            case database:
                node = new NodeContainer.Database();
                break;
            case table:
                node = new NodeContainer.Table();
                break;
            case function:
                node = new NodeContainer.Function();
                break;
            case sequence:
                node = new NodeContainer.Sequence();
                break;
            case customscripts:
                node = new NodeContainer.Scripts();
                break;
            case version:
                node = new NodeContainer.Version();
                break;
            case reference:
                node = new NodeReference();
                break;
            case trigger:
                node = new NodeTrigger();
                break;
            case view:
            case procedure:
                node = new NodeWithContent.Named();
                break;
            case column:
            case index:
                node = new NodeElement();
                break;
            default: // startvalue, data, modules, condition, sql
                node = new NodeWithContent();
        }
        node.setName( tag );
        return node;
    }
}
