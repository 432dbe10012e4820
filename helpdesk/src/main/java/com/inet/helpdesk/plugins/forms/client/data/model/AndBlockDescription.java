/*
 * Holds the conditions of one AND block for the form client and rebuilds an AndBlock from them.
 */
package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Description of an {@link AndBlock}
 */
@JsonData
public class AndBlockDescription {

    /**
     * createForFormExecution changes the field keys of these conditions in place.
     */
    private List<ConditionDescription> conditions;

    private AndBlockDescription() {
    }

    public AndBlockDescription(List<ConditionDescription> conditions) {
        this.conditions = conditions;
    }

    public List<ConditionDescription> getConditions() {
        return conditions;
    }

    /**
     * Get the logical AndBlock from this Description.
     *
     * @return the converted Description
     */
    public AndBlock toAndBlock() {
        // Each condition is converted on its own through toFormCondition, and the order of the
        // conditions is kept.
        return new AndBlock(conditions.stream().map(c -> c.toFormCondition()).collect(Collectors.toList()));
    }
}
