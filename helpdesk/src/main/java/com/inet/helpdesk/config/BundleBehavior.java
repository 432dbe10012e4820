package com.inet.helpdesk.config;

/**
 * Which tickets may be bundled together.
 */
public enum BundleBehavior {
    /** only tickets of users of the same location */
    sameLocationOnly,
    /** only tickets of the same owner */
    sameOwnerOnly,
    /** only tickets of users with the same e-mail domain */
    sameEmailDomainOnly,
    /** any tickets */
    alwaysAllow
}
