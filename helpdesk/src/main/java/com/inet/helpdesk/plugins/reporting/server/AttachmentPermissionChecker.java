/*
 * Permission hook for plugin URLs: it never grants execute permission, and it accepts a report
 * location only for the "attachment" protocol when the path, compared in lower case, does not end
 * in ".rpt".
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

import javax.annotation.Nonnull;

class AttachmentPermissionChecker implements PluginPermissionChecker {
    @Override
    public boolean checkExecutePermission(@Nonnull URL url) throws AccessDeniedException {
        return false;
    }

    @Override
    public boolean checkReportLocation(@Nonnull URL url) throws AccessDeniedException {
        return "attachment".equals(url.getProtocol()) && !url.getPath().toLowerCase().endsWith(".rpt");
    }
}
