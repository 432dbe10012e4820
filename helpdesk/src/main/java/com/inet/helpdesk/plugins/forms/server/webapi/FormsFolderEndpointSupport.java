package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.plugin.webapi.api.ApiException;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Folder payload mapping and validation shared by the REST folder endpoints.
 */
final class FormsFolderEndpointSupport {

  private FormsFolderEndpointSupport() {
    // Static support only.
  }

  /**
   * Derives the sharing mode from the stored sharings: null means {@code PUBLIC}, an empty list
   * {@code PRIVATE} and any other list {@code RESTRICTED}.
   */
  static @Nonnull FolderSharingMode modeOf(@Nullable List<UsersOrGroupsSelection.SelectedMember> sharings) {
    // Null and empty mean different modes here, so stored sharings must never be normalised from
    // null to an empty list.
    if (sharings == null) {
      return FolderSharingMode.PUBLIC;
    }
    return sharings.isEmpty() ? FolderSharingMode.PRIVATE : FolderSharingMode.RESTRICTED;
  }

  /**
   * Maps a requested mode and its members onto the stored {@code sharings}. A null mode is treated
   * as {@code PRIVATE}.
   *
   * @return null for {@code PUBLIC}, an empty list for {@code PRIVATE} and the member list for
   *         {@code RESTRICTED}
   * @throws com.inet.plugin.webapi.api.ApiException with {@code folder_members_not_allowed} when
   *           {@code PUBLIC} or {@code PRIVATE} carries members
   * @throws com.inet.plugin.webapi.api.ApiException with {@code folder_members_required} when
   *           {@code RESTRICTED} names no members
   */
  static @Nullable List<UsersOrGroupsSelection.SelectedMember> toSharings(@Nullable FolderSharingMode mode,
                                                                         @Nullable List<FolderSharingMember> members) {
    // A missing mode defaults to PRIVATE, although missing stored sharings read back as PUBLIC in
    // modeOf.
    FolderSharingMode effectiveMode = mode == null ? FolderSharingMode.PRIVATE : mode;
    // Null members count as none. They pass for PUBLIC and PRIVATE and are rejected as missing for
    // RESTRICTED.
    List<FolderSharingMember> effectiveMembers = members == null ? List.of() : members;
    if (effectiveMode == FolderSharingMode.PUBLIC) {
      if (!effectiveMembers.isEmpty()) {
        throw ApiException.badRequest("folder_members_not_allowed", "PUBLIC folders cannot contain sharing members.",
            "body", "members");
      }
      // Null is how PUBLIC is stored; modeOf maps it back to PUBLIC.
      return null;
    }
    if (effectiveMode == FolderSharingMode.PRIVATE) {
      if (!effectiveMembers.isEmpty()) {
        throw ApiException.badRequest("folder_members_not_allowed", "PRIVATE folders cannot contain sharing members.",
            "body", "members");
      }
      return List.of();
    }
    // Only RESTRICTED reaches this point.
    if (effectiveMembers.isEmpty()) {
      throw ApiException.badRequest("folder_members_required",
          "RESTRICTED folders require at least one sharing member.", "body", "members");
    }
    return effectiveMembers.stream().map(member -> {
      // One incomplete member rejects the whole request, so no partial list is returned.
      if (member == null || member.type() == null || member.id() == null) {
        throw ApiException.badRequest("folder_member_invalid", "Every sharing member requires a type and id.", "body",
            "members");
      }
      return member.toSelectedMember();
    }).toList();
  }

  /**
   * Validates and trims a folder name.
   *
   * @throws com.inet.plugin.webapi.api.ApiException with {@code folder_name_required} (400) when the
   *           name is null or blank
   * @throws com.inet.plugin.webapi.api.ApiException with {@code folder_name_too_long} (400) when the
   *           trimmed name exceeds 255 characters
   */
  static @Nonnull String validateName(@Nullable String name) {
    // A whitespace-only name counts as missing.
    if (name == null || name.trim().isEmpty()) {
      throw ApiException.badRequest("folder_name_required", "A folder name is required.", "body", "name");
    }
    String trimmed = name.trim();
    // The limit applies after trimming. A 257-character input with one leading and one trailing
    // space passes as 255.
    if (trimmed.length() > 255) {
      throw ApiException.badRequest("folder_name_too_long", "A folder name may contain at most 255 characters.",
          "body", "name");
    }
    // The trimmed value is returned, not the input.
    return trimmed;
  }
}
