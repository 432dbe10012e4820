/*
 * Serves "inventory.getslaresource", which turns a list of SLA ids into one resource select
 * option. The ids are tried in order, and the first SLA that exists and points to an active
 * resource decides the answer. The nested request and response classes are the JSON shapes of the
 * payload and the result.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

public class GetSLAResource extends
                            AbstractInventoryHandler<GetSLAResource.GetSLAResourceRequest, GetSLAResource.GetSLAResourceResponse> {

  @Override
  public String getMethodName() {
    return "inventory.getslaresource";
  }

  @Override
  public GetSLAResourceResponse handle(HttpServletRequest req, HttpServletResponse resp, GetSLAResourceRequest payload)
      throws IOException {
    List<Integer> slaIds = payload.getAssetIds();
    // Order matters: the loop stops at the first usable SLA, so later ids are never looked up.
    for (Integer slaId : slaIds) {
      AssetSLA assetSLA = AssetSLAManager.getInstance().get(slaId);
      // Unknown SLA ids are skipped rather than reported.
      if (assetSLA == null) {
        // SLA not found
        continue;
      }
      Integer resID = assetSLA.getResID();
      if (resID == null) {
        // the first SLA with resource defined is used
        continue;
      }
      UserGroupInfo resource = HDUsersAndGroups.getResource(resID);
      // An unknown or inactive resource does not end the search; the next SLA id is tried instead.
      if (resource == null || !resource.isActive()) {
        continue;
      }
      SelectOption option = new SelectOption(resource.getID().toString(),
                                             resource.getDisplayName(),
                                             HDUsersAndGroups.getResourceIconKeyWithAvatar(resource));
      return new GetSLAResourceResponse(option);
    }
    // Null is the result when no SLA yields an active resource, including an empty id list.
    return null;
  }

  @JsonData
  public static class GetSLAResourceRequest {

    /**
     * Filled only through JSON deserialization; the getter below exposes it under the name
     * getAssetIds.
     */
    private List<Integer> slaIds;

    private GetSLAResourceRequest() {

    } // used for json deserialization

    /**
     * @return the slaIds
     */
    public List<Integer> getAssetIds() {
      return slaIds;
    }
  }

  @JsonData
  public static class GetSLAResourceResponse {

    /**
     * The single option sent to the client, holding the resource id, display name and icon key.
     */
    private SelectOption resourceOption;

    /**
     * @param resourceOption the resource option
     */
    public GetSLAResourceResponse(SelectOption resourceOption) {
      this.resourceOption = resourceOption;
    }
  }
}
