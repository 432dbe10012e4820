/*
 * Static helpers shared by the HelpDesk settings endpoints. Permission checks come in pairs:
 * `is…Available` returns a boolean, used by the registration's `isAvailable`, and `require…`
 * throws a forbidden error, which endpoint methods call first. The ticket-value and ITIL
 * permissions are each also granted by the general configuration permission. The other helpers
 * validate names and ranges, run a generic filter/sort/map listing, test whether priorities,
 * statuses or categories are still referenced, and turn persistence failures into API errors.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ApiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared authorization, validation and persistence behavior for the HelpDesk settings endpoints.
 */
final class HelpDeskSettingsEndpointSupport {

    private HelpDeskSettingsEndpointSupport() {
    }

    static boolean isConfigurationAvailable() {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    /**
     * The configuration permission alone is enough; otherwise the template-definition permission
     * is needed.
     */
    static boolean isTicketValuesAvailable() {
        return isConfigurationAvailable()
                || SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION);
    }

    static boolean isItilAvailable() {
        return isConfigurationAvailable() || SystemPermissionChecker.checkAccess(HdPermissions.ITIL_DEFINITION);
    }

    /**
     * Each `require…` method throws a forbidden error whose code identifies which permission was
     * missing.
     */
    static void requireConfiguration() {
        require(isConfigurationAvailable(), "helpdesk_configuration_required",
                "HelpDesk configuration permission is required.");
    }

    static void requireTicketValues() {
        require(isTicketValuesAvailable(), "helpdesk_ticket_values_required",
                "HelpDesk ticket-value permission is required.");
    }

    static void requireItil() {
        require(isItilAvailable(), "helpdesk_itil_definition_required",
                "HelpDesk ITIL-definition permission is required.");
    }

    /**
     * Null is treated as empty, and the length limit applies after trimming. For example, "
     * Hardware  " returns "Hardware", and 51 non-blank characters with a maximum of 50 fail. The
     * error codes are built from the prefix, e.g. "classification_name_required".
     */
    static @Nonnull String validateName(@Nullable String value, int maximumLength, @Nonnull String codePrefix) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) {
            throw ApiException.badRequest(codePrefix + "_name_required", "A name is required.", "body", "name");
        }
        if (name.length() > maximumLength) {
            throw ApiException.badRequest(codePrefix + "_name_too_long",
                    "The name must not exceed " + maximumLength + " characters.", "body", "name");
        }
        return name;
    }

    static <T> void validateUniqueName(@Nonnull List<T> scope, int currentId, @Nonnull String name,
            @Nonnull Function<T, Integer> idProvider, @Nonnull Function<T, String> nameProvider,
            @Nonnull String codePrefix) {
        // `idProvider` returns an `Integer` that is unboxed against the int `currentId`, so ids
        // are compared by value. A null stored name never matches, because
        // `equalsIgnoreCase(null)` is false.
        boolean duplicate = scope.stream().anyMatch(item -> idProvider.apply(item) != currentId
                && name.equalsIgnoreCase(nameProvider.apply(item)));
        if (duplicate) {
            throw ApiException.conflict(codePrefix + "_name_exists",
                    "An entry with this name already exists.");
        }
    }

    /**
     * A null `includeInactive` counts as false. The query is trimmed and lower-cased with
     * `Locale.ROOT`, and a blank query keeps every item. For example, " Net " keeps "Network" and
     * "Intranet". Items are filtered, then sorted, then mapped, and `toList` returns an
     * unmodifiable list. Names must be non-null whenever a query is given.
     */
    static <T, R> @Nonnull List<R> list(@Nonnull List<T> items, @Nullable Boolean includeInactive,
            @Nullable String query, @Nonnull Predicate<T> activeProvider, @Nonnull Function<T, String> nameProvider,
            @Nonnull Comparator<? super T> comparator, @Nonnull Function<T, R> mapper) {
        boolean includeAll = Boolean.TRUE.equals(includeInactive);
        String filter = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return items.stream()
                .filter(item -> includeAll || activeProvider.test(item))
                .filter(item -> filter.isEmpty()
                        || nameProvider.apply(item).toLowerCase(Locale.ROOT).contains(filter))
                .sorted(comparator)
                .map(mapper)
                .toList();
    }

    /**
     * Both bounds are inclusive: with 0 and 3, the value 3 passes and 4 is rejected, and the field
     * name is attached to the error.
     */
    static void validateIntegerRange(int value, int minimum, int maximum, @Nonnull String code,
            @Nonnull String fieldName) {
        if (value < minimum || value > maximum) {
            throw ApiException.badRequest(code,
                    "The value must be between " + minimum + " and " + maximum + ".", "body", fieldName);
        }
    }

    /**
     * Deleted locations and user classes are ignored. Locations are checked first, and the user
     * classes are scanned only when no location matches.
     */
    static boolean isPriorityReferenced(int priorityId, @Nonnull List<LocationVO> locations,
            @Nonnull List<UserClassVO> userClasses) {
        boolean locationReference = locations.stream()
                .anyMatch(location -> !location.isDeleted() && location.getSLA_PriID() == priorityId);
        if (locationReference) {
            return true;
        }
        return userClasses.stream()
                .anyMatch(userClass -> !userClass.isDeleted() && userClass.getSLAID() == priorityId);
    }

    /**
     * A status counts as referenced only by actions that are not deleted.
     */
    static boolean isStatusReferenced(int statusId, @Nonnull List<ActionVO> actions) {
        return actions.stream().anyMatch(action -> !action.isDeleted() && action.getStatusID() == statusId);
    }

    /**
     * True when some other category that is not deleted has `categoryId` among its ancestors. If
     * ids repeat in the list, the last category with that id wins in the lookup map.
     */
    static boolean hasActiveCategoryDescendant(int categoryId, @Nonnull List<CategoryVO> categories) {
        Map<Integer, CategoryVO> byId = new HashMap<>();
        categories.forEach(category -> byId.put(category.getId(), category));
        return categories.stream()
                .filter(category -> category.getId() != categoryId && !category.isDeleted())
                .anyMatch(category -> hasAncestor(category, categoryId, byId));
    }

    static boolean leavesNoVisibleCategory(@Nonnull List<CategoryVO> categories, @Nonnull CategoryVO updated) {
        // category 0 is left out of the projection
        List<CategoryVO> projected = categories.stream()
                .filter(category -> category.getId() != 0 && category.getId() != updated.getId())
                .collect(Collectors.toCollection(ArrayList::new));
        // The updated category stands in for its stored version, so the check sees the state as it
        // would be after saving.
        projected.add(updated);

        Map<Integer, CategoryVO> byId = new HashMap<>();
        projected.forEach(category -> byId.put(category.getId(), category));
        // The parent lookup uses the projected map, so visibility is computed against the updated
        // parent data. If no category in the projection is undeleted, `allMatch` returns true.
        return projected.stream()
                .filter(category -> !category.isDeleted())
                .allMatch(category -> category.isEffectivelyHidden(child -> byId.get(child.getParentCategoryID())));
    }

    /**
     * Walks up the parent chain. The walk stops at null, at a non-positive id, at a parent missing
     * from the map, or at an id already visited, which ends cycles. For example, with the chain
     * 5→3→1 and ancestor 1, the walk visits 3 and then 1, and returns true.
     */
    private static boolean hasAncestor(@Nonnull CategoryVO category, int ancestorId,
            @Nonnull Map<Integer, CategoryVO> byId) {
        Set<Integer> visited = new HashSet<>();
        Integer parentId = category.getParentCategoryID();
        while (parentId != null && parentId > 0 && visited.add(parentId)) {
            if (parentId == ancestorId) {
                return true;
            }
            parentId = byId.get(parentId) == null ? null : byId.get(parentId).getParentCategoryID();
        }
        return false;
    }

    /**
     * An `SQLException` becomes a 500 error that keeps the exception as its cause. An
     * `IllegalArgumentException` becomes a conflict error carrying its message, or a default text
     * when the message is null. Other exceptions pass through unchanged.
     */
    static void persist(@Nonnull SqlOperation operation, @Nonnull String codePrefix) {
        try {
            operation.execute();
        } catch (SQLException exception) {
            throw new ApiException(500,
                    codePrefix + "_persistence_failed", "The setting could not be persisted.", List.of(), exception);
        } catch (IllegalArgumentException exception) {
            String message = exception.getMessage() == null
                    ? "The setting conflicts with the current state."
                    : exception.getMessage();
            throw ApiException.conflict(codePrefix + "_conflict", message);
        }
    }

    private static void require(boolean granted, @Nonnull String code, @Nonnull String message) {
        if (!granted) {
            throw ApiException.forbidden(code, message);
        }
    }

    /**
     * Unlike `Runnable`, this interface lets the lambdas passed to `persist` throw `SQLException`.
     */
    @FunctionalInterface
    interface SqlOperation {
        void execute() throws SQLException;
    }
}
