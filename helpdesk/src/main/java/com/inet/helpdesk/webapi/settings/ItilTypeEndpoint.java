/*
 * Wraps one stored ITIL type as an editable object, following the same load/create/commit/delete
 * flow as the other settings endpoints, under the ITIL permission. It adds audience restrictions,
 * which are deep-copied on load and on save so callers never share sets with stored records. It
 * also adds message settings and a flag bitmask assembled from two booleans. `commit` validates
 * the fields in a fixed order: name, info length, message settings, name uniqueness, existence,
 * default deactivation, then restrictions. Only after all of these does it persist and refresh the
 * id, the internal flag and the default flag. `delete` only sets the deleted flag on the stored
 * record.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filterable API for ITIL types, including their audience restrictions and message settings.
 */
@ApiEndpoint(path = "/helpdesk/itil-types")
@InternalApi
public final class ItilTypeEndpoint {

    @Get
    private int id;

    @Get
    @Set
    private String name;

    @Get
    @Set
    @Nullable
    private String icon;

    /**
     * Read-only here: `commit` takes the internal flag from the stored record (false for a new
     * type), never from this field.
     */
    @Get
    private boolean internal;

    @Get
    @Set
    private boolean masterType;

    @Get
    @Set
    private boolean protectedContent;

    @Get
    @Set
    private boolean autoClose;

    @Get
    @Set
    @Nullable
    private String info;

    /**
     * Accepted values are 0 to 3; only 3 requires `messageEmail`.
     */
    @Get
    @Set
    private int messageType;

    @Get
    @Set
    @Nullable
    private String messageEmail;

    /**
     * Maps each audience type to the GUIDs of the users or groups allowed; `commit` requires the
     * map to be non-null.
     */
    @Get
    @Set
    private Map<Type, java.util.Set<GUID>> restrictedTo;

    @Get
    @Set
    private boolean active;

    /**
     * True when the id equals the default value of the ITIL ticket field; it is recomputed after
     * each commit.
     */
    @Get
    private boolean defaultType;

    private boolean existing;

    private ItilTypeEndpoint(@Nonnull ItilVO itilType) {
        id = itilType.getId();
        name = itilType.getDisplayValue();
        icon = itilType.getImageName();
        internal = itilType.isInternal();
        masterType = itilType.isMasterType();
        // Only bit 1 of the stored flags is exposed here; `autoClose` comes from
        // `isCloseSubOrders` instead.
        protectedContent = (itilType.getProtectedContent() & 1) != 0;
        autoClose = itilType.isCloseSubOrders();
        info = itilType.getInfo();
        messageType = itilType.getMessageType();
        messageEmail = itilType.getMessageEmail();
        restrictedTo = copyRestrictions(itilType.getRestrictedTo());
        active = !itilType.isDeleted();
        defaultType = Tickets.FIELD_ITIL_ID.getDefaultValue().intValue() == id;
        existing = true;
    }

    /**
     * A new type starts visible to the all-users group, so it already passes the
     * default-visibility check in `validateRestrictions`.
     */
    private ItilTypeEndpoint() {
        id = -1;
        name = "";
        restrictedTo = new HashMap<>();
        // The set is wrapped in a `HashSet` so callers can add or remove GUIDs; the set from
        // `Set.of` alone is immutable.
        restrictedTo.put(Type.group, new HashSet<>(java.util.Set.of(UsersAndGroups.GROUPID_ALLUSERS)));
        active = true;
    }

    /**
     * Lists ITIL types. Inactive types are hidden by default.
     *
     * @param includeInactive true to include inactive ITIL types
     * @param query an optional case-insensitive name fragment
     * @return matching ITIL types sorted by master status and name
     */
    @Get
    public static @Nonnull List<ItilTypeEndpoint> list(@Nullable Boolean includeInactive,
                                                       @Nullable String query) {
        HelpDeskSettingsEndpointSupport.requireItil();
        ItilManager manager = ItilManager.getInstance();
        // Booleans order false before true, so the reversed comparison lists master types first,
        // then names ignoring case. For example, a master type "Zeta" precedes a non-master
        // "Alpha".
        Comparator<ItilVO> comparator = Comparator.comparing(ItilVO::isMasterType).reversed()
                .thenComparing(ItilVO::getDisplayValue, String.CASE_INSENSITIVE_ORDER);
        return HelpDeskSettingsEndpointSupport.list(manager.getAll(false), includeInactive, query,
                itilType -> !itilType.isDeleted(), ItilVO::getDisplayValue, comparator, ItilTypeEndpoint::new);
    }

    @Create
    public static @Nonnull ItilTypeEndpoint create() {
        HelpDeskSettingsEndpointSupport.requireItil();
        return new ItilTypeEndpoint();
    }

    @Resolve
    public static @Nullable ItilTypeEndpoint resolve(int itilTypeId) {
        HelpDeskSettingsEndpointSupport.requireItil();
        ItilVO itilType = ItilManager.getInstance().get(itilTypeId);
        return itilType == null ? null : new ItilTypeEndpoint(itilType);
    }

    @Commit
    public void commit() {
        HelpDeskSettingsEndpointSupport.requireItil();
        ItilManager manager = ItilManager.getInstance();
        name = HelpDeskSettingsEndpointSupport.validateName(name, 50, "itil_type");
        // Info may be null; otherwise 65535 characters is the largest accepted length.
        if (info != null && info.length() > 65535) {
            throw ApiException.badRequest("itil_type_info_too_long",
                    "ITIL information must not exceed 65535 characters.", "body", "info");
        }
        validateMessageSettings(messageType, messageEmail);
        HelpDeskSettingsEndpointSupport.validateUniqueName(manager.getAll(false), id, name, ItilVO::getId,
                ItilVO::getDisplayValue, "itil_type");

        ItilVO existingItilType = existing ? manager.get(id) : null;
        if (existing && existingItilType == null) {
            throw ApiException.notFound("itil_type_not_found", "The ITIL type no longer exists.");
        }
        if (!active && Tickets.FIELD_ITIL_ID.getDefaultValue().intValue() == id) {
            throw ApiException.conflict("itil_type_default", "The default ITIL type cannot be deactivated.");
        }

        UserManager userManager = UserManager.getInstance();
        UserGroupManager groupManager = UserGroupManager.getInstance();
        // The default type must keep the all-users group. Every listed user and group must be
        // found by the user and group managers.
        validateRestrictions(restrictedTo, Tickets.FIELD_ITIL_ID.getDefaultValue().intValue() == id,
                guid -> userManager.getUserAccount(guid) != null, guid -> groupManager.getGroup(guid) != null);

        // bit 1: protected content, bit 2: close sub-orders (only for master types)
        int protectedFlags = protectedContent ? 1 : 0;
        // For example, `protectedContent`, `masterType` and `autoClose` all true give 3. With
        // `masterType` false the result is 1, and `autoClose` is dropped.
        if (masterType && autoClose) {
            protectedFlags |= 2;
        }
        // The restrictions are copied so that later edits to this instance do not alter the value
        // object that was persisted.
        ItilVO updated = new ItilVO(id, name, icon, !active, existingItilType != null && existingItilType.isInternal(),
                masterType, protectedFlags, info, messageType, messageEmail, copyRestrictions(restrictedTo));
        HelpDeskSettingsEndpointSupport.persist(() -> {
            if (existing) {
                manager.update(updated);
            } else {
                manager.add(updated);
            }
        }, "itil_type");
        // After saving, the id, the internal flag and the default flag are refreshed from the
        // saved state, and `existing` switches later commits to update.
        id = updated.getId();
        existing = true;
        internal = updated.isInternal();
        defaultType = Tickets.FIELD_ITIL_ID.getDefaultValue().intValue() == id;
    }

    @Delete
    public void delete() {
        HelpDeskSettingsEndpointSupport.requireItil();
        ItilManager manager = ItilManager.getInstance();
        // The stored flags, restrictions and other values are written back unchanged except for
        // the deleted flag; unsaved edits on this instance are not used.
        ItilVO itilType = manager.get(id);
        if (itilType == null) {
            throw ApiException.notFound("itil_type_not_found", "The ITIL type no longer exists.");
        }
        if (Tickets.FIELD_ITIL_ID.getDefaultValue().intValue() == id) {
            throw ApiException.conflict("itil_type_default", "The default ITIL type cannot be deactivated.");
        }
        HelpDeskSettingsEndpointSupport.persist(() -> manager.update(new ItilVO(id, itilType.getDisplayValue(),
                itilType.getImageName(), true, itilType.isInternal(), itilType.isMasterType(),
                itilType.getProtectedContent(), itilType.getInfo(), itilType.getMessageType(),
                itilType.getMessageEmail(), itilType.getRestrictedTo())), "itil_type");
    }

    /**
     * A missing user or group entry counts as an empty set, and keys other than user and group are
     * not checked. Users are checked before groups, so a bad user is reported first. A null GUID
     * fails like an unknown one. The existence tests are passed in as predicates rather than
     * looked up here.
     */
    static void validateRestrictions(@Nullable Map<Type, java.util.Set<GUID>> restrictions, boolean defaultType,
            @Nonnull Predicate<GUID> userExists, @Nonnull Predicate<GUID> groupExists) {
        if (restrictions == null) {
            throw ApiException.badRequest("itil_type_restrictions_required", "ITIL restrictions are required.", "body",
                    "restrictedTo");
        }
        if (defaultType) {
            java.util.Set<GUID> groups = restrictions.get(Type.group);
            if (groups == null || !groups.contains(UsersAndGroups.GROUPID_ALLUSERS)) {
                throw ApiException.badRequest("itil_type_default_visibility",
                        "The default ITIL type must be visible to all users.", "body", "restrictedTo");
            }
        }
        java.util.Set<GUID> users = restrictions.get(Type.user);
        for (GUID guid : users == null ? java.util.Set.<GUID>of() : users) {
            if (guid == null || !userExists.test(guid)) {
                throw ApiException.badRequest("itil_type_user_not_found", "A restricted user account does not exist.",
                        "body", "restrictedTo");
            }
        }
        java.util.Set<GUID> groups = restrictions.get(Type.group);
        for (GUID guid : groups == null ? java.util.Set.<GUID>of() : groups) {
            if (guid == null || !groupExists.test(guid)) {
                throw ApiException.badRequest("itil_type_group_not_found", "A restricted group does not exist.",
                        "body", "restrictedTo");
            }
        }
    }

    /**
     * For example, type 2 with no address passes, type 3 with a blank address fails as required,
     * and type 4 fails the range check.
     */
    static void validateMessageSettings(int messageType, @Nullable String messageEmail) {
        HelpDeskSettingsEndpointSupport.validateIntegerRange(messageType, 0, 3,
                "itil_type_message_type_invalid", "messageType");
        // only message type 3 needs a recipient address
        if (messageType != 3) {
            return;
        }
        if (messageEmail == null || messageEmail.trim().isEmpty()) {
            throw ApiException.badRequest("itil_type_message_email_required",
                    "A recipient address is required for message type 3.", "body", "messageEmail");
        }
        try {
            // The address is parsed by Jakarta Mail's `InternetAddress` in strict mode, and any
            // parse error is reported as an invalid recipient.
            new InternetAddress(messageEmail, true);
        } catch (AddressException exception) {
            throw ApiException.badRequest("itil_type_message_email_invalid",
                    "The recipient address is invalid.", "body", "messageEmail");
        }
    }

    /**
     * A null source yields an empty map, and a null set becomes an empty set. The sets are new,
     * but the GUID elements themselves are shared.
     */
    private static @Nonnull Map<Type, java.util.Set<GUID>> copyRestrictions(
            @Nullable Map<Type, java.util.Set<GUID>> source) {
        Map<Type, java.util.Set<GUID>> copy = new HashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((type, values) -> copy.put(type, values == null ? new HashSet<>() : new HashSet<>(values)));
        return copy;
    }

}
