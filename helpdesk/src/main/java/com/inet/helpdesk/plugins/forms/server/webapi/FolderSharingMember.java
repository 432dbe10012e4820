/*
 * Carries one user or group of a restricted folder's sharing list as type plus id, and converts
 * back to the SelectedMember form that FormDir sharings use.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.api.ui.Type;

import javax.annotation.Nonnull;

/**
 * One user or group selected for a restricted Forms folder.
 */
@JsonData
@InternalApi
public record FolderSharingMember(
    @Nonnull Type type,
    @Nonnull GUID id
)
{
  /**
   * Inverse of FolderEndpoint.membersOf: type and id pass through unchanged.
   */
  UsersOrGroupsSelection.@Nonnull SelectedMember toSelectedMember()
  {
    return new UsersOrGroupsSelection.SelectedMember( type, id );
  }
}
