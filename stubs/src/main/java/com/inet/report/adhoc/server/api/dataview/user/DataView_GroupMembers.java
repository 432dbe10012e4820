// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview.user;

import java.util.function.Function;

import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

/**
 * The data view template "group_members" of the users and groups, whose renderer defaults the program can
 * replace.
 */
public class DataView_GroupMembers extends TemplateDataViewDefaults {

    private Function<RendererPropertyKey<?>, Object> overriddenGetFunction;

    @Override
    public String getExtensionName() {
        return "group_members";
    }

    /**
     * @param function answers the renderer's properties first; a null answer falls back to the defaults
     */
    public void setOverriddenGetFunction( Function<RendererPropertyKey<?>, Object> function ) {
        this.overriddenGetFunction = function;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T> T get( RendererPropertyKey<T> key ) {
        if( overriddenGetFunction != null ) {
            Object value = overriddenGetFunction.apply( key );
            if( value != null ) {
                return (T)value;
            }
        }
        return super.get( key );
    }
}
