package com.inet.helpdesk.plugins.setupwizard.migrators.addons;


/**
 * Fixes report link addon's execution parameters in addon config list,
 * so these parameters no longer start with the "report=" prefix.
 *
 */
public class ReportLinkParameterFixer {
    /**
     * Fixes matching addons execution parameters in passed addons config list.
     *
     * @param addonConfigList AddonConfigList which may contain report link addons
     *                        with parameters which start with the "report=" prefix.
     *                        Must not be {@code null}.
     */
    public void fixReportLinkParameters(AddonConfigList addonConfigList) {
        if (addonConfigList == null) {
            throw new IllegalArgumentException("addon config list must not be null");
        }

        for (AddonConfig addon : addonConfigList) {
            boolean isReportLink = "addons.ReportLink".equals(addon.getClassName());
            String executionParameter = addon.getExecutionParameter();
            // The prefix check ignores case. For example, "Report=a.rpt" becomes "a.rpt", since
            // the prefix length stays 7 for any case.
            boolean parameterStartsWithReport = executionParameter.toLowerCase().startsWith("report=".toLowerCase());

            if (isReportLink && parameterStartsWithReport) {
                addon.setExecutionParameter(executionParameter.substring("report=".length()));
            }

        }
    }
}
