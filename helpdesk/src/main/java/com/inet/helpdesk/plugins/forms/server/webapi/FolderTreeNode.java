package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the Forms folder tree.
 */
@JsonData
@InternalApi
public record FolderTreeNode(
    @Nonnull GUID id,
    @Nullable GUID parentId,
    @Nonnull String name,
    @Nonnull FolderSharingMode sharingMode,
    @Nonnull List<@Nonnull FolderSharingMember> members,
    @Nonnull List<@Nonnull GUID> formIds,
    @Nonnull List<@Nonnull FolderTreeNode> children
)
{
}
