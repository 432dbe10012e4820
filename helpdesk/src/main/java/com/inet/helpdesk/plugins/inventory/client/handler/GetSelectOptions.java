/*
 * Serves "inventory.selectoptions", which returns one page of choices for an asset select field
 * found by its field key. Searching and paging are left to the field definition itself.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.inventory.client.data.SelectOptionsRequest;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

/**
 * API: Return the options for editable select/choice fields.
 */
public class GetSelectOptions extends AbstractInventoryHandler<SelectOptionsRequest, SelectOptionResult> {

  @Override
  public String getMethodName() {
    return "inventory.selectoptions";
  }

  @Override
  public SelectOptionResult handle(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   SelectOptionsRequest payload) throws IOException {
    AssetFieldDefinition deviceFieldDefinition = AssetFields.getFieldDefinitionFor(payload.getFieldKey());
    // An unknown field key or a field that is not a select field yields an empty result with total
    // 0 instead of an error.
    if (deviceFieldDefinition == null || !(deviceFieldDefinition instanceof AssetField_Select)) {
      return new SelectOptionResult(0, Collections.emptyList());
    }
    AssetField_Select<?> selectField = (AssetField_Select<?>)deviceFieldDefinition;
    // The search term and paging values are passed through unchanged, and null fills the first
    // parameter.
    return selectField.getOptions(null, payload.getSearchTerm(), payload.getCurrentSize(), payload.getChunkSize());
  }
}
