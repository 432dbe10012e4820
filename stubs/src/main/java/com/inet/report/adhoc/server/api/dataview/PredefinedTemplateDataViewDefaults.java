// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;

/**
 * A data view template with preselected columns, groups and conditions, which answer the renderer's
 * properties.
 */
public abstract class PredefinedTemplateDataViewDefaults extends TemplateDataViewDefaults {

    /**
     * @return the columns shown at first
     */
    protected List<TableColumnData> getPreselectedColumns() {
        return new ArrayList<>();
    }

    /**
     * @return the groups at first
     */
    protected List<GroupData> getPreselectedGrouping() {
        return new ArrayList<>();
    }

    /**
     * @return the conditions that always apply to this template
     */
    protected List<DataFilter.DataFilterEntry> getTemplateSpecificConditions() {
        return new ArrayList<>();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T> T get( RendererPropertyKey<T> key ) {
        if( key == TABLE_COLUMNS ) {
            List<TableColumnData> columns = getPreselectedColumns();
            return columns.isEmpty() ? null : (T)columns.toArray( new TableColumnData[columns.size()] );
        }
        if( key == TABLE_GROUPS ) {
            List<GroupData> groups = getPreselectedGrouping();
            return groups.isEmpty() ? null : (T)groups.toArray( new GroupData[groups.size()] );
        }
        if( key == FILTER_DEFINITION ) {
            return (T)getPreselectedFilter();
        }
        return null;
    }
}
