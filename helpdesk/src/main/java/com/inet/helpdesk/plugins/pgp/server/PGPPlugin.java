/*
 * Wires the PGP plugin into the server. registerExtension publishes the client entry point, the
 * outgoing and incoming mail processors, the remote key service and a mail template for received
 * keys, plus a template install step when both the remote GUI and the setup wizard are present.
 * init then picks a key store implementation from the helpdesk database driver and hands that one
 * instance to both mail processors and the service, so all three work on the same stored keys.
 */
package com.inet.helpdesk.plugins.pgp.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugins.pgp.server.dao.MSSQLKeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.dao.MySQLKeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.dao.OracleKeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.dao.SQLKeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.processor.PGPInMailProcessor;
import com.inet.helpdesk.plugins.pgp.server.processor.PGPOutMailProcessor;
import com.inet.helpdesk.plugins.pgp.server.setup.PGPTemplateInstallStep;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.setupwizard.api.SetupStep;

/**
 * Encryption plugin that allows the usage of PGP public key to encrypt the mail.
 *
 */
@PluginInfo(id = "pgp",
        dependencies = "helpdesk;mail",
        optionalDependencies = "help;setupwizard;remotegui",
        internal = "bcpg-jdk18on.jar;bcprov-jdk18on.jar",
        group = "tickets;communication",
        flags = "optional",
        version = "23.10.422",
        icon = "com/inet/helpdesk/plugins/pgp/server/images/pgp_plugin_48.png")
public class PGPPlugin implements ServerPlugin {
    /**
     * Read in init, so the accessor chosen reflects the database configuration at the time the
     * plugin starts.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_CONFIGS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

    /**
     * Created with the plugin object, so the instances registered in registerExtension are the
     * same ones init later gives an accessor.
     */
    private PGPOutMailProcessor outMailProcessor = new PGPOutMailProcessor();
    private PGPInMailProcessor inMailProcessor = new PGPInMailProcessor();
    private PGPRemoteServiceImpl service = new PGPRemoteServiceImpl();

    @Override
    public void registerHelp(HelpProviderContainer container) {
        container.add(new HelpProviderImpl("pgp", 1012, new Permission[0]) {}, new String[0]);
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        spm.register(PluginEntryPoint.class, new PGPEntryPoint());
        spm.register(OutMailProcessor.class, outMailProcessor);
        spm.register(InMailProcessor.class, inMailProcessor);
        spm.register(PacketHandler.class, service);

        // Registered under "user" with key pgpkeyreceived; the description is looked up from the
        // plugin bundle each time it is asked for, not fixed at registration.
        spm.register(MailTemplate.class, new MailTemplate("user", "pgpkeyreceived", "PGP key received") {

            /** {@inheritDoc} */
            @Override
            public String getDescription() {
                return PGPEntryPoint.MSG.getMsg("mailtemplates.pgp.pgpkeyreceived");
            }
        });

        // The install step is added only when remotegui is loaded and, through runIfPluginLoaded,
        // setupwizard is loaded too.
        if (spm.isPluginLoaded("remotegui")) {
            spm.runIfPluginLoaded("setupwizard", () -> new Executable() {

                @Override
                public void execute() {
                    spm.register(SetupStep.class, new PGPTemplateInstallStep());
                }
            });
        }
    }

    @Override
    public void init(ServerPluginManager spm) {
        SQLKeyDataAccessor dataAccessor;
        ConnectionFactory connFactory = spm.getSingleInstance(ConnectionFactory.class);

        // A missing HDS entry maps to unknown. Like any driver other than inetora, mysql or mariadb,
        // it falls through to the MSSQL accessor.
        DatabaseConfigInfo hds = DB_CONFIGS.get().get("HDS");
        // For example, a mariadb driver selects MySQLKeyDataAccessor and inetora selects
        // OracleKeyDataAccessor.
        switch (hds == null ? DatabaseConfigInfo.DatabaseType.unknown : hds.getDriver()) {
            case inetora :
                dataAccessor = new OracleKeyDataAccessor(connFactory);
                break;
            case mysql :
            case mariadb :
                dataAccessor = new MySQLKeyDataAccessor(connFactory);
                break;
            default :
                dataAccessor = new MSSQLKeyDataAccessor(connFactory);
                break;
        }
        // One shared accessor instance; the service keeps both the per-address public keys and the
        // server's secret key ring through it.
        outMailProcessor.setDataAccessor(dataAccessor);
        inMailProcessor.setDataAccessor(dataAccessor);
        service.setDataAccessor(dataAccessor);
    }

    /**
     * Key storage is chosen only in init, so reset and restart leave the current accessor in
     * place.
     */
    @Override
    public void reset() {
        // we do nothing here
    }

    @Override
    public void restart() {
        // we do nothing here
    }
}
