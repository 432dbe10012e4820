/*
 * Builds the server configuration page and one child page per configuration group that no other
 * registered ConfigPage, or a child of one, claims, so groups without a dedicated page still
 * appear here. getExcludedGroups collects the groups every other page includes, and getChildren
 * and getIncludedConfigGroups both recompute it on each call against the given ConfigStructure.
 * Each child page includes exactly its own group and derives its key, title, help key and icon
 * from that group's key.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Server configuration config page.
 *
 */
public class ServerConfigPage implements ConfigPage {

	@Override
	public String getPageKey() {
		return "configuration.server";
	}

	@Override
	public String getParentKey() {
		return null;
	}

	@Override
	public Integer getOptionalPriority() {
		return 5000;
	}

	@Override
	public String getShortDisplayName() {
		return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server");
	}

	@Override
	public String getFullDisplayName() {
		return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server.fulldisplayname");
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public URL getIconURL() {
		return getClass().getResource("/com/inet/helpdesk/config/pages/server_48.png");
	}

	@Override
	public boolean isAccessAllowed() {
		return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
	}

	@Override
	public List<ConfigPage> getChildren(ConfigStructure configStructure) {
		// Recomputed on every call from the currently registered pages rather than cached.
		Set<String> groupsToExclude = getExcludedGroups(configStructure);

		List<ConfigPage> children = new ArrayList<>();
		List<ConfigGroup> groups = configStructure.getGroups();
		for (ConfigGroup group : groups) {
			if (groupsToExclude.contains(group.getKey())) {
				continue;
			}
			children.add(new ConfigPage() {

				@Override
				public String getPageKey() {
					// A group key such as mail.smtp yields the page key
					// configuration.server.mail.smtp, which getParentKey places under this page.
					return "configuration.server." + group.getKey();
				}

				@Override
				public String getParentKey() {
					return "configuration.server";
				}

				@Override
				public String getShortDisplayName() {
					return group.getDisplayName();
				}

				@Override
				public String getFullDisplayName() {
					return group.getDisplayName() + " - "
							+ HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.server.fulldisplayname");
				}

				@Override
				public String getDescription() {
					return null;
				}

				@Override
				public String getHelpKey() {
					return group.getKey();
				}

				@Override
				public URL getIconURL() {
					// Dots in the group key become underscores, so group mail.smtp looks for
					// server_mail_smtp_48.png on the classpath.
					return getClass().getResource(
							"/com/inet/helpdesk/config/pages/server_" + group.getKey().replace('.', '_') + "_48.png");
				}

				@Override
				public boolean isAccessAllowed() {
					return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
				}

				@Override
				public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
					return new HashSet<String>(Arrays.asList(group.getKey()));
				}
			});
		}
		return children;
	}

	private Set<String> getExcludedGroups(ConfigStructure configStructure) {
		Set<String> groupsToExclude = new HashSet<>();
		List<ConfigPage> configPages = ServerPluginManager.getInstance().get(ConfigPage.class);
		for (ConfigPage configPage : configPages) {
			// Skipping this page avoids calling its own getChildren, which would call
			// getExcludedGroups again and recurse without end.
			if (configPage.equals(this)) {
				continue;
			}

			// Both a page's own included groups and those of its direct children are excluded;
			// pages or children returning null are skipped.
			Set<String> includedConfigGroups = configPage.getIncludedConfigGroups(configStructure);
			if (includedConfigGroups != null) {
				groupsToExclude.addAll(includedConfigGroups.stream().map(g -> g).collect(Collectors.toSet()));
			}

			List<ConfigPage> children = configPage.getChildren(configStructure);
			if (children != null) {
				for (ConfigPage child : children) {
					includedConfigGroups = child.getIncludedConfigGroups(configStructure);
					if (includedConfigGroups != null) {
						groupsToExclude
								.addAll(includedConfigGroups.stream().map(g -> g).collect(Collectors.toSet()));
					}
				}
			}
		}
		return groupsToExclude;
	}

	@Override
	public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
		// The groups left after exclusion are exactly those getChildren builds pages for, each
		// child including one of them.
		Set<String> excludedGroups = getExcludedGroups(configStructure);
		return configStructure.getGroups()	.stream()
											.filter(group -> !excludedGroups.contains(group.getKey()))
											.map(LocalizedKey::getKey)
											.collect(Collectors.toSet());
	}

}
