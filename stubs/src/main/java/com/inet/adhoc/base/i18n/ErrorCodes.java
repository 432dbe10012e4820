// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.i18n;

/**
 * Error codes of the ad hoc reporting.
 */
public enum ErrorCodes {
    /** the user store failed */
    errorUserStoreGeneralError
}
