// Stand-in for the platform's statistics of user counts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.details;

/**
 * A count of users that the users and groups manager shows with its maximum; plugins register it.
 */
public interface StatisticalUserDetails {

    /**
     * @return whether it is shown
     */
    boolean isActive();

    /**
     * @return the maximum
     */
    int getMaximumNumber();

    /**
     * @return the current count
     */
    int getCategoryCount();

    /**
     * @return the maximum of the category
     */
    int getMaxCategoryNumber();

    /**
     * @return the title
     */
    String getAdditionalCategoryTitle();

    /**
     * @return the tooltip
     */
    String getAdditionalCategoryTooltip();
}
