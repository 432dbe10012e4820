/*
 * Registers a setup-wizard auto step that creates two sample dashboards, a ticket overview and a
 * supporter view, each built as a list of widget definitions with grid positions and setting maps.
 * hasPendingTasks decides whether the step still has work by comparing the plugin's last migrated
 * version against 26.4. execute then builds and saves both dashboards, tickets first, inside one
 * privileged user scope. Both builders follow one pattern: collect widgets, map the admin and
 * supporter groups to access flags, wrap everything in a DashboardDefinition with a fixed id and
 * the localized samples group, and hand it to DashboardManager.save.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.dashboard;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * {@link AutoSetupStep} that adds sample dashboards.
 */
public class SampleDashboardSetupStep extends AutoSetupStep {
    @Override
    public StepKey stepKey() {
        return new StepKey("hdDashBoadSamples");
    }

    @Override
    public String getStepDisplayName() {
        return HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.displayname");
    }

    /**
     * Returns a method reference rather than a string, so the display name is looked up from the
     * message bundle each time the getter is called, not when it is created; the config argument
     * is not read.
     */
    public InfoMessageGetter createInfoMessage(@Nonnull EmptyStepConfig stepConfig) {
        return this::getStepDisplayName;
    }

    @Override
    public boolean hasPendingTasks() {
        // The step is pending when no migrated version is recorded at all (null) or when 26.4 is
        // higher than the recorded one; for example a recorded 26.3 gives true and a recorded 27.1
        // gives false.
        Version lastVersion = getLastMigratedVersionOfThisPlugin();
        return lastVersion == null || new Version("26.4").isHigherThan(lastVersion);
    }

    @Override
    public void execute(@Nonnull EmptyStepConfig stepConfig, Map<String, String> pluginVersions)
            throws StepExecutionException {
        // The manager is fetched once and shared by both builders.
        DashboardManager dashboardManager = DashboardManager.getInstance();
        // Both saves run inside one privileged scope, which try-with-resources closes after the
        // second save or as soon as either builder throws; if the tickets dashboard fails, the
        // supporter dashboard is never attempted.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            addTicketsDashboard(dashboardManager);
            addSupporterDashboard(dashboardManager);
        }
    }

    private void addTicketsDashboard(@Nonnull DashboardManager dashboardManager) {
        // Positions read as column, row, width, height: row 0 holds four 2-wide tiles at columns
        // 1, 3, 5 and 7, so the dashboard spans columns 1 to 8, matching the 8-wide calendar in
        // rows 6-7. Every setting map uses Map.of, which rejects null keys or values and duplicate
        // keys and takes at most ten pairs, so a null message or an eleventh setting fails here.
        List<DashboardWidgetDefinition> widgets = new ArrayList<>();

        // row 0
        widgets.add(
                new DashboardWidgetDefinition(GUID.generateNew(), "time", new DashboardWidgetPosition(1, 0, 2, 1), Map
                        .of("title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.systemtime"),
                                "timezone", TimeZone.getDefault().getID(), "showlabel", false, "format",
                                "datetime_medium")));
        // Counts tickets with statusid below 300 over all time; the single highlight, GT with
        // value -1, matches any non-negative count, so the number is always drawn in the blue
        // foreground.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(3, 0, 2, 1), Map.of("title",
                        HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.widget.opentickets"), "ticketFilter",
                        "statusid:<\"300\"", "metricTimeWindow", "all", "highlights", List.of(
                                Map.of("op", UIConditionOperator.GT.name(), "value", "-1", "foreground", "#007cd2")))));
        // Same widget type, switched to a value representation of the average response metric over
        // the previous 28 days, with an empty ticketFilter instead of the statusid bound.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(5, 0, 2, 1),
                Map.of("title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.responsetime"),
                        "representation", "value",
                        "metric.value", "response",
                        "aggregation.response", "average",
                        "metricTimeWindow", "previous28Days", "ticketFilter", "")));

        // Takes the first ticket field the extension manager returns whose type is a rating; if
        // several exist, that order decides which one the rating tile uses.
        Optional<TicketField> ratingField = DynamicExtensionManager.getInstance().get(TicketField.class).stream()
                .filter(field -> field.getFieldType() instanceof FieldTypeRating).findFirst();
        // The slot at column 7, row 0 gets either the average rating tile or, failing that, a logo
        // image; with no rating field and no URL starting with http, the slot stays empty.
        if (ratingField.isPresent()) {
            // Averages the csat metric of the found field's key over 28 days, drawn as a rating
            // with max_value 5; the highlight again uses GT -1, so every value gets the blue
            // foreground and translucent background.
            widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                    new DashboardWidgetPosition(7, 0, 2, 1),
                    Map.of("title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.avgrating"),
                            "metric.value", "csat",
                            "aggregation.csat", "average",
                            "metricTimeWindow", "previous28Days",
                            "ratingField", ratingField.get().getKey(),
                            "representation", "rating",
                            "ticketFilter", "",
                            "max_value", 5,
                            "highlights",
                            List.of(Map.of("op", UIConditionOperator.GT.name(), "value", "-1", "foreground", "#007cd2",
                                    "background", "#007cd277")))));
        } else {
            // show server logo
            String url = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.SERVER_URL);
            // The null check covers an unset SERVER_URL and the prefix check admits both http and
            // https; the logo path is appended directly, so a URL ending in a slash yields a
            // double slash.
            if (url != null && url.startsWith("http")) {
                widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "image",
                        new DashboardWidgetPosition(7, 0, 2, 1), Map.of("url", url + "/images/design/logo?inverse=true")));
            }
        }

        // row 1-3
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(1, 1, 2, 3), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.bypriority"),
                        "representation", "doughnut", "legend_position", "NONE",
                        "field1", "priorityid",
                        "ticketFilter", "statusid:<\"300\"")));

        // Groups all tickets by owner, keeps the top 5 via limit1 with limit1_addother set, and
        // supplies its own list of eleven chart colors.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(3, 1, 2, 3), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.top5owners"),
                        "representation", "doughnut", "legend_position", "NONE",
                        "field1", "ownerid",
                        "limit1", 5,
                        "limit1_addother", true,
                        "chart_colors", List.of("#ff595e", "#1982c4", "#8ac926", "#6a4c93", "#ff924c", "#000000",
                                "#36949d", "#ffca3a", "#4267ac", "#c5ca30", "#686ac4"),
                        "ticketFilter", "")));

        // Groups tickets below status 300 by resourceid with option.subresourceInParent set to
        // true.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(5, 1, 2, 3), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.byresource"),
                        "representation", "doughnut", "legend_position", "NONE",
                        "field1", "resourceid",
                        "ticketFilter", "statusid:<\"300\"",
                        "option.subresourceInParent", true)));

        // The fourth doughnut in rows 1-3, at column 7, groups tickets below status 300 by
        // statusid; all four doughnuts hide their legends.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(7, 1, 2, 3), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.statusdistribution"),
                        "representation", "doughnut", "legend_position", "NONE",
                        "field1", "statusid",
                        "ticketFilter", "statusid:<\"300\"")));

        // row 4-5
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(1, 4, 3, 2), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.longestopen"),
                        "representation", "table",
                        "metric", "longestOpen")));

        // Lists tickets at SLA risk whose deadlines fall in the next 90 days, across all metric
        // time; the supporter dashboard reuses this setup with a 7-day window.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(4, 4, 3, 2), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.upcomingdeadline"),
                        "representation", "table", "metric", "slaRisk",
                        "metricTimeWindow", "all",
                        "deadlineTimeWindow", "next90Days")));

        // Repeats the open count from row 0 as a gauge with max_value 1000, carrying the same
        // always-matching highlight.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(7, 4, 2, 2),
                Map.of("title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.widget.opentickets"),
                        "ticketFilter", "statusid:<\"300\"", "representation", "gauge", "max_value", 1000,
                        "metricTimeWindow", "all",
                        "highlights", List.of(
                                Map.of("op", UIConditionOperator.GT.name(), "value", "-1", "foreground", "#007cd2")))));

        // row 6-7
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticket.calendar",
                new DashboardWidgetPosition(1, 6, 8, 2), Map.of("title",
                        HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.widget.ticketcreation"), "field",
                        Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), "timeWindow", "previous365Days", "show.text", false,
                        "chart_colors", List.of("#f1f1f1", "#5588ff"), "legend_position", "NONE")));

        // save the dashboard
        Map<Hash, Boolean> access = new HashMap<>();
        // Admins map to true and supporters to false; the map is passed to DashboardDefinition as
        // is, and no other group gets an entry.
        access.put(Hash.forGroup((UsersAndGroups.GROUPID_ADMIN)), true);
        access.put(Hash.forGroup(HDUsersAndGroups.GROUPID_SUPPORTERS), false);
        // Uses a fixed GUID instead of generateNew, so every run saves under the same id, distinct
        // from the supporter dashboard's; the description is empty, and the localized samples
        // group is shared by both dashboards.
        DashboardDefinition dashboardDefinition = new DashboardDefinition(
                GUID.valueOf("sampledashboardhd00000002"),
                HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.tickets.dashboard.title"),
                "",
                HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.samples.group"),
                null, null,
                widgets, access, null, null);
        // Saved only after every widget is collected; a failure here propagates out of execute
        // before the supporter dashboard is built.
        dashboardManager.save(dashboardDefinition);
    }

    private void addSupporterDashboard(@Nonnull DashboardManager dashboardManager) {
        // The layout splits into two five-column halves: on the left, the memo fills rows 0-4, the
        // open and unread tiles sit at column 3 in rows 0-2 and 3-4, and the deadline table covers
        // rows 5-7; on the right, the status pie in rows 0-3 sits over the category bar in rows
        // 4-7, so both halves end at row 7.
        List<DashboardWidgetDefinition> widgets = new ArrayList<>();

        // The memo has an empty title and plain style and design, and shows the localized intro
        // text.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "memo",
                new DashboardWidgetPosition(0, 0, 3, 5), Map.of("title", "",
                        "memostyle", "memostyle.plain",
                        "memodesign", "memodesignplain",
                        "memotext", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.memo.intro"))));

        // Open count drawn as a traffic light, with trafficlight_range lower 3 and upper 10 as its
        // bounds.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(3, 0, 2, 3),
                Map.of("title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.widget.opentickets"),
                        "ticketFilter", "statusid:<\"300\"", "metricTimeWindow", "all", "representation", "trafficlight",
                       "trafficlight_range", Map.of("lower", 3, "upper", 10))));

        // This filter names the status by its id, matching the statusid bound of 300 used elsewhere,
        // so it does not depend on the server's locale.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(3, 3, 2, 2), Map.of("title",
                        HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.widget.unreadtickets"),
                        "ticketFilter", "statusid:<\"300\""
                                + " Tags:\"Ungelesen\"",
                        "ticketFilterLocale", Locale.GERMAN.toString(), 
                        "metricTimeWindow", "all",
                        "highlights", List.of(Map.of("op", "GT", "value", "0", "foreground", "#ff0000", "background", "#ffffff")))));

        // Transposed SLA-risk table for deadlines in the next 7 days, spanning the full left half
        // below the tiles.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.opentickets",
                new DashboardWidgetPosition(0, 5, 5, 3), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.widget.deadlinenextweek"),
                        "representation", "table", "metric", "slaRisk",
                        "metricTimeWindow", "all",
                        "deadlineTimeWindow", "next7Days",
                        "table_transpose", Boolean.TRUE)));

        // A pie with a bottom legend, unlike the doughnuts on the tickets dashboard, grouping
        // tickets below status 300 by statusid.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(5, 0, 5, 4), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.widget.bystatus"),
                        "representation", "pie", "legend_position", "BOTTOM", "field1", "statusid",
                        "ticketFilter", "statusid:<\"300\"")));

        // Bar chart by categoryid with the same status bound and no legend.
        widgets.add(new DashboardWidgetDefinition(GUID.generateNew(), "helpdesk.ticketsgrouped",
                new DashboardWidgetPosition(5, 4, 5, 4), Map.of(
                        "title", HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.widget.bycategory"),
                        "representation", "bar", "legend_position", "NONE",
                        "field1", "categoryid",
                        "ticketFilter", "statusid:<\"300\"")));

        // save the dashboard
        Map<Hash, Boolean> access = new HashMap<>();
        // Same access flags as the tickets dashboard.
        access.put(Hash.forGroup((UsersAndGroups.GROUPID_ADMIN)), true);
        access.put(Hash.forGroup(HDUsersAndGroups.GROUPID_SUPPORTERS), false);
        // Differs from the tickets definition in its id, its title and the last argument, a
        // one-element set holding dashboard.integration.tickets where the tickets dashboard passes
        // null.
        DashboardDefinition dashboardDefinition = new DashboardDefinition(
                GUID.valueOf("sampledashboardhd00000003"),
                HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.supporter.dashboard.title"),
                "",
                HelpDeskSetupWizardPlugin.MSG.getMsg("sampledashboards.samples.group"),
                null, null,
                widgets, access, null, Set.of("dashboard.integration.tickets"));
        // Runs last in execute, still inside the privileged scope.
        dashboardManager.save(dashboardDefinition);
    }

    @Override
    public SetupStepPriority getPriority() {
        // The ordering priority is the shared constant priority6004 from SetupStepPriorities.
        return SetupStepPriorities.priority6004;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfiguration) {
        // Delegates, so the execution message is the step's display name, just as in
        // createInfoMessage.
        return createInfoMessage(stepConfiguration);
    }
}
