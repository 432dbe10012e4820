/*
 * Response describing the article form: the state of each FormField, a map from string key to
 * FieldCondition, and the article's attachments. All three are set only by the public constructor,
 * and only fieldStates has a getter.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonData
public class GetArticleFieldsResponseData
{
    private ArrayList<FormField> fieldStates;

    /**
     * Values are FieldCondition subclasses such as VisibleCondition, each tying a field id, an
     * equals or notequal operator and a comparison value together.
     */
    private Map<String, FieldCondition> conditions;

    private List<KnowledgeBaseAttachment> attachments;

    @SuppressWarnings("unused")
    private GetArticleFieldsResponseData()
    {
    }

    public GetArticleFieldsResponseData(ArrayList<FormField> fieldStates,
                                        Map<String,FieldCondition> conditions,
                                        List<KnowledgeBaseAttachment> attachments)
    {
        this.fieldStates = fieldStates;
        this.conditions = conditions;
        this.attachments = attachments;
    }

    public ArrayList<FormField> getFieldStates()
    {
        return fieldStates;
    }
}
