package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

/**
 * Definition that only carries a hint. It is never available and its updates do nothing, so
 * getEditHint is its only output.
 */
public class HintOnlyFieldEditDefinition extends FieldEditDefinition {

    private String fieldKey;

    private String editHint;

    /**
     * The field edit definition only containing a hint and no real field edit.
     *
     * @param fieldKey the unique field key
     * @param editHint the hint to return as {@link #getEditHint(List)}
     */
    public HintOnlyFieldEditDefinition(String fieldKey, String editHint) {
        // Without a source field, isAvailableForSystemComponents returns false.
        super(null);
        this.fieldKey = fieldKey;
        this.editHint = editHint;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public String getDisplayType() {
        return TEXTINPUT;
    }

    @Override
    public void updateTicketData(MutableTicketData ticketData, Map<String, String> values) {
        // no edit only hint
    }

    @Override
    public void updateCurrentValue(TicketVO ticket, GUID owner, Map<String, String> values) {
        // no edit only hint
    }

    @Override
    public boolean isAvailable(List<TicketVO> tickets) {
        return false;
    }

    @Override
    public String getEditHint(List<TicketVO> tickets) {
        return editHint;
    }
}
