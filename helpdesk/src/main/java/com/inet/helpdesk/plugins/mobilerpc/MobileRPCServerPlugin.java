package com.inet.helpdesk.plugins.mobilerpc;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;
import com.inet.helpdesk.plugins.mobilerpc.handler.CreateOrEditTicketActionHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.CreateOrEditTicketHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.DataListHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.DeleteTicketAttachmentHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.DevicePushTokenHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.GroupTreeAsDispatcherHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.GroupTreeHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.HelpDeskTitleGetHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.InitHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.ReaStepContentHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.ResourceListAsDispatcherHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.ResourceListHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketAnswerActionHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketAnswerHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketAttachmentHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketAttachmentManipulator;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketDetailsHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketEditActionHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketEditHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketEscalationHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketGroupTreeHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketListCheckUpdateHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketLoginHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketLogoutHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.TicketSetUnreadHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.UserDetailHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.UserListHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.UserListSearchHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.list.TicketListAsDispatcherSyncHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.list.TicketListSyncHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.view.TicketListViewSyncHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.view.TicketViewIcon;
import com.inet.helpdesk.plugins.mobilerpc.handler.view.TicketViewListHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.view.TicketViewSessionListener;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.util.Locale;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionListener;

/**
 * push.helpdesk is listed only as an optional dependency, while the others are required.
 */
@PluginInfo(id = "mobilerpc", group = "tickets;interfaces", flags = "", version =  "23.10.422", icon = "com/inet/helpdesk/plugins/mobilerpc/server/images/hd_html_mobile_48.png", optionalDependencies = "push.helpdesk", dependencies = "helpdesk;reporting;attachments;remotegui")
public class MobileRPCServerPlugin implements ServerPlugin {

    /**
     * The current protocol version as {@code int}.
     */
    public static final int MOBILE_PROTOCOL_VERSION = 2;

    public final static Logger LOGGER = LogManager.getLogger("MobileRPC");

    /**
     * Session key read by getClientLocale. storeGlobalRequestInformation does not write it.
     */
    public static final String SESSION_CLIENTLOCALE = "clientLocale";

    /**
     * The value is stored as a String. getClientVersion parses it back and treats any non-String
     * value as "0".
     */
    public static final String SESSION_CLIENTVERSION = "clientVersion";

    /**
     * The value is stored as "true" or "false" text. isOnlyMyResources reads a missing value as
     * true.
     */
    public static final String SESSION_ONLYMYRESOURCES = "onlyMyResources";

    /**
     * These fields are set in init. Until init has run, the getters below return null.
     */
    private ServerDataConnector serverDataConnector;
    private UserDataConnector userDataConnector;
    private TicketDataConnector ticketDataConnector;
    private ServerDataAccess serverDataAccess;
    private ServerValuesConnector serverValuesConnector;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager manager) {
        this.serverDataConnector = manager.getSingleInstance(ServerDataConnector.class);
        this.userDataConnector = manager.getSingleInstance(UserDataConnector.class);
        this.ticketDataConnector = manager.getSingleInstance(TicketDataConnector.class);
        this.serverDataAccess = manager.getSingleInstance(ServerDataAccess.class);
        this.serverValuesConnector = manager.getSingleInstance(ServerValuesConnector.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // Every handler is given this plugin instance, and the connector getters it exposes stay
        // null until init has run.
        ServerPluginManager spm = serverPluginManager;
        spm.register(PacketHandler.class, new InitHandler(this));
        spm.register(PacketHandler.class, new DevicePushTokenHandler(this));
        spm.register(PacketHandler.class, new DataListHandler(this));
        spm.register(PacketHandler.class, new ResourceListHandler(this));
        spm.register(PacketHandler.class, new GroupTreeHandler(this));
        spm.register(PacketHandler.class, new TicketGroupTreeHandler(this));
        spm.register(PacketHandler.class, new TicketListSyncHandler(this));
        spm.register(PacketHandler.class, new TicketListCheckUpdateHandler(this));
        // This is the only registration that is not a PacketHandler, so it is handed no plugin
        // reference.
        spm.register(HttpSessionListener.class, new TicketViewSessionListener());
        spm.register(PacketHandler.class, new TicketViewListHandler(this));
        spm.register(PacketHandler.class, new TicketListViewSyncHandler(this));
        spm.register(PacketHandler.class, new HelpDeskTitleGetHandler(this));
        spm.register(PacketHandler.class, new ResourceListAsDispatcherHandler(this));
        spm.register(PacketHandler.class, new GroupTreeAsDispatcherHandler(this));
        spm.register(PacketHandler.class, new TicketListAsDispatcherSyncHandler(this));
        spm.register(PacketHandler.class, new TicketDetailsHandler(this));
        spm.register(PacketHandler.class, new TicketSetUnreadHandler(this));
        spm.register(PacketHandler.class, new TicketLoginHandler(this));
        spm.register(PacketHandler.class, new TicketLogoutHandler(this));
        spm.register(PacketHandler.class, new ReaStepContentHandler(this));
        spm.register(PacketHandler.class, new TicketEditHandler(this));
        // One TicketAttachmentManipulator instance is shared by the edit, attachment, answer,
        // delete-attachment and create-or-edit action handlers. Any state it keeps is visible to
        // all of them.
        TicketAttachmentManipulator attachmentAdder = new TicketAttachmentManipulator();
        spm.register(PacketHandler.class, new TicketEditActionHandler(this, attachmentAdder));
        spm.register(PacketHandler.class, new TicketAttachmentHandler(this, attachmentAdder));
        spm.register(PacketHandler.class, new TicketAnswerActionHandler(this, attachmentAdder));
        spm.register(PacketHandler.class, new DeleteTicketAttachmentHandler(this, attachmentAdder));
        spm.register(PacketHandler.class, new TicketEscalationHandler(this));
        spm.register(PacketHandler.class, new TicketAnswerHandler(this));
        spm.register(PacketHandler.class, new UserListHandler(this));
        spm.register(PacketHandler.class, new UserListSearchHandler(this));
        spm.register(PacketHandler.class, new UserDetailHandler(this));
        spm.register(PacketHandler.class, new CreateOrEditTicketHandler(this));
        spm.register(PacketHandler.class, new CreateOrEditTicketActionHandler(this, attachmentAdder));
        // ticket view icon
        spm.register(PacketHandler.class, new TicketViewIcon());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }

    /**
     * The main entry for all server data access
     *
     * @return the server data connector
     */
    public ServerDataConnector getServerDataConnector() {
        return this.serverDataConnector;
    }

    /**
     * The main entry for all ticket data access
     *
     * @return the ticket data connector
     */
    public TicketDataConnector getTicketDataConnector() {
        return this.ticketDataConnector;
    }

    /**
     * The main entry for all user data access
     *
     * @return the user data connector
     */
    public UserDataConnector getUserDataConnector() {
        return this.userDataConnector;
    }

    /**
     * Gets the server data access
     *
     * @return the server data access
     */
    public ServerDataAccess getServerDataAccess() {
        return this.serverDataAccess;
    }

    /**
     * The main entry for all server values
     *
     * @return the server values connector
     */
    public ServerValuesConnector getServerValuesConnector() {
        return this.serverValuesConnector;
    }

    /**
     * Store all information to interpret the request correctly. E.g. when only resources attached to this user should be displayed.
     * @param request servlet request
     * @param requestData the request data
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
    public void storeGlobalRequestInformation(HttpServletRequest request, AbstractRequestData requestData){
        // getSession() creates a session when none exists, so these attributes are always stored.
        HttpSession session = request.getSession();
        // The version is written as a String because getClientVersion accepts only String
        // attributes. Integer.toString output always parses back with Integer.parseInt.
        session.setAttribute(SESSION_CLIENTVERSION, Integer.toString(requestData.getClientVersion()));
        boolean onlyMyResources = requestData.isOnlyMyResources();
        session.setAttribute(SESSION_ONLYMYRESOURCES, Boolean.toString(onlyMyResources));
    }

    /**
     * Check if the client version is supported by the server version
     *
     * @param clientVersion client data version
     * @param localization the localization for the error message
     * @return the error message, or null if the version is supported
     */
    public String getVersionErrorMessage(int clientVersion, MobileRPCLocalization localization) {
        String errorMsg = null;
        // Only clients below MOBILE_PROTOCOL_VERSION get a message. With version 2, client 1 is
        // rejected, while clients 2 and 3 get null.
        if (MOBILE_PROTOCOL_VERSION > clientVersion) {
            // client is too old
            errorMsg = localization.getTranslation("error.wrong_server_version"); //$NON-NLS-1$
        }
        return errorMsg;
    }

    /**
     * Check if only resources should be displayed that attached to this user
     *
     * @param request servlet request
     * @return true when the client requires only resources to the user
     */
    public boolean isOnlyMyResources(HttpServletRequest request) {
        // getSession() creates a session when it is missing, so a fresh session yields the default
        // below.
        HttpSession session = request.getSession();
        Object attr = session.getAttribute(SESSION_ONLYMYRESOURCES);
        // A missing or non-String attribute counts as true. Boolean.parseBoolean returns true only
        // for "true", ignoring case, and false for any other text.
        if (!(attr instanceof String)) {
            // we use default value true
            attr = "true";
        }
        return Boolean.parseBoolean((String)attr);
    }

    /**
     * Get the client locale
     *
     * @param request servlet request
     * @return the locale for the specific client
     */
    public Locale getClientLocale(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Object attr = session.getAttribute(SESSION_CLIENTLOCALE);
        // Falls back to German when no String locale is stored in the session.
        if (!(attr instanceof String)) {
            // we use default as fall back
            attr = "de";
        }
        // new Locale(String) takes the whole value as the language. "de" gives language "de" with
        // no country, and "de_CH" is not split into language and country.
        return new Locale((String)attr);
    }

    /**
     * Get the client version outgoing by the client, do not confuse with mobile data version
     *
     * @param request servlet request
     * @return the version int code of the client app
     */
    public int getClientVersion(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Object attr = session.getAttribute(SESSION_CLIENTVERSION);
        // The fallback 0 is below MOBILE_PROTOCOL_VERSION, so a session without a stored version
        // fails getVersionErrorMessage.
        if (!(attr instanceof String)) {
            // we use default as fall back
            attr = "0";
        }
        // A non-numeric String would throw NumberFormatException. storeGlobalRequestInformation
        // writes only Integer.toString output.
        return Integer.parseInt((String)attr);
    }

    /**
     * Get the MobileLocalization
     *
     * @param request servlet request
     * @return the MobileLocalization
     */
    public MobileRPCLocalization getLocalization(HttpServletRequest request) {
        // The request is not used here. The locale comes from the thread locale, not the
        // clientLocale session attribute, and each call builds a new instance.
        return new MobileRPCLocalization(ClientLocale.getThreadLocale());
    }

}
