// Stand-in for the platform's select form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.List;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A selection among options for a group.
 * @param <T> the value type
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T> {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the order in the panel
     */
    protected SelectGroupFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_select", priority );
    }

    /**
     * @param group a group
     * @return the chosen option, or null
     */
    public SelectOption getValue( UserGroupInfo group ) {
        return null;
    }

    /**
     * @param group a group
     * @param searchTerm the text typed
     * @param offset the count of options to skip
     * @param count the count of options wanted
     * @return the options
     */
    public SelectOptionResult getOptions( UserGroupInfo group, String searchTerm, int offset, int count ) {
        return null;
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        List<SelectOption> options = new ArrayList<>();
        SelectOption option = group == null ? null : getValue( group );
        if( option != null ) {
            options.add( option );
        }
        return new SelectFieldValue( options );
    }
}
