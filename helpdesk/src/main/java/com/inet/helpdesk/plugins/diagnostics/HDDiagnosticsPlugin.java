/*
 * Registers helpdesk-specific extensions with the diagnostics plugin: a help provider, a
 * client-side message bundle, a connector dump widget and a connector benchmark task. The dump
 * extension is created in the constructor and registered in registerExtension, but it receives its
 * statistics provider only in init. It therefore cannot produce a dump until init has run. reset
 * and restart do nothing.
 */
package com.inet.helpdesk.plugins.diagnostics;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.plugins.diagnostics.widgets.benchmark.ConnectorBenchmarkTask;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;

@PluginInfo(id = "diagnostics.helpdesk",
            dependencies = "helpdesk;remotegui;diagnostics",
            optionalDependencies = "",
            group = "administration",
            version = "23.10.422",
            icon="com/inet/helpdesk/plugins/diagnostics/images/diagnostics_hd_48.png")
/**
 * HelpDesk specific extensions for the diagnostics plugin
 *
 */
public class HDDiagnosticsPlugin implements ServerPlugin {

  /**
   * Server-side messages, used for the dump widget's title, description and button label.
   */
  public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.diagnostics.i18n.diagnostics",
                                                          HDDiagnosticsPlugin.class);

  /**
   * Client-side messages, sent to the browser through the combined script file registered in
   * registerExtension.
   */
  public static final I18nMessages MSG_CLIENT = new I18nMessages(
                                                            "com.inet.helpdesk.plugins.diagnostics.widgets.benchmark.i18n.LanguageResources",
                                                            HDDiagnosticsPlugin.class);

  /**
   * One instance is shared by registerExtension and init, so the object registered as a widget is
   * the same one that later receives the provider.
   */
  private ConnectorDumpExtension connectorDumpExtension;

  /**
   * Constructor
   */
  public HDDiagnosticsPlugin() {
    connectorDumpExtension = new ConnectorDumpExtension();
  }

  @Override
  public void registerHelp(HelpProviderContainer container) {
    // Help is registered under the key "diagnostics" with id 9370; the anonymous subclass adds no
    // behavior of its own.
    container.add(new HelpProviderImpl("diagnostics", 9370, Permission.valueOfExistingOrCreate("diagnostics")) {
    });
  }

  @Override
  public void registerExtension(ServerPluginManager spm) {
    // The client message bundle is wrapped as a JavaScript file and registered for the remotegui
    // plugin as diagnosticsWidgets.js.
    FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
    combinedFile.addMessages(MSG_CLIENT);
    spm.register(CombinedFileDescription.class,
                 new CombinedFileDescription("remotegui", "diagnosticsWidgets.js", combinedFile));

    spm.register(DumpWidgetExtension.class, connectorDumpExtension);
    spm.register(BenchmarkTask.class, new ConnectorBenchmarkTask());
  }

  @Override
  public void init(ServerPluginManager spm) {
    // A null result makes the setter throw IllegalArgumentException, so init fails.
    ConnectorStatisticsProvider connectorDiagnosticsProvider = spm.getSingleInstance(ConnectorStatisticsProvider.class);
    connectorDumpExtension.setConnectorStatisticsProvider(connectorDiagnosticsProvider);
  }

  @Override
  public void reset() {
  }

  @Override
  public void restart() {
  }
}
