// Stand-in for the platform's configuration UI model (a list of items), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A list of items, each edited by a {@link ConfigRowAction}.
 */
public class ItemListConfigProperty extends ConfigProperty {

    private ConfigRowAction[] rowActions;

    private ConfigCondition   deleteDisabledCondition;

    private boolean           reloadAfterRowDeletion;

    private boolean           manuallySortable;

    private boolean           deletePossible    = true;

    private boolean           duplicatePossible = false;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the label
     * @param value the items, mostly a list of maps
     * @param description the description
     * @param rowActions the editors of the rows
     */
    public ItemListConfigProperty( int sortId, String key, String displayName, Object value, String description, ConfigRowAction... rowActions ) {
        super( sortId, key, "ItemList", displayName, value, description, null );
        this.rowActions = rowActions;
    }

    /** @param rowActions the editors of the rows */
    public void setRowActions( ConfigRowAction[] rowActions ) {
        this.rowActions = rowActions;
    }

    /** @param condition the condition under which a row can't be deleted */
    public void setDeleteDisabledCondition( ConfigCondition condition ) {
        this.deleteDisabledCondition = condition;
    }

    /** @param reload whether the dialog reloads after a row was deleted */
    public void setReloadAfterRowDeletion( boolean reload ) {
        this.reloadAfterRowDeletion = reload;
    }

    /** @param sortable whether the rows can be moved */
    public void setManuallySortable( boolean sortable ) {
        this.manuallySortable = sortable;
    }

    /** @param possible whether rows can be deleted */
    public void setDeletePossible( boolean possible ) {
        this.deletePossible = possible;
    }

    /** @param possible whether rows can be duplicated */
    public void setDuplicatePossible( boolean possible ) {
        this.duplicatePossible = possible;
    }
}
