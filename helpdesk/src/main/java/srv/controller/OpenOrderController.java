package srv.controller;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.AttributeCache;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.LastEditor;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import srv.controller.ticket.attributes.Status;
import srv.controller.ticket.attributes.User;
import srv.controller.ticket.attributes.UserDefined;
import srv.controller.ticket.attributes.Usergroup;
import srv.controller.ticket.attributes.factory.CategoryFactory;
import srv.controller.ticket.attributes.factory.ClassificationFactory;
import srv.controller.ticket.attributes.factory.CustomerFactory;
import srv.controller.ticket.attributes.factory.ItilFactory;
import srv.controller.ticket.attributes.factory.LastEditorFactory;
import srv.controller.ticket.attributes.factory.PriorityFactory;
import srv.controller.ticket.attributes.factory.ResourceFactory;
import srv.controller.ticket.attributes.factory.StatusFactory;
import srv.controller.ticket.attributes.factory.UserDefinedFactory;
import srv.controller.ticket.attributes.factory.UserGroupFactory;
import srv.controller.ticket.timeline.ResourceTimeline;
import srv.controller.ticket.timeline.ResourceTimelineCalculator;
import srv.controller.ticket.timeline.TimelineDataHandler;
import srv.mail.Mail;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * Keeps the open orders and their attributes in memory.
 */
public class OpenOrderController {

    /**
     * SQL-Query for the open order list without resubmission tickets.
     */
    private static final String ORDER_LIST_QUERY_WIEDERVORLAGE =
        "SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.Betreff, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblAuftraege.ItiCount, tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.BgrID, tblUser.Computername FROM tblBuendel tblBuendel, tblAuftraege tblAuftraege LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE (Status < 300 AND Status >= 100 AND Status <> 150) AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %ResID%";

    /**
     * Same as the query above but keeps status 150, so resubmission tickets stay in the list.
     * getListOfOpenOrdersQuery chooses between the two by the start option bit. The %ResID% token
     * is not replaced here.
     */
    private static final String ORDER_LIST_QUERY =
        "SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.Betreff, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblAuftraege.ItiCount, tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.BgrID, tblUser.Computername FROM tblBuendel tblBuendel, tblAuftraege tblAuftraege LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE (Status < 300 AND Status >= 100) AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %ResID%";

    /** This is the Placeholder-Option which will hide the resubmission tickets */
    private static final int OPTION_WIEDERVORLAGE_HIDE = (1 << 29);

    /** currentVersion global set to current data version*/
    private static int currentVersion = 0;

    /**
     * The start value is the current time in milliseconds modulo 100000, so it lies between 0 and
     * 99999. setVersion only ever raises it from there.
     */
    static
    {
        // start value derived from the current time
        currentVersion = (int)( System.currentTimeMillis() % 100000L );
    }

    /**
     * Mirrors the OPTION_WIEDERVORLAGE_HIDE bit of the client start option. It is static because
     * the static orderAvailable reads it; the constructor and checkOpenOrdersQuery refresh it.
     */
    private static boolean resubmissionHidden = false;

    /** Ressourcen */
    private AttributeCache<Resource> resources;

    /** Prioritaeten */
    private AttributeCache<Priority> prioritaet;

    /** Kategorien */
    private AttributeCache<Category> kategorien;

    /** Klassifizierungen */
    private AttributeCache<Classification> klassifizierung;

    /** Ort*/
    private AttributeCache<Customer> ort;

    /** Benutzergruppen*/
    private AttributeCache<Usergroup> benutzerGruppe;

    /** ItilTypes*/
    private AttributeCache<Itil> itil;

    /** Attribute fuer Status*/
    private AttributeCache<Status> status;

    /** Freiauswahl*/
    private AttributeCache<UserDefined> freiWert;

    /** Attributes for last Editor*/
    private AttributeCache<LastEditor> lastEditors;

    /**
     * Maps each attribute class to its cache for getCache(Class). Any type passed to getAttribute
     * or getAllKeys must be bound here in the constructor, or those calls get null.
     */
    private Map<Class<? extends AuftragsAttribut>, AttributeCache<? extends AuftragsAttribut>> cacheMap =
        new HashMap<Class<? extends AuftragsAttribut>, AttributeCache<? extends AuftragsAttribut>>();

    /** Referencen fuer workflows bzw.Referencen*/
    private static TypespecificIntMap<AuftragsReferenz> references = new TypespecificIntMap<AuftragsReferenz>(); // id,ref
                                                                                                                 // object

    /** AuftragsHashMap with all Orders*/
    private static TypespecificIntMap<Auftrag> buendel = new TypespecificIntMap<Auftrag>(); //id2,auftragsbuendel

    /** Loaded workflows by master ticket id */
    private static TypespecificIntMap<WorkFlow> workFlows = new TypespecificIntMap<WorkFlow>();

    /** false while the initial scan of all orders is running */
    private boolean nichtImScan = true;

    /** is the Table for the User with the Freiauswahl*/
    private boolean userViewField = false;

    /** Query for all Open Order*/
    private String queryAll;

    /** Query to load first Order*/
    private String queryOne;

    /** Columnn which is defined to the user definied search field in TableName.FieldName Format like tblUser.Frei2*/
    private String dbFeldLang;

    /** Columnn which is defined to the user definied search field without table information like Frei2*/
    private String dbFeldKurz;

    /**
     * Set only when the configured field lies in tblUser. Otherwise it stays null and
     * getFreiauswahl returns null.
     */
    private UserField<?> freiauswahlUserField;

    /**
     * May be null; wipeCacheFor checks for that.
     */
    private final OrderListCommandFactory inquiryCacheController;

    private Object ticketViewControllerLock = new Object();
    private TicketViewController ticketViewController;

    /**
     * Translates external field type ids 0 to 9 into fields. This mapping is separate from the
     * enum ordinals that addOrder uses for the view option.
     */
    private static final TypespecificIntMap<Auftrag.Field> EXTERNAL_MODEL_MAPPING = new TypespecificIntMap<Auftrag.Field>() {
        {
            put(6, Auftrag.Field.BENUTZERGRUPPE);
            put(8, Auftrag.Field.FREI);
            put(7, Auftrag.Field.ITIL);
            put(4, Auftrag.Field.KATEGORIE);
            put(3, Auftrag.Field.KLASSIFIZIERUNG);
            put(5, Auftrag.Field.ORT);
            put(2, Auftrag.Field.PRIORITAET);
            put(1, Auftrag.Field.RESOURCE);
            put(0, Auftrag.Field.STATUS);
            put(9, Auftrag.Field.LASTEDITOR);
        }
    };

    /**
     * Overrides setValue so that a changed start option re-evaluates the resubmission filter.
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<Integer>(HDConfigKeys.CLIENT_START_OPTION)
    {

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The old value is read before super.setValue replaces it. A null old value marks the
            // first assignment, which does not trigger a query check.
            Integer oldValue = get();
            super.setValue( strValue );
            if( oldValue != null )
            {
                ServerUtilities.getOpenOrderController().checkOpenOrdersQuery();
            }
        }

    };

    /**
     * Holds the user-defined search column in Table.Field form, such as tblUser.Frei2. It is read
     * once, in the constructor.
     */
    private static final ConfigValue<String> CLIENT_TREE_CONFIG = new ConfigValue<String>(HDConfigKeys.CLIENT_TREE_CONFIG);

    /**
     * When true, a status change with a flag outside -2 to 2 calls noticeChanges on the order.
     */
    private static final ConfigValue<Boolean> EXTENDED_STATE_EVENTS = new ConfigValue<Boolean>(
        HDConfigKeys.EXTENDED_STATE_EVENTS);

    /** pending tray messages per user id */
    private static Map<Integer, Auftrag[]> msgMap = new HashMap<>();

    /**
     * @param inquiryCacheController Controller for the accesslists
     */
    public OpenOrderController( OrderListCommandFactory inquiryCacheController )
    {
        this.inquiryCacheController = inquiryCacheController;
        // The static flag is refreshed on every construction so that orderAvailable reflects the
        // current option.
        resubmissionHidden = isResubmissionHidden();
        dbFeldLang = CLIENT_TREE_CONFIG.get();
        String letzter = dbFeldLang.toLowerCase().indexOf( "bearbeiter" ) > -1 ? "" : ", tblBuendel.Bearbeiter";
        // Lists every open ticket (status 100 to 299) that is the master row of its bundle. The
        // configured column is put first in the select list.
        queryAll =
            "SELECT " +
                dbFeldLang +
                letzter +
                ", tblBuendel.BunID, tblBuendel.Status, tblBuendel.subAuftraege, tblBuendel.BearbeitungsDatum, tblBuendel.DeadLine, tblAuftraege.ResID, tblAuftraege.Betreff, tblAuftraege.DerBetreff, tblAuftraege.EmailEingang, tblAuftraege.DeadlineZeit, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblUser.* FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblBuendel.Status < 300 AND tblBuendel.Status > 99 AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0";
        // Loads one bundle by BunID, the only ? parameter. Unlike queryAll, it inner-joins
        // resources, priorities, classes and ITIL types, so a ticket whose ResID, PriID, KlaID or
        // ItiID has no match returns no row and is then removed by checkOrders.
        queryOne =
            "SELECT " +
                dbFeldLang +
                letzter +
                ", tblBuendel.BunID, tblBuendel.Status, tblBuendel.subAuftraege, tblBuendel.BearbeitungsDatum, tblBuendel.DeadLine, tblAuftraege.ResID, tblRessourcen.ResBezeichnung, tblAuftraege.Betreff, tblAuftraege.DerBetreff, tblAuftraege.EmailEingang, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.PriID, tblPrioritaeten.PriBezeichnung, tblAuftraege.KlaID, tblKlasse.KlassenName, tblAuftraege.ItiID, tblItil.ItilBezeichnung, tblUser.*, tblGebaeude.GebBezeichnung, tblBenutzerGruppe.GroupName, tblBenutzerGruppe.ResID as GroupResource FROM tblRessourcen, tblPrioritaeten, tblKlasse, tblItil, tblBuendel tblBuendel, tblAuftraege tblAuftraege LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID LEFT OUTER JOIN tblGebaeude tblGebaeude ON tblUser.GebID = tblGebaeude.GebID LEFT OUTER JOIN tblBenutzerGruppe tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID WHERE tblBuendel.BunID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.KlaID = tblKlasse.KlaID AND tblAuftraege.ItiID = tblItil.ItiID AND tblAuftraege.PriID = tblPrioritaeten.PriID AND tblAuftraege.ResID = tblRessourcen.ResID";

        // True when the configured column belongs to tblUser. In that case the free value is taken
        // from the user account, and freiWert is never read from the row.
        userViewField = dbFeldLang.toLowerCase().startsWith( "tbluser" );

        // dbFeldKurz is the part after the first dot; for example, tblUser.Frei2 gives Frei2.
        // Without a dot it stays null and is passed to UserDefinedFactory as is.
        if( dbFeldLang.indexOf( '.' ) > -1 )
        {
            dbFeldKurz = dbFeldLang.substring( dbFeldLang.indexOf( '.' ) + 1 );
        }

        if( userViewField )
        {
            freiauswahlUserField = HDFieldLocator.getUserFieldForDBKey( dbFeldKurz );
        }

        resources = new AttributeCache<Resource>( new ResourceFactory() );
        prioritaet = new AttributeCache<Priority>( new PriorityFactory() );
        kategorien = new AttributeCache<Category>( new CategoryFactory() );
        freiWert = new AttributeCache<UserDefined>( new UserDefinedFactory( dbFeldKurz ) );
        ort = new AttributeCache<Customer>( new CustomerFactory() );
        benutzerGruppe = new AttributeCache<Usergroup>( new UserGroupFactory() );
        klassifizierung = new AttributeCache<Classification>( new ClassificationFactory() );
        status = new AttributeCache<Status>( new StatusFactory() );
        itil = new AttributeCache<Itil>( new ItilFactory() );
        // The last-editor cache is keyed by the key column of Field.LASTEDITOR.
        lastEditors = new AttributeCache<LastEditor>( new LastEditorFactory( Auftrag.Field.LASTEDITOR.getKeyColumn() ) );

        // bind attributes to classes
        cacheMap.put( Resource.class, resources );
        cacheMap.put( Priority.class, prioritaet );
        cacheMap.put( Category.class, kategorien );
        cacheMap.put( UserDefined.class, freiWert );
        cacheMap.put( Customer.class, ort );
        cacheMap.put( Usergroup.class, benutzerGruppe );
        cacheMap.put( Classification.class, klassifizierung );
        cacheMap.put( Status.class, status );
        cacheMap.put( Itil.class, itil );

        cacheMap.put( LastEditor.class, lastEditors );
    }

    /**
     * Get the query for all open order or for one order
     * @param all true if select all, otherwise false
     * @return query for all or one order
     */
    protected String getTicketQuery( boolean all )
    {
        if( all )
        {
            return queryAll;
        }
        return queryOne;
    }

    /**
     * Aufruf beim ersten Laden der offenen Auftraege
     * @param con Connection SQL
     */
    public void checkAllOrders( Connection con )
    {

        // Full rescan of all open tickets. Priorities are loaded before resources because a
        // priority reload can widen the timeline range that the resource data is built on (see
        // reloadAttributs).
        Statement st = null;
        ResultSet rs = null;
        Auftrag auf;
        // While this is false, per-order realizeChanges and last-editor refreshes are held back,
        // and the whole set is realized once at the end.
        nichtImScan = false;
        prioritaet.loadData( con, false );
        kategorien.loadData( con, false );
        // Paths must exist before the rows below are matched to categories by path text.
        patchCategoryDisplayNames();
        kategorien.put( new Category( "" ) );// Nullcategory
        ort.loadData( con, false );
        benutzerGruppe.loadData( con, false );
        klassifizierung.loadData( con, false );
        status.loadData( con, false );
        itil.loadData( con, false );
        loadResourceData( con );

        // Every order touched by this scan gets the same version, read once before the loop.
        int curVersion = currentVersion;

        try
        {
            st = con.createStatement();
            // Each query is aborted after 10 seconds.
            st.setQueryTimeout( 10 );
            rs = st.executeQuery( queryAll );
            Resource ressource;
            Priority attPrioritaet;
            Classification attKlassifizierung;
            Itil attItil;
            Category attKategorie;
            User user;
            int position;
            // Snapshot of the orders cached before the scan. Each id the query returns is set to
            // 0, so the positive ids left afterwards are orders that are no longer open.
            int[] allIDs = buendel.getAllKeys();
            while( rs.next() )
            {
                ressource = resources.get( rs.getInt( "ResID" ) );
                attPrioritaet = prioritaet.get( rs.getInt( "PriID" ) );
                attKlassifizierung = klassifizierung.get( rs.getInt( "KlaID" ) );
                attItil = itil.get( rs.getInt( "ItiID" ) );
                // The category is found by the text in Betreff compared with the cached full
                // paths, not by an id.
                attKategorie = getOrCreateCategoryBasedOnNameFromResultSet( rs );
                int usrID = rs.getInt( "UsrID" );
                // A NULL UsrID means no user, because getInt alone would report 0.
                if( rs.wasNull() )
                {
                    user = null;
                }
                else
                {
                    user = new User( usrID );
                }

                final int id = rs.getInt( "BunID" );

                position = isOnPosition( id, allIDs );
                if( position > -1 )
                {
                    allIDs[position] = 0;
                }
                auf = buendel.get( id );

                LastEditor lastEditor = lastEditors.getFromResult( rs );
                // Any non-zero DeadLine value counts as a missed deadline.
                boolean deadlineFailed = rs.getInt( "DeadLine" ) != 0;
                Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
                if( auf == null )
                {
                    auf =
                        new Auftrag( this, id, rs.getInt( "Status" ), user, ressource, attPrioritaet, attKategorie,
                                     attKlassifizierung, attItil,
                                     userViewField ? null : freiWert.getFromResult( rs ), curVersion,
                                     rs.getString( "DerBetreff" ), lastEditor, rs.getTimestamp( "BearbeitungsDatum" ),
                                     deadline, rs.getString( "EmailEingang" ), deadlineFailed );
                    // Sub-orders are only queried when the bundle reports some.
                    if( rs.getInt( "subAuftraege" ) > 0 )
                    {
                        loadSubAuftraege( con, auf, curVersion );
                    }
                    buendel.put( id, auf );
                    try
                    {
                        // A failing view update is logged and does not stop the scan.
                        getTicketViewController().updateForTicket( auf.getTicketID() );
                    }
                    catch( Throwable ex )
                    {
                        HDLogger.error( ex );
                    }

                    wipeCacheFor( auf );
                }
                else
                {
                    // For an existing order the changes are recorded with realize false and
                    // realized together after the loop.
                    auf.check( rs.getInt( "Status" ), user, ressource, attPrioritaet, attKategorie, attKlassifizierung,
                               attItil, userViewField ? null : freiWert.getFromResult( rs ), curVersion, false,
                               lastEditor, rs.getTimestamp( "BearbeitungsDatum" ), deadline, deadlineFailed );
                    auf.setSubject( rs.getString( "DerBetreff" ) );
                }
                // Read as an object so that NULL (no workflow) is told apart from 0.
                Number num = (Number)rs.getObject( "WFID" );

                if( num != null )
                {
                    // Gets or creates the ticket's reference and sets the workflow bit 2 on it.
                    AuftragsReferenz ref = getReferenzObject( id, 2 );
                    // When WFID equals the ticket id, this ticket is the workflow master and its
                    // workflow is loaded and checked. Otherwise the referenced workflow id is
                    // stored, but only if none is set yet.
                    if( num.intValue() == id )
                    {
                        loadWorkFlow( con, id, auf.getStatus(), auf.getResource().getKey() );

                        WorkFlow wf = workFlows.get( id );
                        if( wf != null )
                        {
                            wf.check( con );
                        }
                    }
                    else if( ref.getRefObj() == null )
                    {
                        ref.setRefObj( num );
                    }
                    auf.addReferenz( ref, curVersion );
                }
            }

            // An id that is still positive was open before but was not returned now. checkOrders
            // is called once with the whole array; it skips the zeroed entries and removes or
            // closes the rest.
            for( int i : allIDs )
            {
                if( i > 0 )
                {
                    checkOrders( con, allIDs, false );
                    break;
                }
            }
            // Only now are the buffered changes of all resources realized.
            nichtImScan = true;
            realizeAllChanges();
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            nichtImScan = true;
            // Each close has its own try, so one failing close does not skip the other.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }

            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * Sets the full path of every category, built from the display names of its parents.
     */
    private void patchCategoryDisplayNames()
    {
        // Builds each full path by walking up the parents. For example, C under B under A becomes
        // "A\B\C". The walk stops at a parent missing from the cache or at a parentId of 0 or
        // less.
        int[] keys = kategorien.getAllKeys();
        for( int k : keys )
        {
            Category c = kategorien.get( k );
            int parentId = c.getParentId();
            String path = c.getDisplayValue();
            Category parent;

            while( parentId > 0 )
            {
                parent = kategorien.get( parentId );
                if( parent == null )
                {
                    break;
                }
                path = parent.getDisplayValue() + "\\" + path;

                parentId = parent.getParentId();
                if( parent.getDisplayValue().contains( "\\" ) )
                {
                    // the parent already holds the assembled path
                    break;
                }
            }

            c.setPath( path );
        }
    }

    /**
     * Returns the cached category with the path from the result set or a new category if there is none in the cache.
     * @param rs ResultSet for the current category
     * @return the cached or newly created Category object
     */
    private Category getOrCreateCategoryBasedOnNameFromResultSet( final ResultSet rs ) throws SQLException
    {
        // The subject column holds the category path text. NULL is treated as empty text.
        String kategorie = rs.getString( "Betreff" );
        if( kategorie == null )
        {
            kategorie = "";
        }
        // Linear scan over all categories for every row. Text without a match yields a new
        // Category that is not put into the cache.
        int[] katKeys = kategorien.getAllKeys();
        for( int katKey : katKeys )
        {
            Category category = kategorien.get( katKey );
            if( kategorie.equals( category.getPath() ) )
            {
                return category;
            }
        }

        return new Category( kategorie );
    }

    /**
     * Data for an attribute is been changed i.e. a resource is changed. This methode will force the reread of the data
     * @param typ the changed type of attribute
     */
    protected void reloadAttributs( Auftrag.Field typ )
    {
        // Opens its own connection and closes it in finally. Fields not handled below, such as
        // FREI or LASTEDITOR, reload nothing.
        Connection con = null;
        try
        {
            con = ServerUtilities.getJJServer().getConnection( "HDS" );
            if( typ == Auftrag.Field.ITIL )
            {
                itil.loadData( con, false );
            }
            else if( typ == Auftrag.Field.ORT )
            {
                ort.loadData( con, false );
            }
            else if( typ == Auftrag.Field.RESOURCE )
            {
                // After a resource reload, the escalation data of running executions is checked
                // again and listeners are told that base data changed.
                loadResourceData( con );
                TimelineDataHandler tdh = TimelineDataHandler.getInstance();
                tdh.checkEscalationDataForExecutions( con, this );
                tdh.notifyBaseDataChanges();
            }
            else if( typ == Auftrag.Field.BENUTZERGRUPPE )
            {
                benutzerGruppe.loadData( con, false );
            }
            else if( typ == Auftrag.Field.KATEGORIE )
            {
                kategorien.loadData( con, false );
                patchCategoryDisplayNames();
                kategorien.put( new Category( "" ) );// Nullcategory
            }
            else if( typ == Auftrag.Field.PRIORITAET )
            {
                // If reloading priorities widens the maximum timeline range, the resources must be
                // rebuilt as well.
                double bevorMax = TimelineDataHandler.getMaximumTimelineRange();
                prioritaet.loadData( con, false );
                double currentMax = TimelineDataHandler.getMaximumTimelineRange();
                if( currentMax > bevorMax )
                {
                    // bei einer Neuausrichtung der Kalender muessen auch die
                    // Ressourcen neu erstellt werden
                    loadResourceData( con );
                }
                TimelineDataHandler.getInstance().notifyBaseDataChanges();
            }
            else if( typ == Auftrag.Field.STATUS )
            {
                status.loadData( con, false );
            }
            else if( typ == Auftrag.Field.KLASSIFIZIERUNG )
            {
                klassifizierung.loadData( con, false );
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                con.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * Check one order for changes and realize the changes
     * @param con  Connection SQL
     * @param id order id
     */
    private void checkOrder( Connection con, int id )
    {
        checkOrders( con, new int[]{id}, true );
    }

    /**
     * Generell check for one or more orders
     * @param con connection for SQL
     * @param ids orderid's
     * @param realize realize the changes if true, otherwise only store changes for next realize
     */
    public void checkOrders( Connection con, int[] ids, boolean realize )
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        // With a null con, a connection is opened here and closed in finally. A connection passed
        // in is left open.
        boolean ownCon = con == null;
        int curVersion = currentVersion;
        try
        {
            if( ownCon )
            {
                con = ServerUtilities.getJJServer().getConnection( "HDS" );
            }

            // One prepared statement serves all ids.
            pst = con.prepareStatement( queryOne );
            pst.setQueryTimeout( 10 );
            for( int id : ids )
            {
                // Ids of 0 or less are skipped; checkAllOrders relies on this for its zeroed
                // slots.
                if( id > 0 )
                {
                    pst.setInt( 1, id );
                    rs = pst.executeQuery();
                    if( rs.next() )
                    {
                        boolean deadlineFailed;
                        Timestamp deadline;
                        LastEditor lastEditor;
                        int status = rs.getInt( "Status" );
                        Auftrag auf = buendel.get( id );
                        // Open means a status from 100 to 299.
                        if( status > 99 && status < 300 )
                        {// open task
                            Resource ressource = resources.getFromResult( rs );
                            Priority attPrioritaet = prioritaet.getFromResult( rs );
                            Classification attKlassifizierung = klassifizierung.getFromResult( rs );
                            Itil attItil = itil.getFromResult( rs );
                            String katString = rs.getString( "Betreff" );
                            if( katString == null )
                            {
                                katString = "";
                            }
                            // Here a fresh Category is built from the text, without the cache
                            // lookup used in the full scan.
                            Category attKategorie = new Category( katString );
                            Number usrID = (Number)rs.getObject( "UsrID" );
                            User user;
                            if( usrID == null )
                            {
                                user = null;
                            }
                            else
                            {
                                user = new User( usrID.intValue() );
                            }
                            lastEditor = lastEditors.getFromResult( rs );
                            deadlineFailed = rs.getInt( "DeadLine" ) != 0;
                            deadline = rs.getTimestamp( "DeadlineZeit" );
                            if( auf == null )
                            {
                                auf =
                                    new Auftrag( this, id, rs.getInt( "Status" ), user, ressource, attPrioritaet,
                                                 attKategorie, attKlassifizierung, attItil,
                                                 userViewField ? null : freiWert.getFromResult( rs ), curVersion,
                                                 rs.getString( "DerBetreff" ), lastEditor,
                                                 rs.getTimestamp( "BearbeitungsDatum" ), deadline,
                                                 rs.getString( "EmailEingang" ), deadlineFailed );
                                if( rs.getInt( "subAuftraege" ) > 0 )
                                {
                                    loadSubAuftraege( con, auf, curVersion );
                                }
                                buendel.put( id, auf );
                                wipeCacheFor( auf );
                            }
                            else
                            {
                                // Changes are realized at once only when that is requested and no
                                // full scan is running.
                                auf.check( rs.getInt( "Status" ), user, ressource, attPrioritaet, attKategorie,
                                           attKlassifizierung, attItil,
                                           userViewField ? null : freiWert.getFromResult( rs ), curVersion, realize &&
                                               nichtImScan, lastEditor, rs.getTimestamp( "BearbeitungsDatum" ),
                                           deadline, deadlineFailed );
                                auf.setSubject( rs.getString( "DerBetreff" ) );
                            }
                            try
                            {
                                getTicketViewController().updateForTicket( auf.getTicketID() );
                            }
                            catch( Throwable ex )
                            {
                                HDLogger.error( ex );
                            }
                            Number num = (Number)rs.getObject( "WFID" );
                            if( num != null )
                            {
                                AuftragsReferenz ref = getReferenzObject( id, 2 );
                                // The workflow is loaded only when this ticket is its master and
                                // it is not loaded yet. reloadWorkFlow removes the entry first to
                                // force a load here.
                                if( num.intValue() == id && workFlows.get( num.intValue() ) == null )
                                {
                                    loadWorkFlow( con, id, rs.getInt( "Status" ), ressource.getKey() );
                                }
                                else if( ref.getRefObj() == null )
                                {
                                    ref.setRefObj( num );
                                }
                                auf.addReferenz( ref, curVersion );
                            }
                            if( realize && nichtImScan )
                            {
                                ressource.realizeChanges( this );
                            }
                        }
                        else if( auf != null )
                        {//wurde geschlossen
                            // No longer open: the order is dropped from the map, and the closed
                            // status is still set on the object so its resource sees the change.
                            buendel.remove( id );
                            auf.setStatus( status, true, curVersion );
                            if( realize && nichtImScan )
                            {
                                auf.getResource().realizeChanges( this );
                            }
                        }
                    }
                    else
                    {
                        // queryOne returned no row, either because the ticket is gone or because
                        // one of its inner-joined attributes has no matching row. The order is
                        // dropped.
                        remove( id );
                    }
                }
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }

            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
            }

            if( ownCon )
            {
                try
                {
                    con.close();
                }
                catch( Throwable e )
                {
                }
            }
        }
    }

    /**
     * Removes the order from the open orders and marks its resource for a new version.
     * @param id orderid
     */
    public void remove( int id )
    {
        // Ids not in the open map are ignored.
        Auftrag auf = buendel.get( id );
        if( auf != null )
        {
            buendel.remove( id );
            // versionscheck ob bereits der String erstellt wurde
            auf.getResource().setBufferVersion( currentVersion + 1 );
        }
    }

    /**
     * Marks an open order as changed with the current version
     * @param id orderid
     * @return the next version or 0 if the order is not open
     */
    public int changeBundelVersion( int id )
    {
        // Returns the next version, e.g. 41 when the current version is 40.
        Auftrag auf = buendel.get( id );
        if( auf != null )
        {
            auf.setVersion( currentVersion, true );
            return currentVersion + 1;
        }
        return 0;
    }

    /**
     * Realizes the pending changes of all resources
     */
    public void realizeAllChanges()
    {
        // Iterates a snapshot of the keys; keys whose resource is gone are skipped.
        int[] keys = resources.getAllKeys();
        Resource res;
        for( int i : keys )
        {
            res = resources.get( i );
            if( res != null )
            {
                res.realizeChanges( this );
            }
        }
    }

    /**
     * Create a link for tickets
     * @param con connection for SQL
     * @param master the ticketid for master ticket
     * @param slaves new slave tickets
     * @return array of slave tickets
     * @throws SQLException if there are AN exception within SQL execution
     */
    public int[] buendeln( Connection con, int master, String slaves )
        throws SQLException
    {

        // slaves is a comma list such as "12,15". Linking is refused with null when the master is
        // among the slaves.
        int[] slaveIds = convertToIntArray( slaves );
        if( slaveIds == null || isOnPosition( master, slaveIds ) > -1 || slaveIds.length == 0 )
        {
            HDLogger.debug( "Invalid Referenz" );
            return null;
        }

        Auftrag auf;
        Auftrag aufM = buendel.get( master );
        for( int i : slaveIds )
        {
            // Each slave leaves the open map; ids that are not open are skipped.
            auf = buendel.remove( i );
            HDLogger.debug( i + " zu " + master + " buendeln" );
            if( auf != null )
            {
                int curVers = currentVersion + 1;
                auf.getResource().setBufferVersion( curVers );
                if( aufM != null )
                {
                    // A reference the slave carried moves to the master first. Then the slave
                    // itself is added to the master as a type 1 reference.
                    if( auf.getFirstReferenz() != null )
                    {
                        aufM.addReferenz( auf.getFirstReferenz(), currentVersion );
                        auf.removeReferenz();
                    }
                    aufM.addReferenz( getReferenzObject( i, 1 ), currentVersion );
                }
                // Each slave's own resource is realized separately.
                auf.getResource().realizeChanges( this );
            }
        }
        // If the master is not open, only the slaves are removed.
        if( aufM != null )
        {
            aufM.setVersion( currentVersion, true );
            aufM.getResource().realizeChanges( this );
        }
        // The master's processing time is recalculated even when the master is not in the open
        // map.
        ServerUtilities.calculateProcessingTime( con, master );
        return slaveIds;
    }

    /**
     * state change of masterticket will be forwarded to the open ITIL slave tickets
     * @param con connection to SQL with active transaction
     * @param id ticketid which 'll been change
     * @param status the new status
     */
    protected void closeItilSlaves( Connection con, int id, int status )
    {
        Statement st = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            // Finds the open ITIL slaves (status 100 to 299) of the given master that are master
            // rows of their own bundle. The master id is concatenated in as an int.
            st = con.createStatement();
            st.setQueryTimeout( 10 );
            rs = st
                .executeQuery( "SELECT tblBuendel.BunID FROM tblAuftraege, tblBuendel, tblItilLinks WHERE tblItilLinks.MasterAufID = " +
                                   id +
                                   " AND tblBuendel.BunID = tblItilLinks.SlaveAufID AND tblBuendel.Status > 99 AND tblBuendel.Status < 300 AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.Master = 1" );
            int slaveId;
            while( rs.next() )
            {
                // The update statement is prepared only once a slave is found. Status is bound
                // once because it is the same for every slave.
                if( pst == null )
                {
                    // The current-time function in the update differs by HD_db_Typ.
                    if( ServerUtilities.HD_db_Typ == 3 )
                    {
                        pst =
                            con.prepareStatement( "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = SYSDATE WHERE tblBuendel.BunID = ?" );
                    }
                    else if( ServerUtilities.HD_db_Typ == 4 )
                    {
                        pst =
                            con.prepareStatement( "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE tblBuendel.BunID = ?" );
                    }
                    else
                    {
                        pst =
                            con.prepareStatement( "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = GETDATE() WHERE tblBuendel.BunID = ?" );
                    }
                    pst.setQueryTimeout( 10 );
                    pst.setInt( 1, status );
                }
                // For each slave, a history entry naming the master is written, then its row is
                // updated.
                slaveId = rs.getInt( "BunID" );
                //TODO Umstellen auf das interne Status Objekt
                ServerUtilities.addRealisierung( con, null, slaveId, slaveId, 2,
                                                 ServerUtilities.time(), ServerUtilities.NULL_AS_USER_ID, "HelpDesk",
                                                 null, null, null, null, 0, null, 0, "ITIL Slave #" + id );
                pst.setInt( 2, slaveId );
                pst.execute();
                // The in-memory state then follows with flag 0 and mail type 4 and no producer.
                // Because this can close the slave, the slave's own ITIL slaves go through the
                // same path.
                setBundelStatus( con, slaveId, status, 0, 4, -1, null );
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
            if( pst != null )
            {
                try
                {
                    pst.close();
                }
                catch( Throwable e )
                {
                }
            }
        }
    }

    /**
     * Status change of order with sending Notification e-mails
     * @param con connection for SQL Database
     * @param id orderid which will be changed
     * @param status the new status
     * @param flag kind of change; 2 or a value below -1 forces a reload of the order
     * @param mailTyp Typ of mail Notification to send<br>
     * @param producerID UserID for producer
     * @param producerEM producerEmail
     * @return the current databaseversion
     */
    public int setBundelStatus( Connection con, final int id, final int status, int flag, final int mailTyp,
                                final int producerID, final String producerEM )
    {
        boolean sendGeneral = true;
        User aUsr = null;
        // load is true for flag 2 or any flag below -1. It forces a fresh read instead of an
        // update of the cached order.
        boolean load = flag == 2 || flag < -1;
        Auftrag auf = buendel.get( id );
        if( auf != null )
        {
            // For mail type 4, a first workflow reference whose master is another ticket
            // suppresses the general mail. The reference walk further down recomputes this
            // decision.
            if( mailTyp == 4 && auf.getFirstReferenz() != null &&
                WorkFlow.getWfAufID( auf.getFirstReferenz() ) != id )
            {
                sendGeneral = false;
            }
            // The user is remembered before any change, so that both the old and the new user get
            // a version bump if the ticket moves.
            aUsr = auf.getUser();
            if( aUsr != null )
            {
                UserVersionManager.getInstance().incOrderVersion( aUsr.getUserUUID() );
            }

            // A producer id of 0 or more becomes the responsible user. The last editor is
            // refreshed from the database only when no reload follows and no scan is running.
            if( producerID > -1 )
            {
                auf.setResponsible( new User( HDUsersAndGroups.getUserAccount( producerID ) ) );
                if( !load && nichtImScan )
                {
                    updateLastEditor( auf );
                }
            }
        }
        if( HDLogger.isDebug() )
        {
            HDLogger.debug( auf + " ID: " + id + " Status: " + status + " Flag: " + flag + " Load: " + load );
        }
        // For a ticket not in memory, flag 0 with status 0 reads it through conti instead.
        if( flag == 0 && auf == null && status == 0 )
        {
            ServerUtilities.conti.readAuftrag( id, false );
        }
        else
        {
            // Only flags outside -2 to 2 count as extended events.
            if( ( flag < -2 || flag > 2 ) && auf != null && EXTENDED_STATE_EVENTS.get() )
            {
                auf.noticeChanges( true );
            }

            if( !load && auf != null )
            {// update State
                if( status >= 100 && status <= 299 )
                {
                    auf.setStatus( status, true, currentVersion );

                    // Escalation is rechecked only for states that are not escalation-checked, or
                    // for states that are escalatable.
                    if( !MetaController.isEscalationCheckedState( status ) || MetaController.isEscalatableStatus( status ) )
                    {
                        // Nur Reescalation fuer Tickets, die wirklich neu bearbeitet wurden oder die nicht gesperrt
                        // waren
                        TimelineDataHandler.getInstance().checkForEscalation( con, auf, status );
                    }
                }
                else
                {// geschlossen
                    // On closing, the order is removed from the map. Its ITIL slaves are closed
                    // only when setStatus reports a change.
                    buendel.remove( id );
                    if( auf.setStatus( status, true, currentVersion ) )
                    {
                        closeItilSlaves( con, id, status );
                    }
                }

                // Deferred while a full scan is running.
                if( nichtImScan )
                {
                    auf.getResource().realizeChanges( this );
                }
            }
            else
            {
                // Reload path: for a forced load or an open status, the order is read again. It is
                // then fetched anew, because checkOrder may add or drop it.
                if( load || ( status > 99 && status < 300 ) )
                {
                    //Update Re-Bearbeiten
                    checkOrder( con, id );
                    auf = buendel.get( id );
                    if( auf != null && ( !MetaController.isEscalationCheckedState( status ) || MetaController.isEscalatableStatus( status ) ) )
                    {
                        // Nur Eskalation, wenn das Ticket nicht schon geschlossen wurde
                        TimelineDataHandler.getInstance().checkForEscalation( con, auf, status );
                    }
                }
            }
        }
        // Compared by identity, so a new User object after a reload also counts as a change.
        if( auf != null && auf.getUser() != null && auf.getUser() != aUsr )
        {
            UserVersionManager.getInstance().incOrderVersion( auf.getUser().getUserUUID() );
        }

        try
        {
            getTicketViewController().updateForTicket( id );
        }
        catch( Throwable e )
        {
            HDLogger.error( e );
        }

        if( mailTyp > 0 )
        {
            // For each reference with bit 1, a mail is sent for that ticket, unless it is also a
            // workflow step whose master is another ticket. A workflow reference pointing to a
            // different master suppresses the mail for this ticket.
            if( mailTyp == 4 && auf != null && auf.getFirstReferenz() != null )
            {
                AuftragsReferenz ref = auf.getFirstReferenz();
                sendGeneral = true;
                while( ref != null )
                {
                    if( ( ref.getType() & 1 ) > 0 )
                    {
                        if( ( ref.getType() & 2 ) != 0 &&
                            WorkFlow.getWfAufID( ref ) != ref.getReferencedTicketId() )
                        {
                            HDLogger.debug( "suppress Mail: " + ref.getRefObj() );
                        }
                        else
                        {
                            Mail.send( mailTyp, ref.getReferencedTicketId(), producerEM );
                        }
                    }
                    else if( ( ref.getType() & 2 ) > 0 &&
                        WorkFlow.getWfAufID( ref ) != id )
                    {
                        sendGeneral = false;
                    }
                    ref = ref.getNextRef();
                }
                if( sendGeneral )
                {
                    Mail.send( mailTyp, id, producerEM );
                }
            }
            else if( sendGeneral )
            {
                Mail.send( mailTyp, id, producerEM );
            }
            // These mail types also notify the resource members: 2, 9, 15 and 14 as new, 3 and 10
            // as not new.
            if( mailTyp == 2 || mailTyp == 9 || mailTyp == 15 || mailTyp == 14 )
            {
                benachrichtigeRessource( auf, true, producerID );
            }
            else if( mailTyp == 3 || mailTyp == 10 )
            {
                benachrichtigeRessource( auf, false, producerID );
            }
            // Reindexing is requested only when a mail type was given and the status is 100 or
            // more.
            if( ServerUtilities.indexer != null && status >= 100 )
            {
                HDLogger.debug( "Indizierung erforderlich: " + id );
                ServerUtilities.indexer.notifyChanges();
            }
        }
        // Listeners are always told, even when no mail is sent.
        ServerPluginManager.getInstance().get( TicketDataChangeListener.class )
            .forEach( l -> l.ticketsChanged( Arrays.asList( id ) ) );

        // Returns the version as it stands; no new version is made.
        return currentVersion;
    }

    /**
     * Opens its own connection and rereads the row only for last editor, change date and deadline.
     * All other attributes and the version are passed back unchanged, and nothing is realized.
     */
    private void updateLastEditor( Auftrag auf )
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection con = null;

        try
        {
            con = ServerUtilities.getJJServer().getConnection( "HDS" );
            pst = con.prepareStatement( queryOne );
            pst.setQueryTimeout( 10 );
            pst.setInt( 1, auf.getOrderID() );
            rs = pst.executeQuery();
            if( rs.next() )
            {
                LastEditor lastEditor = lastEditors.getFromResult( rs );
                Timestamp lastChange = rs.getTimestamp( "BearbeitungsDatum" );
                Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
                boolean deadlineFailed = rs.getInt( "DeadLine" ) != 0;

                auf.check( auf.getStatus(), auf.getUser(), auf.getResource(), (Priority)auf.getPriority(),
                           (Category)auf.getCategory(), (Classification)auf.getAttribut( Auftrag.Field.KLASSIFIZIERUNG ),
                           (Itil)auf.getAttribut( Auftrag.Field.ITIL ), (UserDefined)auf.getAttribut( Auftrag.Field.FREI ),
                           auf.getVersion(), false, lastEditor, lastChange, deadline, deadlineFailed );

            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }

            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
            }

            try
            {
                con.close();
            }
            catch( Throwable e )
            {
            }
        }

    }

    /**
     * Remove the Referenceobjekt on a ticket defined as master in an subscription
     *
     * @param prevSlave reference object as string
     */
    public void removeSubReferenz( String prevSlave )
    {
        // prevSlave must be a plain integer, or a NumberFormatException is thrown.
        removeReferenz( Integer.parseInt( prevSlave ), 1 );
    }

    /**
     * Remove an existing Referenceobjekt
     *
     * @param revID Orderid with existing reference object
     * @param typ   type of reference object
     */
    protected static void removeReferenz( int revID, int typ )
    {
        AuftragsReferenz ref = references.get( revID );
        if( ref != null )
        {
            // Only an exact type match removes the object. Otherwise just the given bits are
            // cleared; for example, type 3 with typ 1 leaves type 2.
            if( ref.getType() == typ )
            {
                if( ref.getAuf() != null )
                {
                    ref.getAuf().removeReferenz( ref, currentVersion );
                }
                references.remove( revID );
            }
            else
            {
                ref.setType( ref.getType() & ~typ );
            }
        }
    }

    /**
     * Get existing reference object for an order
     * @param aufNr orderid
     * @param typ reference type
     * @return ref object
     */
    protected static AuftragsReferenz getReferenzObject( int aufNr, int typ )
    {
        // There is one reference object per order id, shared by all controllers. Type bits are
        // combined with OR, so an existing type 1 asked for type 2 becomes type 3. Bit 1 marks a
        // bundled or sub order, and bit 2 marks a workflow link.
        AuftragsReferenz ref = references.get( aufNr );
        if( ref == null )
        {
            ref = new AuftragsReferenz( aufNr, typ );
            references.put( aufNr, ref );
        }
        else
        {
            ref.setType( ref.getType() | typ );
        }
        return ref;
    }

    /**
     * Load slave tickets for an masterticket
     * @param con database connection
     * @param auf master ticket
     * @param curVers current version
     */
    private void loadSubAuftraege( Connection con, Auftrag auf, int curVers )
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            int idx = auf.getOrderID();
            int subAuf;
            int wfID;
            st = con.createStatement();
            st.setQueryTimeout( 10 );
            // Rows with Master = 0 in the same bundle are the sub-orders. Each becomes a type 1
            // reference of the master.
            rs =
                st.executeQuery( "SELECT AufID, WFID FROM tblAuftraege Where tblAuftraege.Master = 0 AND tblAuftraege.BunId = " +
                    idx );
            while( rs.next() )
            {
                subAuf = rs.getInt( "AufID" );
                wfID = rs.getInt( "WFID" );
                auf.addReferenz( getReferenzObject( subAuf, 1 ), curVers );
                // A WFID equal to the sub-order id makes that sub-order a workflow master, which
                // is loaded once. Otherwise the workflow id is stored, unless one is already set.
                if( wfID > 0 )
                {
                    AuftragsReferenz ref = getReferenzObject( subAuf, 2 );
                    if( subAuf == wfID && workFlows.get( wfID ) == null )
                    {
                        loadWorkFlow( con, wfID, auf.getStatus(), auf.getResource().getKey() );
                    }
                    else if( ref.getRefObj() == null )
                    {
                        ref.setRefObj( new Integer( wfID ) );
                    }
                }
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * reload workflow for one ticket
     * @param con database connection
     * @param wfId ticketid for master ticket fo workflow
     */
    public void reloadWorkFlow( Connection con, int wfId )
    {
        // Removing the entry first makes the "not loaded yet" check in checkOrder true.
        workFlows.remove( wfId );
        checkOrder( con, wfId );
    }

    /**
     * Read new or existing workflow
     * @param con connection fo SQL database
     * @param id masterticketid for workflow
     * @param statusHaupt status of the master ticket
     * @param res resource of the master ticket
     */
    private synchronized void loadWorkFlow( Connection con, int id, int statusHaupt, int res )
    {
        // Synchronized on this controller, so workflow loads through it do not interleave.
        Statement st = null;
        ResultSet rs = null;
        WorkFlow wf = null;
        try
        {
            wf = workFlows.get( id );
            // A new workflow is built from the rows; an existing one only has its step data
            // refreshed.
            boolean newWF = wf == null;
            st = con.createStatement();
            st.setQueryTimeout( 10 );
            // Rows come ordered by TeilAuftrag, which is the order in which addRow receives them.
            rs =
                st.executeQuery( "SELECT tblWFaktiv.*, tblAuftraege_1.ResID, tblAuftraege_1.PriID, tblAuftraege.BunID, tblBuendel.Status FROM tblWFaktiv, tblAuftraege, tblAuftraege tblAuftraege_1, tblBuendel Where tblWFaktiv.HauptAuftrag = " +
                                     id +
                                     " AND tblWFaktiv.TeilAuftrag = tblAuftraege.AufId AND tblAuftraege.BunId = tblBuendel.BunID AND tblAuftraege.BunId = tblAuftraege_1.AufId  ORDER BY tblWFaktiv.TeilAuftrag" );
            int auf1;
            int auf2, resID, aufID;
            long when;
            Timestamp ts;
            boolean wert = rs.next();
            if( wert )
            {
                if( newWF )
                {
                    String name = rs.getString( "WFName" );
                    wf = new WorkFlow( id, name, statusHaupt, res, currentVersion );
                }
                while( wert )
                {
                    resID = rs.getInt( "ResID" );
                    aufID = rs.getInt( "TeilAuftrag" );
                    ts = rs.getTimestamp( "Spaetestens" );
                    // A NULL deadline becomes -1.
                    when = ts != null ? ts.getTime() : -1;
                    if( newWF )
                    {
                        // A NULL Ende1 or Ende2 becomes -1.
                        Number ende1 = (Number)rs.getObject( "Ende1" );
                        auf1 = ende1 != null ? ende1.intValue() : -1;
                        Number ende2 = (Number)rs.getObject( "Ende2" );
                        auf2 = ende2 != null ? ende2.intValue() : -1;
                        wf.addRow( aufID, auf1, auf2, when, resID, rs.getInt( "PriID" ), rs.getInt( "Status" ) );
                    }
                    else
                    {
                        wf.setData( aufID, resID, rs.getInt( "Status" ), when, currentVersion );
                    }
                    wert = rs.next();
                }
            }
            else if( !newWF )
            {
                // An existing workflow without rows keeps its object but gets 0 steps.
                wf.setStepCount( 0 );
            }
            else
            {
                // With no rows and no cached workflow, a placeholder with status 300 and resource
                // -1 is stored. This way the "not loaded yet" checks do not load the same master
                // again.
                wf = new WorkFlow( id, "", 300, -1, currentVersion );
            }
            workFlows.put( id, wf );
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * Check if Client have current user information
     * @return current user information version
     */
    public int getUserChangeVersion()
    {
        return UserVersionManager.getInstance().getCurrentUserVersion();
    }

    /**
     * Check if avaiblablelist key is on one of the posisition
     * @param key searching pattern
     * @param values check array
     * @return position of the key, -1 if not found
     */
    public static int isOnPosition( int key, int[] values )
    {
        // Returns the first matching index; values must not be null.
        for( int i = 0; i < values.length; i++ )
        {
            if( values[i] == key )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get usergroupversion from client and check again new Version
     * @param groupIds list of usergroup ids commaseperated
     * @return usergroup version commaseperated
     */
    public String getUserGroupChangesVersion( String groupIds )
    {
        int[] groups = convertToIntArray( groupIds );
        return UserVersionManager.getInstance().getUserGroupChangesVersion( groups );

    }

    /**
     * Get the current version of the assign orders
     * @param id user id
     * @return current order Version for the user or -1 if there is no such user
     */
    public String getUserOrderVersion( Integer id )
    {
        // id must not be null.
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( id.intValue() );
        if( userAccount == null )
        {
            return "-1";
        }

        return String.valueOf( UserVersionManager.getInstance().getVersions( userAccount.getID() ).getOrderVersion() );
    }

    /**
     * Check the client userversion and return user changes
     * @param con database connection
     * @param users current userdata version
     * @param session session for the controller
     * @return changed userdata for orders and errorcode
     */
    public String realizeUserDataChange( Connection con, int[] users, UserSession session )
    {
        // The session's checked version is recorded after the changed users are collected.
        UserVersionManager versionManager = UserVersionManager.getInstance();
        String retVal = versionManager.getChangedUsers( session );
        if( session != null )
        {
            session.setCheckedVersion( versionManager.getCurrentUserVersion() );
        }
        return retVal;
    }

    /**
     * Method is called, when a user of a ticket has been changed. <br>
     * Since the open table will be actualized by checking, only the version must be set
     *
     * @param userAccountID the id of the changed user
     */
    public void notifyUserChangeToOrders( GUID userAccountID )
    {
        // Only orders of the changed user get the current version. A realize pass runs only if at
        // least one order matched.
        int[] aufs = buendel.getAllKeys();
        int changedOrders = 0;
        for( int aufID : aufs )
        {
            Auftrag auf = buendel.get( aufID );
            User aufUser = auf.getUser();
            if( aufUser != null && aufUser.getUserUUID().equals( userAccountID ) )
            {
                changedOrders++;
                auf.setVersion( currentVersion, true );
            }
        }

        if( changedOrders > 0 )
        {
            realizeAllChanges();
        }
    }

    /**
     * Convert a string witch comma seperation into a integer array
     * @param commaSeparatedInts string of commasperated integer
     * @return integer array of commasperated string
     */
    public static int[] convertToIntArray( String commaSeparatedInts )
    {
        // Counts the commas to size the array: "4, 7,9" gives three slots and [4, 7, 9]. Null or
        // empty input returns null, not an empty array.
        if( commaSeparatedInts != null && commaSeparatedInts.length() > 0 )
        {
            int kommaCounter = 1;
            for( int i = 0; i < commaSeparatedInts.length(); i++ )
            {
                if( commaSeparatedInts.charAt( i ) == ',' )
                {
                    kommaCounter++;
                }
            }

            int[] resultArray = new int[kommaCounter];

            if( kommaCounter == 1 )
            {
                // A single value is parsed without trimming, while pieces between commas are
                // trimmed.
                resultArray[0] = Integer.parseInt( commaSeparatedInts );
            }
            else
            {
                int start = 0;
                int writepos = 0;
                for( int i = 0; i < commaSeparatedInts.length(); i++ )
                {
                    if( commaSeparatedInts.charAt( i ) == ',' )
                    {
                        resultArray[writepos++] = Integer.parseInt( commaSeparatedInts.substring( start, i ).trim() );
                        start = i + 1;
                    }
                }

                // This is the piece after the last comma. A trailing comma leaves it empty, and
                // parsing then throws.
                resultArray[writepos] = Integer.parseInt( commaSeparatedInts.substring( start ).trim() );

            }

            return resultArray;
        }
        return null;
    }

    /**
     * fetch the tree data as ResultSet
     * @param resStr filter for the resource
     * @param primaerTyp Type to catgorize the list for first level of the tree
     * @param sekundaerTyp Type to catgorize the list for the second level of the tree
     * @return tree data as ResultSet
     */
    public ResultSet getTreeStructure( String resStr, Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp )
    {
        // A null or empty resStr gives a null filter, which means all resources.
        return new Fetcher( buendel, workFlows, convertToIntArray( resStr ), primaerTyp, sekundaerTyp ).getResultSet();
    }

    /**
     * fetch the data for the Treemodel in client
     * @param resources list of the filter of visible resources
     * @param primaerTyp Type to catgorize the list for first level of the tree
     * @param sekundaerTyp Type to catgorize the list for the second level of the tree
     * @return Data for the Treemodel
     */
    public Fetcher getTreeStructure( int[] resources, Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp )
    {
        // This variant passes no workflows to the Fetcher.
        return new Fetcher( buendel, null, resources, primaerTyp, sekundaerTyp );
    }

    /**
     * Get currently available values for an databasetype
     *
     * @param type the attributes for which the data is required
     * @return Data for the Treemodel
     */
    public Fetcher getAvailableAttributes( Auftrag.Field type )
    {
        return new Fetcher( type, getCache( type ) );
    }

    /**
     * @param primTyp filter for the first category
     * @param primValue key for primTyp
     * @param sekunTyp filter for the second category
     * @param sekunValue key for sekunTyp
     * @param resources filter for the resources
     * @return Orderlist which is filterd for the primaryfield and secondary fieldvalue
     */
    public ArrayList<Auftrag> getOrdersForType( Auftrag.Field primTyp, String primValue, Auftrag.Field sekunTyp, String sekunValue,
                                                int[] resources )
    {
        // For numeric fields, primValue and sekunValue are keys; for other fields, they are
        // compare strings. A numeric primValue of -1 matches any key.
        ArrayList<Auftrag> orders = new ArrayList<Auftrag>();
        int[] aufs = buendel.getAllKeys();
        AuftragsAttribut primA, secA;
        int primID;
        for( int auf2 : aufs )
        {
            Auftrag auf = buendel.get( auf2 );
            if( auf != null && orderAvailable( resources, auf ) )
            {
                primA = primTyp == null ? null : auf.getAttribut( primTyp );
                secA = sekunTyp == null ? null : auf.getAttribut( sekunTyp );

                // Orders without a primary attribute, including every order when primTyp is null,
                // are always included, and their secondary value is not checked.
                if( primA == null )
                {
                    orders.add( auf );
                }
                else if( primA.getField().isNumeric() )
                {
                    primID = Integer.parseInt( primValue );
                    if( ( primID == -1 || primA.getKey() == primID ) &&
                        matchesSecondary( sekunTyp, sekunValue, secA ) )
                    {
                        orders.add( auf );
                    }
                }
                else if( primA.getCompareString().equals( primValue ) &&
                    matchesSecondary( sekunTyp, sekunValue, secA ) )
                {
                    orders.add( auf );
                }

            }
        }
        int sekunID;
        Resource res;
        // Without a secondary type, a resource filter also adds the orders of child resources by
        // recursion, which goes down the whole subtree. A resource that is its own parent is
        // skipped so the recursion ends.
        if( primTyp == Auftrag.Field.RESOURCE )
        {
            primID = Integer.parseInt( primValue );
            if( primID != -1 && sekunTyp == null )
            {
                for( int resID : this.resources.getAllKeys() )
                {
                    res = this.resources.get( resID );
                    if( res.getParentID() == primID && primID != res.getKey() )
                    {
                        orders.addAll( getOrdersForType( primTyp, "" + res.getKey(), sekunTyp, sekunValue, resources ) );
                    }
                }
            }
        }
        // Likewise, the orders of child resources of the secondary resource are added.
        if( sekunTyp == Auftrag.Field.RESOURCE )
        {
            sekunID = Integer.parseInt( sekunValue );
            if( sekunID != -1 )
            {
                for( int resID : this.resources.getAllKeys() )
                {
                    res = this.resources.get( resID );
                    if( res.getParentID() == sekunID && sekunID != res.getKey() )
                    {
                        orders.addAll( getOrdersForType( primTyp, primValue, sekunTyp, "" + res.getKey(), resources ) );
                    }
                }
            }
        }

        return orders;
    }

    private boolean matchesSecondary( Auftrag.Field sekunTyp, String sekunValue, AuftragsAttribut secA )
    {
        // When there is no secondary type or the order has no secondary attribute, it counts as a
        // match.
        if( sekunTyp != null && secA != null )
        {
            if( secA.getField().isNumeric() )
            {
                int sekunID = Integer.parseInt( sekunValue );
                if( secA.getKey() == sekunID )
                {
                    return true;
                }
            }
            else if( secA.getCompareString().equals( sekunValue ) )
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Read the version for the current resource chain
     * @param resStr String with add filter for current visibles resources
     * @return maximum version of the resources or the current version if there is no filter
     */
    public String getVersion( String resStr )
    {
        // Without a filter, this is the global version. Otherwise it is the highest version among
        // the listed resources, or 0 if none of them is known.
        int[] resIDs = convertToIntArray( resStr );
        return String.valueOf( resIDs == null ? currentVersion : getMaxVersion( resIDs ) );
    }

    /**
     * Get the current version to read the attributes
     * @param resIDs visible resource for one user gui access
     * @return maximum databaseversion for current user
     */
    public int getVersion( int[] resIDs )
    {
        return resIDs == null ? currentVersion : getMaxVersion( resIDs );
    }

    /**
     * Get maximum version for one user
     * @param resIDs visible resource for one user gui access
     * @return maximum databaseversion for current user
     */
    private int getMaxVersion( int[] resIDs )
    {
        int vers = 0;
        Resource res;
        for( int resID : resIDs )
        {
            res = resources.get( resID );
            if( res != null && res.getVersion() > vers )
            {
                vers = res.getVersion();
            }
        }
        return vers;
    }

    /**
     * Ticket is marked in one gui
     * @param id ticket id
     * @param inProgress true if the ticket is in progress
     */
    public void markTicketInProgress( int id, boolean inProgress )
    {
        Auftrag auf = getAuftrag( id );
        if( auf != null )
        {
            auf.setInProgress( inProgress );
        }
    }

    /**
     * get the Auftrag for the id
     * @param idx id for auftrag
     * @return Auftragsobject
     */
    public Auftrag getAuftrag( int idx )
    {
        return buendel.get( idx );
    }

    /**
     * Check if order is has an visible resource for the current GUI
     * @param resourcen acces list of resources for the current user
     * @param auf check order
     * @return true/false if order is under the resources
     */
    public static boolean orderAvailable( int[] resourcen, Auftrag auf )
    {
        return orderAvailable(
            resourcen,
            auf.getStatus(),
            auf.getResource() == null ? -1 : auf.getResource().getKey() );
    }

    /**
     * check ticketstate of the order and resubmission state
     * @param resourcen acces list of resources, null for all resources
     * @param status status of the order
     * @param resourceID resource of the order
     * @return true if the order is visible
     */
    public static boolean orderAvailable( int[] resourcen, final int status, final int resourceID )
    {
        // With the option on, resubmission tickets (status 150) are hidden before the resource
        // filter is even looked at. A null resourcen means all resources.
        if( resubmissionHidden && 150 == status )
        {
            return false;
        }
        else if( resourcen == null )
        {
            return true;
        }
        return isOnPosition( resourceID, resourcen ) > -1;
    }

    /**
     * New dataversion will start over aktuell client
     * @param vers current version
     */
    public void setVersion( int vers )
    {
        // The version only moves forward.
        if( vers > currentVersion )
        {
            currentVersion = vers;
        }
    }

    /**
     * bgrTyp selects the user group cache; otherwise the location cache is used. Integer.MIN_VALUE
     * marks that no SLA was found. -1 is returned when the group or location is missing or
     * invalid, or when its SLA priority is unknown or invalid.
     */
    public int checkForSlaPrio( boolean bgrTyp, int key )
    {
        int slaPriID = Integer.MIN_VALUE;
        if( bgrTyp )
        {
            Usergroup group = benutzerGruppe.get( key );
            if( group != null && group.isValid() )
            {
                slaPriID = group.getSLAID();
            }
        }
        else
        {
            Customer customer = ort.get( key );
            if( customer != null && customer.isValid() )
            {
                slaPriID = customer.getSLAID();
            }
        }
        if( slaPriID != Integer.MIN_VALUE )
        {
            Priority prio = prioritaet.get( slaPriID );
            if( prio != null && prio.isValid() )
            {
                return prio.getKey();
            }
        }
        return -1;
    }

    /**
     * Get one ressource
     * @param id resource key
     * @param con db connection
     * @return Resource or null
     */
    public Resource getResource( int id, Connection con )
    {
        // When the cache lacks the id, this falls back to a direct query. An SQL error is logged
        // and null is returned.
        Resource ressource = getResource( id );
        if( ressource == null )
        {
            ResultSet rs = null;
            try( Statement st = con.createStatement() )
            {
                rs = st.executeQuery( "SELECT * FROM tblRessourcen WHERE ResID = " + id );
                rs.next();
                ressource = resources.getFromResult( rs );
            }
            catch( SQLException er )
            {
                HDLogger.error( er );
            }
            finally
            {
                try
                {
                    rs.close();
                }
                catch( Throwable c )
                {
                }
            }
        }
        return ressource;
    }

    /**
     * Call the resource by key
     * @param id resource key
     * @return Resource or null
     */
    public Resource getResource( int id )
    {
        return resources.get( id );
    }

    /**
     * Call the priorities by key
     * @param id priority key
     * @return Priority or null
     */
    public Priority getPriority( int id )
    {
        return prioritaet.get( id );
    }

    /**
     * call Classificiation by key
     * @param id classification key
     * @return Classificiation or null
     */
    public Classification getClassification( int id )
    {
        return klassifizierung.get( id );
    }

    /**
     * call ITIL by key
     * @param id ITIL key
     * @return ITIL or null
     */
    public Itil getItilType( int id )
    {
        return itil.get( id );
    }

    /**
     * fetch any type of attribute
     *
     * @param type The attributes to fetch
     * @param id The ID of the attribute
     * @return The attribute object (or null)
     */
    public <T extends AuftragsAttribut> T getAttribute( Class<T> type, int id )
    {
        return getCache( type ).get( id );
    }

    public <T extends AuftragsAttribut> int[] getAllKeys( Class<T> type )
    {
        return getCache( type ).getAllKeys();
    }

    /**
     * Fetch the current data from the result set and store it in value object (AuftragsAttribut)
     *
     * @param rs The result object
     * @param type The type of attribute to read
     * @return The loaded valueobject (or null)
     *
     * @throws SQLException if the connection should fail
     */
    public <T extends AuftragsAttribut> T getAttribute( Class<T> type, ResultSet rs )
        throws SQLException
    {
        return getCache( type ).getFromResult( rs );
    }

    /**
     * The unchecked cast holds only because cacheMap binds each class to a cache of that same
     * type.
     */
    public <T extends AuftragsAttribut> AttributeCache<T> getCache( Class<T> type )
    {
        return (AttributeCache<T>)cacheMap.get( type );
    }

    /**
     * get the usergroup from current result set
     * @param rs ResultSet
     * @return Usergroup or null
     * @throws SQLException
     */
    public Usergroup getUserGroupFromResult( ResultSet rs )
        throws SQLException
    {
        return benutzerGruppe.getFromResult( rs );
    }

    /**
     * Get all valid classifications
     * @return valid classifications
     */
    public ArrayList<Classification> getClassifications()
    {
        ArrayList<Classification> availableStatus = new ArrayList<Classification>();
        int[] allKeys = klassifizierung.getAllKeys();
        Classification clasification;
        for( int allKey : allKeys )
        {
            clasification = klassifizierung.get( allKey );
            if( clasification.isValid() )
            {
                availableStatus.add( clasification );
            }
        }
        return availableStatus;
    }

    /**
     * Get the display name of an attribute
     * @param typ attribute type
     * @param val key for the Attribute
     * @param noValidCheck if false, only valid attributes are returned
     * @return display name or null
     */
    public String getAttributName( Auftrag.Field typ, int val, boolean noValidCheck )
    {
        // FREI has no cache in getCache(Field), so map is null for it.
        AttributeCache<? extends AuftragsAttribut> map = getCache( typ );

        AuftragsAttribut attr = map.get( val );

        if( attr == null )
        {
            return null;
        }

        if( noValidCheck || attr.isValid() )
        {
            return attr.getDisplayValue();
        }

        return null;
    }

    /**
     * FREI and any other field not listed here yield null.
     */
    private AttributeCache<? extends AuftragsAttribut> getCache( Auftrag.Field typ )
    {
        switch( typ )
        {
        case BENUTZERGRUPPE:
            return benutzerGruppe;
        case ITIL:
            return itil;
        case KATEGORIE:
            return kategorien;
        case KLASSIFIZIERUNG:
            return klassifizierung;
        case ORT:
            return ort;
        case PRIORITAET:
            return prioritaet;
        case RESOURCE:
            return resources;
        case STATUS:
            return status;
        case LASTEDITOR:
            return lastEditors;
        default:
            return null;
        }
    }

    /**
     * Empty text gives -1. Otherwise the first valid resource whose compare string starts with the
     * text is returned; among several matches, the order of the key snapshot decides.
     */
    public int getMatchingResource( String start )
    {
        if( start.length() == 0 )
        {
            return -1;
        }
        int[] allKeys = resources.getAllKeys();
        AuftragsAttribut aufAttr;
        for( int allKey : allKeys )
        {
            aufAttr = resources.get( allKey );
            if( aufAttr != null && aufAttr.isValid() && aufAttr.getCompareString().startsWith( start ) )
            {
                return aufAttr.getKey();
            }
        }
        return -1;
    }

    /**
     * Get the key of a attribute defined via string
     * @param name attributwert String
     * @param typ Attributestype
     * @param validCheck return -1 if the attribute is not valid
     * @return Key of the name or -1
     */
    public int getKey( String name, Auftrag.Field typ, boolean validCheck )
    {
        // With validCheck set, a missing or invalid attribute gives -1 instead of the key.
        AttributeCache<? extends AuftragsAttribut> map = getCache( typ );

        int key = map.getKey( name );

        if( validCheck )
        {
            AuftragsAttribut att = map.get( key );

            if( att == null || !att.isValid() ) // valid ?
            {
                return -1;
            }
        }

        return key;
    }

    /**
     * Check if attribut with key and typ exist and is still valid
     * @param val key for the Attribute
     * @param typ type of the Attribute
     * @return same val if ok <br>
     *         -1 if failed
     */
    public int checkKey( int val, final Auftrag.Field typ )
    {
        AttributeCache<? extends AuftragsAttribut> map = getCache( typ );

        // Unlike getKey, a field without a cache gives -1 here.
        if( map != null )
        {
            AuftragsAttribut aufAttr = map.get( val );

            if( aufAttr != null )
            {
                if( aufAttr.isValid() )
                {
                    return val;
                }
            }
        }

        return -1;
    }

    /**
     * @return the userViewField
     */
    public boolean isUserViewField()
    {
        return userViewField;
    }

    /**
     * @return the dbFeldLang
     */
    public String getUserViewField()
    {
        return dbFeldLang;
    }

    /**
     * @return the freiauswahlUserField
     */
    public UserField<?> getFreiauswahlUserField()
    {
        return freiauswahlUserField;
    }

    /**
     * Get the Freiauswahl for the UserAccount
     *
     * @param account the user account
     * @return the Freiauswahl value or null if there is no account or no user field
     */
    public UserDefined getFreiauswahl( UserAccount account )
    {
        if( account != null && freiauswahlUserField != null )
        {
            String displayName = "";
            Object fieldValue = account.getValue( freiauswahlUserField );

            if( fieldValue != null )
            {
                displayName = fieldValue.toString();
            }

            // The key is the hash of the text, so accounts with equal text share one key. A
            // missing value becomes empty text.
            return new UserDefined( displayName.hashCode(), displayName );
        }

        return null;
    }

    /**
     * Get a list of al ressources linked to a given user
     * @param usrid user key
     * @param allResources return null if the user may read all resources
     * @param incudeIndirectMembership defines whether memberships of parent and sub resources count
     * @return list of linked resources, null for all resources
     */
    private int[] getResources( int usrid, boolean allResources, boolean incudeIndirectMembership )
    {
        // A negative user id yields an empty array. null is returned only when allResources is set
        // and the user has one of the resource-read permissions. Otherwise the result lists the
        // valid resources the user belongs to; for example, buffer [3, 7, 0, 0] with counter 2 is
        // trimmed to [3, 7].
        if( usrid > -1 )
        {
            final int[] result;
            final int[] buffer;
            int counter = 0;
            Resource res;
            UserAccount userAccount = HDUsersAndGroups.getUserAccount( usrid );
            if( allResources && SystemPermissionChecker.hasAnyPermission( userAccount,
                    new Permission[]{ HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } ) )
            {
                result = null; // null means all resources
            }
            else
            {
                int[] keys = resources.getAllKeys();
                buffer = new int[keys.length];
                for( int key : keys )
                {
                    res = resources.get( key );
                    if( res.ensureResourceValidity() &&
                        getMembership( usrid, res, incudeIndirectMembership ) != null )
                    {
                        buffer[counter++] = res.getKey();
                    }
                }

                if( counter > 0 )
                {
                    result = new int[counter];
                    System.arraycopy( buffer, 0, result, 0, counter );
                }
                else
                {
                    result = new int[0];
                }
            }

            return result;
        }
        return new int[0];
    }

    /**
     * Get a list of al ressources linked to a given user
     * @param usrid user key
     * @param allResources return null if the user may read all resources
     * @return list of linked resources, null for all resources
     */
    public int[] getResources( int usrid, boolean allResources )
    {
        return getResources( usrid, allResources, true );
    }

    /**
     * Load database and resource assignment
     * @param con db connection
     */
    private void loadResourceData( Connection con )
    {
        // Reloads the resources, then links each valid one into its parent. A missing or invalid
        // parent, or a ParentID of 0 or less, detaches the resource.
        resources.loadData( con, false );

        int[] keys = resources.getAllKeys();
        Resource res;
        Resource resPar;
        for( int key : keys )
        {
            res = resources.get( key );
            if( res.ensureResourceValidity() )
            {
                if( res.getParentID() > 0 )
                {
                    resPar = resources.get( res.getParentID() );
                    if( resPar != null && resPar.ensureResourceValidity() )
                    {
                        resPar.addSubRessource( res );
                    }
                    else
                    {
                        res.removeFromParent();
                    }
                }
                else
                {
                    res.removeFromParent();
                }
                // Members are read per resource, and only for users that are not deleted.
                String sql =
                    "SELECT tblUser.*, tblRessourcenUser.ReadAccessOnly FROM tblUser, tblRessourcenUser WHERE tblUser.geloescht = 0 AND tblUser.UsrID = tblRessourcenUser.UsrID AND tblRessourcenUser.ResID = " +
                        res.getKey();
                setMembers( sql, con, res, true );
            }
        }
        // Timelines are calculated after the tree and the members are set.
        ResourceTimelineCalculator.calculateResourceTimeline( con, this );
    }

    /**
     * pull resource member
     * @param sql fetch query
     * @param con database connection
     * @param res resource
     */
    private void setMembers( String sql, Connection con, Resource res, boolean setResourceFlag )
    {
        Statement st = null;
        ResultSet rs = null;
        ArrayList<ResourceMembership> buffer = new ArrayList<ResourceMembership>();
        try
        {
            st = con.createStatement();
            st.setQueryTimeout( 10 );
            rs = st.executeQuery( sql );
            int userID;
            boolean fullAccess;
            while( rs.next() )
            {
                userID = rs.getInt( "UsrID" );
                // ReadAccessOnly = 0 means full access.
                fullAccess = rs.getInt( "ReadAccessOnly" ) == 0;
                buffer.add( new ResourceMembership( userID, res, fullAccess ) );
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
        // Runs even after a failed query, so the resource then gets the rows read so far, possibly
        // none.
        res.setMembers( buffer );
    }

    /**
     * Check one email adress is Member of this ressource
     *
     * @param resourceID ressource-key
     * @param emailAdr the email for the E-mail Adress to find
     * @return true if emailadress was found as Ressourcemember
     */
    public boolean isMemberOfResource( int resourceID, String emailAdr )
    {
        ArrayList<ResourceMembership> resMembers = getResourceMembers( resourceID );
        String compEmail;
        if( resMembers != null )
        {
            User worker;
            int memberID;
            for( int index = 0; index < resMembers.size(); index++ )
            {
                memberID = resMembers.get( index ).getMemberID();
                worker = new User( memberID );
                compEmail = worker.getEmail();
                if( compEmail.equalsIgnoreCase( emailAdr ) || compEmail.indexOf( emailAdr ) > -1 )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public ResourceTimeline getResourceTimeline( int id )
    {
        Resource res = resources.get( id );
        if( res != null && res.hatZeiten() )
        {
            return res.getDerzeitigeArbeitsZeiten();
        }
        // Falls back to resource 0 when the id is unknown or the resource has no working times of
        // its own, so resource 0 must exist.
        res = resources.get( 0 );
        return res.getDerzeitigeArbeitsZeiten();
    }

    public void setResourceTimeline( ResourceTimeline zeiten, int id )
    {
        Resource res = resources.get( id );
        if( res != null )
        {
            res.setDerzeitigeArbeitsZeiten( zeiten );
        }
        else
        {
            HDLogger.debug( "No Resource for key " + id );
        }
    }

    /**
     * Get the members of a ressource
     * @param id id for ressource
     * @return member list
     */
    private ArrayList<ResourceMembership> getResourceMembers( int id )
    {
        Resource res = resources.get( id );
        if( res != null && res.isValid() )
        {
            return res.getMembers();
        }
        return null;
    }

    public boolean isSupporter( UserAccount usr )
    {
        final boolean hasRelevantPermission = SystemPermissionChecker.hasAnyPermission( usr,
                new Permission[]{ HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } );
        return hasRelevantPermission || HDUsersAndGroups.isResourceMember( usr );
    }

    /**
     * Get the resourcemember entry for one User
     * @param userID user key
     * @param res resource
     * @param indirekteMitgliedschaft also check the parent and sub resources
     * @return the found Membership or null if user is not
     */
    private ResourceMembership getMembership( int userID, Resource res, boolean indirekteMitgliedschaft )
    {
        ResourceMembership mem;
        if( res != null && res.isValid() )
        {
            ArrayList<ResourceMembership> members = res.getMembers();
            for( int i = 0; i < members.size(); i++ )
            {
                if( userID == members.get( i ).getMemberID() )
                {
                    return members.get( i );
                }
            }
            // The indirect lookup goes one level only. With a parent present, only the parent is
            // checked and its result returned; sub-resources are checked only when there is no
            // parent.
            if( indirekteMitgliedschaft )
            {
                if( res.getParentResource() != null )
                {
                    return getMembership( userID, res.getParentResource(), false );
                }
                if( res.getSubResources() != null )
                {
                    Resource[] subs = res.getSubResources();
                    for( Resource sub : subs )
                    {
                        mem = getMembership( userID, sub, false );
                        if( mem != null )
                        {
                            return mem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * call to send messages to user
     * @param userSession session of the user
     * @param clientView view option of the client
     * @param daten properties to fill with the messages
     */
    public void fetchUserMessages( UserSession userSession, int clientView, Properties daten )
    {
        // Pending tray messages for the session owner, newest first.
        Auftrag[] msgs;
        synchronized( OpenOrderController.class )
        {
            msgs = msgMap.get( HDUsersAndGroups.getUserID( userSession.getOwner() ) );
            msgs = msgs == null ? null : msgs.clone();
        }
        if( msgs != null )
        {
            int write = 0;

            LocalizationBundle localization = ServerPluginManager.getInstance().getSingleInstance(LocalizationBundle.class);
            UserField<String> languageField = UserManager.getInstance().getField("language");
            String languageKey = userSession.getOwner().getValue(languageField);
            // "xx" falls back to the language of the default locale, and to German when that is
            // neither German nor English.
            if( "xx".equalsIgnoreCase( languageKey ) )
            {
                languageKey = Locale.getDefault().getLanguage();
                if( !Locale.GERMAN.getLanguage().equals( languageKey ) &&
                    !Locale.ENGLISH.getLanguage().equals( languageKey ) )
                {
                    languageKey = Locale.GERMAN.getLanguage();
                }
            }
            TranslationTextConnector conFactory = ServerPluginManager.getInstance().getSingleInstance(TranslationTextConnector.class);
            Localization instance = localization.getInstance( new Locale( languageKey ), conFactory );


            // Only the user's groups of resource type count.
            Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( userSession.getOwner().getID() );
            groupsForUser = groupsForUser.stream().filter( ugi -> {
                return ugi.getType() == HDUsersAndGroups.RESOURCE;
            } ).collect( Collectors.toSet() );

            // Empty slots and messages with NO_FLAG are skipped. write only grows for written
            // messages, so the keys are numbered from 0 without gaps.
            for( Auftrag msg : msgs )
            {
                if( msg == null || msg.getMsgFlag() == Auftrag.NO_FLAG )
                {
                    continue;
                }

                int resourceKey = msg.getResource().getKey();
                // A message is shown only if its resource is linked, through RES_FIELD_ID, to one
                // of the user's resource groups.
                if( groupsForUser.stream().anyMatch( ugi -> {
                    Integer resourceId = UserGroupManager.getInstance().getGroup( ugi.getID() ).getValue(
                        HDUsersAndGroups.RES_FIELD_ID );
                    return resourceId != null && resourceId.intValue() == resourceKey;
                } ) )
                {
                    addOrder( write++, msg, clientView, daten, instance );
                }
            }
        }
    }

    protected static synchronized void removeMessagesForUserId( int userId )
    {
        msgMap.remove( Integer.valueOf( userId ) );
    }

    private static void addOrder( int position, Auftrag auf, int viewOption, Properties daten, Localization instance )
    {
        // Keys are sysTrayMsg<n> followed by A to D. A beep-only message carries just the ticket
        // id.
        String keyval = "sysTrayMsg" + position;
        daten.setProperty( keyval + 'A', auf.getTicketID().toString() );
        if( auf.getMsgFlag() != Auftrag.BEEP_FLAG )
        {
            daten.setProperty( keyval + 'B', auf.getCutedSubject() );
            // viewOption holds two enum ordinals as tens and units; for example, 21 selects
            // values()[2] as primary and values()[1] as secondary. It must stay below 10 times the
            // number of fields.
            daten.setProperty(
                keyval + 'C',
                getDisplayText(
                    auf,
                    Auftrag.Field.values()[viewOption / 10],
                    Auftrag.Field.values()[viewOption % 10],
                    instance ) );
            daten.setProperty( keyval + 'D', auf.getMsgFlag().toString() );
        }
    }

    private static String getDisplayText( Auftrag auf, Auftrag.Field primTyp, Auftrag.Field sequTyp, Localization instance )
    {
        AuftragsAttribut prim = auf.getAttribut( primTyp );
        AuftragsAttribut sequ = auf.getAttribut( sequTyp );
        String primText = prim == null ? "" : prim.getDisplayValue();
        String sequText = sequ == null ? "" : sequ.getDisplayValue();
        // Three lines: the primary value, the secondary value, and the user's display name, which
        // is empty when there is no user.
        StringBuilder buf = new StringBuilder();
        buf.append( getDisplayableName( primTyp, instance ) ).append( primText ).append( '\n' );
        buf.append( getDisplayableName( sequTyp, instance ) ).append( sequText ).append( '\n' );
        buf.append( auf.getUser() != null ? auf.getUser().getDisplayName() : "" );
        return buf.toString();
    }

    public static String getDisplayableName( Auftrag.Field typ, Localization instance )
    {
        switch( typ )
        {
        case BENUTZERGRUPPE:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.USERDATA_GROUP ) + ": ";
        case ITIL:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.TICKETDATA_ITILID ) + ": ";
        case KATEGORIE:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.TICKETDATA_CATEGORY ) + ": ";
        case KLASSIFIZIERUNG:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.TICKETDATA_CLASSIFICATIONID ) + ": ";
        case ORT:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.USERDATA_LOCATION ) + ": ";
        case PRIORITAET:
            return HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.TICKETDATA_PRIORITYID ) + ": ";
        case FREI:
            return instance.getTranslation( "Auswahl" ) + ": ";
        // Every other field, the resource included, uses the ResID label.
        default://resource
            return instance.getTranslation( "ResID" ) + ": ";
        }
    }

    @SuppressWarnings("unused")
    private static void benachrichtigeRessource( Auftrag auf, boolean neu, int usrID )
    {
        if( auf == null )
        {
            return;
        }
        AuftragsAttribut kate = auf.getCategory();
        String kategorie = kate.getDisplayValue();
        if( ServerUtilities.linuxServer && kategorie != null && kategorie.indexOf( '"' ) > -1 )
        {
            kategorie = kategorie.replace( '"', '\'' );
        }
        // Only a valid resource with a message setting above 0 notifies. Listeners are told
        // whenever that holds.
        if( auf.getResource() != null && auf.getResource().isValid() && auf.getResource().getMsg() > 0 )
        {
            List<ResourceNotificationListener> listeners =
                ServerPluginManager.getInstance().get( ResourceNotificationListener.class );

            for( ResourceNotificationListener listener : listeners )
            {
                listener.notifyResource( auf.getResource().getKey(), neu, usrID, auf.getOrderID() );
            }

            // Bit 4 asks for a tray message and bit 8 for a beep; 12 means both. Any other setting
            // gives NO_FLAG.
            int flag = auf.getResource().getMsg() & 12;
            if( flag == 12 )
            {
                auf.setMsgFlag( Auftrag.BOTH_FLAG );
            }
            else if( flag == 4 )
            {
                auf.setMsgFlag( Auftrag.SYSTRAY_FLAG );
            }
            else if( flag == 8 )
            {
                auf.setMsgFlag( Auftrag.BEEP_FLAG );
            }
            else
            {
                auf.setMsgFlag( Auftrag.NO_FLAG );
            }
            ArrayList<ResourceMembership> members = auf.getResource().getMembers();

            int memberID;
            for( int i = 0; i < members.size(); i++ )
            {
                memberID = members.get( i ).getMemberID();
                // Messages are queued for full-access members other than the producer, and only
                // when bit 4 or 8 is set.
                if( members.get( i ).hasFullAccess() && memberID != usrID && flag > 0 )
                {
                    addMessageForUserId( memberID, auf );
                }
            }
        }
    }

    private static synchronized void addMessageForUserId( int userId, Auftrag auf )
    {
        Auftrag[] msgs = msgMap.get( userId );

        // Users without a session get no queue, and any messages already queued for them are
        // dropped.
        if( ServerUtilities.conti.getSessionsForUser( userId ) == null )
        {
            if( msgs != null )
            {
                removeMessagesForUserId( userId );
            }
            return;
        }

        if( msgs != null )
        {
            // An order already queued is not added again; orders are compared by identity.
            for( Auftrag msg : msgs )
            {
                if( msg == auf )
                {
                    return;
                }
            }
            // Shifts the entries up one slot to free index 0. If the first empty slot is at i,
            // entries 0 to i-1 move to 1 to i. With all 10 slots full, entries 0 to 8 move to 1 to
            // 9, and the oldest entry in slot 9 is lost.
            int start = 8;
            for( int i = 0; i < msgs.length; i++ )
            {
                if( msgs[i] == null )
                {
                    start = i - 1;
                    break;
                }
            }
            for( int n = start; n > -1; n-- )
            {
                msgs[n + 1] = msgs[n];
            }
        }
        else
        {
            // A new queue holds up to 10 messages.
            msgs = new Auftrag[10];
            msgMap.put( userId, msgs );
        }
        msgs[0] = auf;
    }

    /**
     * Wipe the result cache for a ticket
     *
     * @param auftrag the ticket
     */
    public void wipeCacheFor( Auftrag auftrag )
    {
        if( inquiryCacheController != null )
        {
            inquiryCacheController.wipeCacheFor( auftrag );
        }
    }

    /**
     * If the query for finding the open orders changed, then this method will change the current queries. Additionally
     * the current tickets affected with this will set with current version.<br>
     * The version change on all orders are necessary, to inform the client to reload the orderlist for the new query.
     */
    public void checkOpenOrdersQuery()
    {
        // Acts only when the option bit has actually changed.
        if( resubmissionHidden != isResubmissionHidden() )
        {
            resubmissionHidden = isResubmissionHidden();

            if( inquiryCacheController != null )
            {
                inquiryCacheController.resetQuery( getListOfOpenOrdersQuery() );
            }

            // versionscheck ob bereits der String erstellt wurde
            int[] keys = buendel.getAllKeys();
            Auftrag auf;

            // Only resubmission tickets (status 150) change visibility, so only they get the new
            // version and a realize of their resource.
            for( int key : keys )
            {
                auf = buendel.get( key );
                if( auf != null && 150 == auf.getStatus() )
                {
                    auf.setVersion( currentVersion, true );
                    auf.getResource().realizeChanges( this );
                }
            }
        }
    }

    private static boolean isResubmissionHidden()
    {
        // A failing read is logged and treated as option 0, so tickets are not hidden. The test
        // uses bit 29, value 536870912.
        int clientStartOption = 0;

        try
        {
            clientStartOption = CLIENT_START_OPTION.get();
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }

        return ( clientStartOption & OPTION_WIEDERVORLAGE_HIDE ) != 0;
    }

    /**
     * Get the query to find open orders dependent of the state of the resubmission option.
     *
     * @return query for finding the open tickets
     */
    public static String getListOfOpenOrdersQuery()
    {
        if( isResubmissionHidden() )
        {
            return ORDER_LIST_QUERY_WIEDERVORLAGE;
        }
        else
        {
            return ORDER_LIST_QUERY;
        }
    }

    /**
     * Replaces the map of the open orders
     *
     * @param buendel to set
     */
    void setBuendelVariable( final TypespecificIntMap<Auftrag> buendel )
    {
        // Replaces the static map, which is shared by all instances.
        OpenOrderController.buendel = buendel;
    }


    /**
     * Get the field for an external field type id
     *
     * @param fieldTypeID Id of the field
     * @return field or null
     */
    public static Auftrag.Field getFieldForId( final int fieldTypeID )
    {
        // Ids outside 0 to 9 give null.
        return EXTERNAL_MODEL_MAPPING.get( fieldTypeID );
    }


    /**
     * @return the ticketViewController
     */
    public TicketViewController getTicketViewController()
    {
        // Looked up lazily under the lock. A null lookup result is tried again on the next call.
        synchronized( ticketViewControllerLock )
        {
            if( ticketViewController == null )
            {
                ticketViewController = ServerPluginManager.getInstance().getSingleInstance( TicketViewController.class );
            }
        }
        return ticketViewController;
    }
}
