package com.inet.helpdesk.shared.util;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for {@link com.inet.usersandgroups.api.user.UserAccount}.
 */
public final class UserAccountHelper {

    private UserAccountHelper() {
        // nothing to do, only static methods
    }

    /**
     * Try to find a existing user for the given field value
     *
     * @param field the field to search which is defined in UsersAndGroups or by the other plugins
     * @param fieldValue the value of the field to find
     * @return UserAccount or null if nothing is found
     */
    public static @Nullable UserAccount findUserByField(@Nonnull UserField<?> field, final String fieldValue) {
        return findUserByFieldKey(field.getKey(), fieldValue);
    }

    /**
     * Try to find a existing user for the given field key and value. Active users are preferred; if several
     * users match, the one with the shortest value of the field is returned.
     *
     * @param fieldKey the key of the field to search
     * @param fieldValue the value of the field to find
     * @return UserAccount or null if nothing is found
     */
    public static @Nullable UserAccount findUserByFieldKey(final String fieldKey, final String fieldValue) {
        // A null or empty key or value returns null without running any search.
        if (StringFunctions.isEmpty(fieldKey) || StringFunctions.isEmpty(fieldValue)) {
            return null;
        }
        // An unknown key gives a null field. The search still runs, but results cannot be ranked
        // by field length.
        final UserField<?> field = UsersAndGroups.getFieldByKey(fieldKey);
        UserManager userManager = UserManager.getInstance();
        final SearchCondition quoteEqualsField =
                new SearchCondition(fieldKey, SearchCondition.SearchTermOperator.Equals, fieldValue);
        // The first search is limited to active users. Inactive users are searched only when no
        // active user matches.
        final SearchCondition active = new SearchCondition("active", SearchCondition.SearchTermOperator.Equals,
                SearchTagActive.valueAsInt(true));
        // Integer.MAX_VALUE as the limit returns all matches, so the ranking below sees every
        // candidate.
        SearchResult<GUID> searchResult = userManager.search("", Arrays.asList(new SearchExpression[]{quoteEqualsField, active}),
                Collections.emptyList(), Integer.MAX_VALUE, null);
        if (searchResult.getEntries().isEmpty()) {
            searchResult = userManager.search("", Arrays.asList(new SearchExpression[]{quoteEqualsField}),
                    Collections.emptyList(), Integer.MAX_VALUE, null);
        }
        if (field == null) {
            // Entries whose account cannot be loaded are dropped. Without a field, the first
            // loadable account in search order is returned.
            return searchResult.getEntries().stream()
                               .map(e -> userManager.getUserAccount(e.getId()))
                               .filter(Objects::nonNull)
                               .findFirst()
                               .orElse(null);
        }
        return searchResult.getEntries().stream()
                           .map(e -> userManager.getUserAccount(e.getId()))
                           .filter(Objects::nonNull)
                           .sorted((a, b) -> {
                               String aV = Objects.toString(a.getValue(field), "");
                               String bV = Objects.toString(b.getValue(field), "");
                               return Integer.compare(aV.length(), bV.length());
                           })
                           .findFirst()
                           .orElse(null);
    }

    /**
     * Try to find a existing user for the given mail address
     *
     * @param mailAddr the mail address to find, it is converted to lowercase
     * @return UserAccount or the value null if nothing is  found
     */
    public static @Nullable UserAccount findUserByMailAddress(final String mailAddr) {
        // A null mailAddr throws NullPointerException here, before the empty check in
        // findUserByFieldKey.
        return findUserByField(UsersAndGroups.FIELD_EMAIL, mailAddr.toLowerCase());
    }

    /**
     * Extract firstname and lastname from display name and set it to the userData
     * @param userData the user data to fill
     * @param fromName The display name (if available)
     * @param mailAddr E-Mail (if name not available)
     */
    public static void applyDisplayNameToUserData( @Nonnull MutableUserData userData, final String fromName,
                                                   final String mailAddr ) {
        String firstName = null;
        String lastName = null;
        String name = fromName;

        // Falls back to the local part of the mail address. For example, "ab.cd@host" gives
        // "ab.cd", which the dot rule below splits into "ab" and "cd".
        if (StringFunctions.isEmpty(name)) {
            name = mailAddr;
            if (!StringFunctions.isEmpty(name)) { // if it's still null or even empty we give up anyway
                if (name.indexOf('@') > -1) {
                    name = name.substring(0, name.indexOf('@')); // we use only the part before the @
                }
            }
        }

        if (!StringFunctions.isEmpty(name)) {
            name = name.trim();
            // "> 1" requires at least two characters before the separator. "A B" is therefore not
            // split and becomes the last name as a whole. "Ab, Cd" gives last name "Ab" and first
            // name "Cd".
            if (name.indexOf(", ") > 1) {
                lastName = name.substring(0, name.indexOf(","));
                firstName = name.substring(name.indexOf(", ") + 2);
            } else if (name.indexOf(' ') > 1) {
                firstName = name.substring(0, name.indexOf(' '));
                lastName = name.substring(name.indexOf(' ') + 1);
            } else if (name.indexOf('.') > 1) { // maybe the name separator is a .
                firstName = name.substring(0, name.indexOf('.'));
                lastName = name.substring(name.indexOf('.') + 1);
            } else { // no possible separator
                lastName = name; // no other choice: we take the full name as last name
            }

            firstName = firstName != null ? firstName.trim() : null;
            lastName = lastName != null ? lastName.trim() : null;
        }

        if (!StringFunctions.isEmpty(firstName)) {
            // Both names are cut to at most 49 characters.
            userData.put(UsersAndGroups.FIELD_FIRSTNAME, shorten(firstName, 49));
        }
        if (!StringFunctions.isEmpty(lastName)) {
            userData.put(UsersAndGroups.FIELD_LASTNAME, shorten(lastName, 49));
        }
        // The language is set only when none is present, so an existing value is kept.
        if (userData.get(HDUsersAndGroups.FIELD_LANGUAGE) == null) {
            userData.put(HDUsersAndGroups.FIELD_LANGUAGE, "xx");
        }
    }

    /**
     * return name shorted to the specific length
     * @param name The name to shorten
     * @param maxLength The desired length
     * @return string shorted
     */
    private static String shorten(String name, int maxLength) {

        if (name.length() <= maxLength) {
            return name;
        }

        return name.substring(0, maxLength);
    }

}
