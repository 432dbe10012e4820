package com.inet.helpdesk.shared.model.general;

/**
 * The view in which a request is made: that of a supporter or that of an end user.
 */
public enum ContextType {
    /** the view of a supporter */
    supporter,
    /** the view of an end user */
    enduser
}
