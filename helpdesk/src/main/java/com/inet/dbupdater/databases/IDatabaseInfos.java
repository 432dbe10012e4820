package com.inet.dbupdater.databases;

import com.inet.dbupdater.model.Node;

/**
 * What the model needs to know about a database, and the names of the parameters of the model's elements.
 */
public interface IDatabaseInfos {

    /**
     * Parameters of a database element.
     */
    enum DATABASE_PARAM {
        name, productname
    }

    /**
     * Parameters of a table element.
     */
    enum TABLE_PARAM {
        name, schema
    }

    /**
     * Parameters of a column element; data_type is a value of {@link java.sql.Types}.
     */
    enum COLUMN_PARAM {
        column_name, data_type, type_name, column_size, decimal_digits, column_def, isnotnullable, isautoincrement
    }

    /**
     * Parameters of an index element, one for each column of the index.
     */
    enum INDEX_PARAM {
        index_name, column_name, isprimarykey, non_unique, ordinal_position
    }

    /**
     * Parameters of a reference element (foreign key), one for each column.
     */
    enum REFERENCE_PARAM {
        fk_name, fkcolumn_name, pktable_name, pkcolumn_name, ondelete, onupdate
    }

    /**
     * Parameters of a trigger element.
     */
    enum TRIGGER_PARAM {
        name, table, timing, event
    }

    /**
     * Parameters of a function element.
     */
    enum FUNCTION_HEAD_PARAM {
        name
    }

    /**
     * Parameters of the column elements of a function.
     */
    enum FUNCTION_COLUMN_PARAM {
        column_name, data_type, type_name, precision, scale
    }

    /**
     * @return the type of the database, one of the constants of {@link DatabaseInfoFactory}
     */
    int getTypeID();

    /**
     * @return the name of the database type, e.g. MySQL
     */
    String getDBMSTypeName();

    /**
     * @param node a named object of the schema
     * @return its name with the schema prefix, quoted where the database needs it
     */
    String getSourceName( Node node );
}
