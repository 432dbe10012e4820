package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

/**
 * Types of freifeld contents.
 */
public enum FreifeldType
{
    /**
     * SqlSelectMigrationStep maps Single, Editable and Multi to select modes 1, 2 and 3.
     */
    Single,
    Editable,
    Multi
}
