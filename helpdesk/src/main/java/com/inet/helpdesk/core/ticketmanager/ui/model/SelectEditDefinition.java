package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.lib.json.Json;

import java.util.List;
import java.util.Objects;

/**
 * Select edit definition with getSelectOptions method to get the current list of select options.
 */
public abstract class SelectEditDefinition extends FieldEditDefinition {

    /**
     * a new select edit definition
     * @param definition the field definition
     */
    public SelectEditDefinition(TicketFieldDefinition definition) {
        super(definition);
    }

    /**
     * Get the select options
     *
     * @param tickets an optional list of tickets which should be used to limit the result set. Can
     *            be <i>null</i>
     * @param search the search text, can be <i>null</i>
     * @param start the start value
     * @param limit the limit value
     * @return the select options
     */
    public abstract SelectOptionResult getSelectOptions(List<TicketVO> tickets, String search, int start, int limit);

    @Override
    public String getDisplayType() {
        return FieldEditDefinition.SELECT;
    }

    @Override
    public String convertStringValueToRequiredValueFormat(String values) {
        // Multi-select types keep the raw text. Subclasses change the type by overriding
        // getDisplayType.
        if (SELECT_MULTI.equals(getDisplayType()) || SELECT_MULTI_EDITABLE.equals(getDisplayType())) {
            return super.convertStringValueToRequiredValueFormat(values);
        }
        // Get all Select Options
        SelectOptionResult selectOptions = getSelectOptions(null, null, Integer.MAX_VALUE, 0);
        // The first option whose value equals the input exactly is returned as JSON. Otherwise a
        // new option is built with the input as both value and label.
        for (SelectOption o : selectOptions.getOptions()) {
            if (Objects.equals(o.getValue(), values)) {
                return new Json().toJson(o);
            }
        }
        // Option nicht in der Liste gefunden. neue erzeugen.
        return new Json().toJson(new SelectOption(values, values));
    }

}
