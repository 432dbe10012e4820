/*
 * Initial data sent to the knowledge base client: the user's view configuration map, the acting
 * user's KnowledgeBasePermissions, field information and the context type. These four come through
 * the public constructor. The default font family and size are optional and set afterwards by
 * their setters; they stay null if those setters are not called. The class has no getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.util.HashMap;

@JsonData
public class InitResponseData
{
    private HashMap<String, String> viewConfig;
    private KnowledgeBasePermissions knowledgeBasePermissions;
    private FieldInformation fieldInformation;
    private ContextType contextType;
    private String defaultFontFamily;
    private String defaultFontSize;

    @SuppressWarnings("unused")
    private InitResponseData()
    {
    }

    public InitResponseData( HashMap<String, String> userViewConfig,
                             KnowledgeBasePermissions knowledgeBasePermissions,
                             FieldInformation fieldInformation,
                             ContextType contextType )
    {
        // The constructor parameter userViewConfig is stored in the field viewConfig, the same
        // field name that SaveViewConfigRequestData uses.
        this.viewConfig = userViewConfig;
        this.knowledgeBasePermissions = knowledgeBasePermissions;
        this.fieldInformation = fieldInformation;
        this.contextType = contextType;
    }

    public void setDefaultFontFamily( String defaultFontFamily )
    {
        this.defaultFontFamily = defaultFontFamily;
    }

    public void setDefaultFontSize( String defaultFontSize )
    {
        this.defaultFontSize = defaultFontSize;
    }
}
