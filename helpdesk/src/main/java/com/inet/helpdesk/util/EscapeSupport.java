package com.inet.helpdesk.util;

/**
 * The ESC key is used in any application for close an open view/dialog
 * 
 */
public interface EscapeSupport extends KeyRegistration {

    /**
     * The action which should be executed
     */
    public void escape();

}
