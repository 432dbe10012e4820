/*
 * Answers the "inventory.additionaldetails" JSON call by looking up the asset field definition for
 * the requested key. When that definition carries a field group, it asks it for the additional
 * detail fields that belong to the requested value. Those fields are ordered by priority and
 * label, then turned into three results keyed by field key: field descriptions, display values,
 * and hyperlinks for link-typed fields. An unknown key, a definition without a field group, or a
 * null field list all give an empty response instead of an error.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.client.data.AdditionalDetailsRequest;
import com.inet.helpdesk.plugins.inventory.client.data.AdditionalDetailsResponse;
import com.inet.helpdesk.plugins.inventory.client.data.DeviceFieldDescription;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup.AdditionalDetailField;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdditionalDetails extends AbstractInventoryHandler<AdditionalDetailsRequest, AdditionalDetailsResponse> {

    @Override
    public String getMethodName() {
        return "inventory.additionaldetails";
    }

    @Override
    public AdditionalDetailsResponse handle(HttpServletRequest req, HttpServletResponse resp, AdditionalDetailsRequest payload) throws IOException {
        List<DeviceFieldDescription> fields = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        Map<String, String> hyperlinks = new HashMap<>();

        String key = payload.getKey();
        String value = payload.getValue();

        // The key only selects the field definition; the value is passed on unchanged and decides
        // which detail fields apply.
        AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(key);
        if (fieldDefinition != null) {
            if(fieldDefinition instanceof AssetFieldWithFieldGroup) {
                AssetFieldWithFieldGroup fieldGroupAsset = (AssetFieldWithFieldGroup) fieldDefinition;
                List<AdditionalDetailField> additionalFields = fieldGroupAsset.getAdditionalFields(value);
                if(additionalFields != null) {
                    // sort the additional detail fields
                    additionalFields.sort((o1, o2) -> {
                        // Lower priority numbers come first, and ties fall back to a
                        // case-insensitive label compare. For example, (1, "zeta"), (1, "Alpha")
                        // and (0, "x") end up ordered as "x", "Alpha", "zeta".
                        int comparePriority = Integer.compare(o1.getPriority(), o2.getPriority());
                        if(comparePriority == 0) {
                            // sort by label
                            comparePriority = String.CASE_INSENSITIVE_ORDER.compare(o1.getLabel(), o2.getLabel());
                        }
                        return comparePriority;
                    });

                    // map additional detail fields to DeviceFieldDescription
                    for(AdditionalDetailField field : additionalFields) {
                        // Each detail field is described by its key, the name of its display type,
                        // its label and its description. The remaining arguments are the same for
                        // every entry built here.
                        DeviceFieldDescription deviceFieldDescription = new DeviceFieldDescription(
                                field.getFieldKey()
                                , field.getDisplayType().toString()
                                , field.getLabel()
                                , field.getDescription()
                                , null
                                , null
                                , true);
                        // Marks every entry built by this handler as an additional group field, so
                        // it can be told apart from ordinary asset field descriptions of the same
                        // type.
                        deviceFieldDescription.setAdditionalGroupField(true);
                        fields.add(deviceFieldDescription);
                        // Passing null cast to String selects that overload of getDisplayValue.
                        // The value map uses the same field key as the description list.
                        values.put(field.getFieldKey(), field.getDisplayValue((String) null));
                        // Only link-typed fields get a hyperlink entry, so the hyperlink map can
                        // hold fewer keys than the value map.
                        if(FieldSettingsType.TYPE_LINK.equals(field.getDisplayType())) {
                            hyperlinks.put(field.getFieldKey(), field.getHyperlink());
                        }
                    }
                }
            }
        }

        // Built from the three collections created at the start, which stay empty when no detail
        // fields were found.
        return new AdditionalDetailsResponse(fields, values, hyperlinks);
    }

}
