/*
 * Backs the configuration list of mail accounts from which the helpdesk reads emails. Stored
 * accounts arrive as JSON, are parsed into an EmailAccountList, sorted by account name and turned
 * into string-keyed rows for the list editor. convertToList and toEmailAccount turn such rows back
 * into accounts. In a row, the protocol and its SSL flag share one select value, and the port sits
 * in a field named after that protocol. The class also builds the add-account form with its
 * groups, fields and condition actions. When the settings hold unsaved changes, each changed row
 * is tested with a live connection to its mail server, and the error text is written into the row.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;

import srv.mail.AutoMail;
import srv.mail.MailConnectionCreator;

/**
 * This config-Property is a list for email accounts to read emails into the helpdesk.
 */
@JsonData
public class EmailAccountListConfigProperty extends ItemListConfigProperty
{

    /**
     * Joins the protocol name and the SSL flag into one select value, such as "IMAP + SSL". The
     * same suffix is used to build rows, to parse them, in the switch constants of
     * portFieldForProtocol and in the SSL conditions, so it must match the literal option labels
     * of the protocol select.
     */
    private static final String SSL_SUFFIX = " + SSL";


    /**
     * Computes the list value before the super call runs. With unsaved changes present, building
     * this property therefore opens one test connection per changed account. The single row action
     * supplies the form that adds a new account.
     */
    @SuppressWarnings("javadoc")
    public EmailAccountListConfigProperty( int sortId, boolean advanced, ConfigStructureSettings settings, ConnectionFactory connectionFactory, Translator translator )
    {
        super( sortId, HDConfigKeys.MAIL_ACCOUNTS.getKey(), "MAIL_ACCOUNTS", getObjectListValue( settings, translator), translator.translate("mailaccounts.add.new" ), new ConfigRowAction[] {
                getRowAction( advanced, settings, connectionFactory, translator ) } );
    }

    /**
     * Returns the list value: the changed accounts with their connection check result, or the stored accounts as key-value maps.
     */
    static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        // Set only when the form holds unsaved edits. Those rows come back as string maps in the
        // editor's own format, not as EmailAccount objects.
        final HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS, HashMap[].class );
        if( changedValue != null )
        {
            // Each row is changed in place: its port fields are normalised and its errorMessage is
            // replaced. The same array is then returned.
            for( final HashMap<String, String> account : changedValue )
            {
                // only set the port, which is used for the protocol
                setPortForProtocol( account );

                final String emailHost = account.get("host");
                final String emailAccountName = account.get("account");
                final String emailPassword = account.get("password");
                final String emailProtokoll = account.get("protocol");
                // Reads the port from the field of the chosen protocol, e.g. protocol "POP3 + SSL"
                // reads "portPOP3SSL". setPortForProtocol has just copied that same value into
                // "port".
                final String emailPort = account.get(portFieldForProtocol( emailProtokoll ));
                final String preventPlainAuth = account.get("preventPlainAuth");
                final String preventNtlmAuth = account.get("preventNtlmAuth");

                final String errorMsg = checkEmailAccountConnection( emailHost, emailAccountName, emailPassword, emailProtokoll, emailPort, preventPlainAuth, preventNtlmAuth );
                // A working connection yields null, which is stored as "" so that every checked
                // row carries an errorMessage key.
                account.put( "errorMessage",errorMsg == null ? "" : errorMsg );
            }

            return changedValue;
        }

        // Without changes, the saved JSON value is shown, with no connection test.
        final String valueStr = settings.getValue( HDConfigKeys.MAIL_ACCOUNTS );
        final EmailAccountList emailAccountList = new Json().fromJson( valueStr, EmailAccountList.class );

        // Sorts case-insensitively by account name and treats a null name as "". For example, "b",
        // null and "A" end up as null, "A", "b".
        emailAccountList.sort( ( o1, o2 ) -> {
            final String acc1 = o1.getAccount() == null ? "" : o1.getAccount();
            final String acc2 = o2.getAccount() == null ? "" : o2.getAccount();
            return acc1.compareToIgnoreCase( acc2 );
        } );

        return convertAccountsToHashMaps( emailAccountList, translator );
    }

    /**
     * Converts the accounts into the rows of the list editor, in the order of the list.
     *
     * @param emailAccountList the accounts
     * @param translator the translator of the template names
     * @return one row for each account
     */
    public static ArrayList<HashMap<String, String>> convertAccountsToHashMaps( EmailAccountList emailAccountList, Translator translator )
    {
        final ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for( final EmailAccount ea : emailAccountList )
        {
            final HashMap<String, String> entry = new HashMap<>();
            entry.put( "account", ea.getAccount() );
            // The row carries the decoded password, because toEmailAccount hands it back to
            // setPasswordDecoded.
            entry.put( "password", ea.getPasswordDecoded() );
            entry.put( "from", ea.getFrom() );
            entry.put( "errorMessage", ea.getErrorMessage() );
            entry.put( "fromName", ea.getFromName() );
            entry.put( "category", getCategoryPath( ea ) );
            // Inverts the stored field: a null or empty noBundles gives "true", and any other
            // value gives "false". toEmailAccount maps "true" back to "" and "false" to "*".
            entry.put( "bundles", "" + (ea.getNoBundles() == null || ea.getNoBundles().isEmpty()) );
            entry.put( "template", getAccountTemplate( ea.getTemplate(), translator) );
            entry.put( "host", ea.getHost() );
            // A port of 0 or less is shown as an empty field rather than "0".
            entry.put( "port", ea.getPort() > 0 ? String.valueOf( ea.getPort() ) : "" );
            entry.put( "ssl", String.valueOf( ea.getSSL() ) );
            if( ea.getSSL() )
            {
                entry.put( "protocol", ea.getProtocol().name() + SSL_SUFFIX );
            }
            else
            {
                entry.put( "protocol", ea.getProtocol().name() );
            }

            // Clears all four protocol port fields, then fills only the one matching the protocol.
            // For example, IMAP + SSL on port 993 gives portIMAPSSL "993" and the other three null.
            entry.put( "portIMAP", null );
            entry.put( "portIMAPSSL", null );
            entry.put( "portPOP3", null );
            entry.put( "portPOP3SSL", null );
            entry.put( portFieldForProtocol( entry.get( "protocol" ) ), entry.get( "port" ) );

            // Booleans and numbers become their string forms, e.g. priority 3 becomes "3".
            // toEmailAccount parses them back with toBoolean and toInt.
            entry.put( "createDomain", String.valueOf( ea.getCreateDomain() ) );
            entry.put( "newUser", String.valueOf( ea.getNewUser() ) );
            entry.put( "priority", String.valueOf( ea.getPriority() ) );
            entry.put( "resID", String.valueOf(ea.getResID() ) );

            // Gives the row a titlelabel key without a value, matching the label property of the
            // form's "titlelabel" group.
            entry.put( "titlelabel", null );

            entry.put("preventPlainAuth", String.valueOf(ea.getPreventPlainAuth()));
            entry.put("preventNtlmAuth", String.valueOf(ea.getPreventNtlmAuth()));

            result.add( entry );
        }

        return result;
    }

    /**
     * Maps an empty or null template name to the translated "noTemplate" label, so the select has
     * an entry to show. putAccountTemplate reverses this mapping.
     */
    private static String getAccountTemplate( String templateName, Translator translator)
    {
        if( templateName != null && templateName.length() > 0 ) {
            return templateName;
        }
        return translator.translate( "noTemplate" );
    }

    /**
     * Turns the translated "noTemplate" label back into "", so choosing that entry stores no
     * template. Any other name is kept as it is.
     */
    private static String putAccountTemplate( String templateName, Translator translator)
    {
        if( translator.translate( "noTemplate" ).equals(templateName) ) {
            return "";
        }
        return templateName;
    }

    /**
     * Put the current entered port in the port key, which is used by the protocol. Remove all before extracted ports,
     * which are not used for the current protocol.
     */
    private static void setPortForProtocol( HashMap<String, String> account )
    {
        if( account.get( "protocol" ) != null )
        {
            final String protocol = account.get( "protocol" );
            final String portField = portFieldForProtocol( protocol );
            final String portValueString = account.get( portField );
            // portField is null for a protocol value that no switch case matches, and port is then
            // left alone.
            if( portField != null && portValueString != null && !portValueString.equals( "null" ) )
            {
                account.put( "port", portValueString );
            }
            // Runs after the copy and removes every entry whose value is the text "null", not only
            // the port fields. Removing through the iterator avoids a
            // ConcurrentModificationException.
            final Iterator<Map.Entry<String, String>> it = account.entrySet().iterator();
            while( it.hasNext() )
            {
                final Map.Entry<String,String> e = it.next();
                if( "null".equals( e.getValue() ) )
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Maps a protocol select value to the row key holding its port. Any other value returns null.
     */
    static String portFieldForProtocol( String protocol )
    {
        String portField = null;
        switch( protocol )
        {
            case "IMAP" :
                portField = "portIMAP";
                break;
            case "IMAP" + SSL_SUFFIX :
                portField = "portIMAPSSL";
                break;
            case "POP3" :
                portField = "portPOP3";
                break;
            case "POP3" + SSL_SUFFIX :
                portField = "portPOP3SSL";
                break;
            case "WEBDAV" :
                portField = "portWEBDAV";
                break;
        }
        return portField;
    }

    /**
     * Helper method to convert the serialized JSON key-value pair array into a list of email accounts.s
     *
     * @param value the json string.
     */
    public static EmailAccountList convertToList( String value, Translator translator )
    {
        return convertToList( value, translator, null );
    }

    /**
     * @param value the rows of the list editor as JSON
     * @param translator the translator of the template names
     * @param original the stored accounts, whose ids the edited accounts keep, or null
     * @return the accounts, sorted by their names
     */
    public static EmailAccountList convertToList( String value, Translator translator, EmailAccountList original )
    {
        @SuppressWarnings("unchecked")
        final
        HashMap<String, String>[] result =  new Json().fromJson( value, HashMap[].class );

        final EmailAccountList list = new EmailAccountList();
        for( final HashMap<String, String> entry : result )
        {
            list.add( toEmailAccount( entry, translator, original ) );
        }

        list.sort( ( o1, o2 ) -> {
            final String acc1 = o1.getAccount() == null ? "" : o1.getAccount();
            final String acc2 = o2.getAccount() == null ? "" : o2.getAccount();
            return acc1.compareToIgnoreCase( acc2 );
        } );
        return list;
    }

    /**
     * @param entry a row of the list editor
     * @param translator the translator of the template names
     * @param original the stored accounts, or null; an account with the same name and host keeps its id
     * @return the account of the row
     */
    public static EmailAccount toEmailAccount( HashMap<String, String> entry, Translator translator, EmailAccountList original )
    {
        final EmailAccount ea = new EmailAccount();
        ea.setAccount( entry.get( "account" ) );
        ea.setCategoryId( getCategoryId( entry.get( "category" ) ) );
        ea.setErrorMessage( entry.get( "errorMessage" ) );
        ea.setCreateDomain( toBoolean( entry.get( "createDomain" ), true ) );
        ea.setFrom( entry.get( "from" ) );
        ea.setFromName( entry.get( "fromName" ) );
        ea.setHost( entry.get( "host" ) );
        ea.setNewUser( toBoolean( entry.get( "newUser" ), true ) );
        // "true" or any casing of it stores "" (bundles allowed). Anything else, including null,
        // stores "*".
        ea.setNoBundles( Boolean.valueOf( entry.get( "bundles" ) ) ? "" : "*" );
        ea.setPasswordDecoded( entry.get( "password" ) );
        ea.setPriority( toInt( entry.get( "priority" ) ) );

        final String protocol = entry.get( "protocol" );
        setEmailAccountProtocolAndSsl( ea, protocol );

        // the form of a row holds the port in the field of its protocol (e.g. "portIMAP")
        setPortForProtocol( entry );
        ea.setPort( entry.get( "port" ) );
        ea.setResID( toInt( entry.get( "resID" ) ) );

        ea.setTemplate( putAccountTemplate( entry.get( "template" ), translator ) );

        ea.setPreventPlainAuth( toBoolean( entry.get( "preventPlainAuth" ), true ) );
        ea.setPreventNtlmAuth( toBoolean( entry.get( "preventNtlmAuth" ), false ) );

        // An account keeps its id only when a stored account with a non-null id has the same
        // account name and host. The first such match wins. Changing either the name or the host
        // therefore produces a new id.
        if( original != null )
        {
            for( EmailAccount stored : original )
            {
                if( stored.getID() != null && java.util.Objects.equals( stored.getAccount(), ea.getAccount() )
                    && java.util.Objects.equals( stored.getHost(), ea.getHost() ) )
                {
                    ea.setId( stored.getID() );
                    break;
                }
            }
        }
        if( ea.getID() == null )
        {
            // a new account gets its id as the EmailAccountIdConfigMigrator gives it to stored ones
            ea.setId( GUID.generateNew().toString() );
        }
        return ea;
    }

    /**
     * We must be aware, that there is a other protocol name stored, if we use the SSL entry. We have to strip out this
     * manually.
     *
     * @param ea the account
     * @param protocol the protocol from the list entry
     */
    static void setEmailAccountProtocolAndSsl( EmailAccount ea, String protocol )
    {
        if (protocol.endsWith( SSL_SUFFIX ))
        {
            protocol = protocol.substring( 0, protocol.length() - SSL_SUFFIX.length() );
            ea.setSSL( true );
        }
        else
        {
            ea.setSSL( false );
        }
        ea.setProtocol( protocol );
    }

    /**
     * @param value a flag of a row, "true" or "false"
     * @param defaultValue the value for a missing flag
     * @return the flag
     */
    private static boolean toBoolean( String value, boolean defaultValue )
    {
        // Any non-empty text other than "true", in any casing, gives false. For example, "yes"
        // gives false, and null or "" gives defaultValue.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean( value );
    }

    /**
     * @param value a number of a row
     * @return the number, 0 if empty or not a number
     */
    private static int toInt( String value )
    {
        try
        {
            // Surrounding spaces are trimmed, so " 7 " gives 7. Text such as "abc" or a value
            // beyond the int range gives 0.
            return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt( value.trim() );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * @param ea the account
     * @return the path of the account's category, "" if none
     */
    private static String getCategoryPath( EmailAccount ea )
    {
        // A null or negative id skips the lookup. An id the manager does not know also yields "".
        final Integer id = ea.getCategoryId();
        final CategoryVO category = id == null || id < 0 ? null : CategoryManager.getInstance().get( id );
        return category == null ? "" : category.getPath();
    }

    /**
     * @param path the path of a category, or empty
     * @return the id of the category, null if none
     */
    private static Integer getCategoryId( String path )
    {
        // Looks the category up by its full path, the same form getCategoryPath writes, so a path
        // that no longer exists gives null.
        final CategoryVO category = path == null || path.isEmpty() ? null : CategoryManager.getInstance().getCategoryByPath( path );
        return category == null ? null : category.getId();
    }

    /**
     * Builds the add-account dialog. It has six property groups ordered 0 to 5, a map from each
     * group key to its properties, and the condition actions. The field keys match the row keys
     * used by convertAccountsToHashMaps and toEmailAccount.
     */
    private static ConfigRowAction getRowAction( boolean advanced, ConfigStructureSettings settings, ConnectionFactory connectionFactory, Translator translator )
    {
        final ConfigAction action = new ConfigAction( "emailaccount.new", translator.translate("AddEmailAccount" ) );

        final ConfigCategory category = new ConfigCategory( 0, "emailaccount.new", translator.translate("EmailAccount"), "new-email-account" );

        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "titlelabel", "" ) );

        propertyGroups.add( new ConfigPropertyGroup( 1, "emailaccount.new.maileingang", translator.translate("Maileingang") ) );
        propertyGroups.add( new ConfigPropertyGroup( 2, "emailaccount.new.anmeldeInfo", translator.translate("AnmeldeInfo") ) );
        propertyGroups.add( new ConfigPropertyGroup( 3, "emailaccount.new.accountInfo", translator.translate("AccountInfo") ) );
        propertyGroups.add(new ConfigPropertyGroup( 4, "emailaccount.new.ticketerstellung", translator.translate("Ticketerstellung") ));
        propertyGroups.add( new ConfigPropertyGroup( 5, "helpdesk.testemail", translator.translate( "helpdesk.testemail.title" ),
                new ConfigAction("helpdesk.testemail", translator.translate("helpdesk.testemail")) ) );

        HashMap<String, List<ConfigProperty>> properties = new HashMap<String, List<ConfigProperty>>();

        List<ConfigProperty> accountInfo = new ArrayList<ConfigProperty>();
        List<ConfigProperty> anmeldeInfo = new ArrayList<ConfigProperty>();
        List<ConfigProperty> maileingang = new ArrayList<ConfigProperty>();
        List<ConfigProperty> ticketerstellung = new ArrayList<ConfigProperty>();

        properties.put("titlelabel", new ArrayList<ConfigProperty>() {{
            add( propWith("Label", translator.translate("EmailKonten.title_label" ), "titlelabel", null, null) );
        }});

        properties.put("emailaccount.new.accountInfo", accountInfo);
        properties.put("emailaccount.new.anmeldeInfo", anmeldeInfo );
        properties.put("emailaccount.new.maileingang", maileingang );
        properties.put("emailaccount.new.ticketerstellung", ticketerstellung );
        properties.put( "helpdesk.testemail", new ArrayList<ConfigProperty>() );


        ArrayList<ConfigConditionAction> conditions = generateConditionActions( advanced );

        final ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions);

        // Hidden field that the condition actions of generateConditionActions set from the chosen
        // protocol. It starts as "false".
        maileingang.add(propWith("Hidden", "SSL", "ssl", "false", null));
        accountInfo.add(propWith("SimpleText", translator.translate("Name"), "fromName", "", null));
        accountInfo.add(propWith("SimpleText", translator.translate("Adresse"), "from", "", null));
        // A new account's host defaults to the configured SMTP host.
        maileingang.add(propWith("SimpleText", translator.translate("MailHost"), "host", settings.getValue( ConfigKey.MAIL_SMTPHOST ), null));
        anmeldeInfo.add(propWith("SimpleText", translator.translate("User"), "account", "", null));
        anmeldeInfo.add(propWith("Password", translator.translate("Passwort"), "password", "", null));
        anmeldeInfo.add(new BooleanConfigProperty(0, "preventPlainAuth", "Boolean"
                , translator.translate("PlainAuthentiction"), null, null, String.valueOf( true) ) );
        anmeldeInfo.add(new BooleanConfigProperty(0, "preventNtlmAuth", "Boolean"
                , translator.translate("NtlmAuthentiction"), null, null, String.valueOf( false) ) );

        // The four option values are exactly the values that portFieldForProtocol and the SSL
        // conditions compare against.
        final SelectConfigProperty protocols = new SelectConfigProperty(123, "protocol", "SimpleText", translator.translate("Protokoll"), "", "", new ArrayList<LocalizedKey>(){{
            add(new LocalizedKey(EmailProtocol.IMAP.name(), EmailProtocol.IMAP.name()));
            add(new LocalizedKey(EmailProtocol.IMAP.name()+" + SSL", EmailProtocol.IMAP.name()+" + SSL"));
            add(new LocalizedKey(EmailProtocol.POP3.name(), EmailProtocol.POP3.name()));
            add(new LocalizedKey(EmailProtocol.POP3.name()+" + SSL", EmailProtocol.POP3.name()+" + SSL"));
        }});
        maileingang.add(protocols);

        // The placeholders are the standard ports: 143 IMAP, 993 IMAP over SSL, 110 POP3, 995 POP3
        // over SSL.
        maileingang.add(propWith("FixNumber", translator.translate("Port"), "portIMAP", settings.getValue( "PortIMAP" ), "143"));
        maileingang.add(propWith("FixNumber", translator.translate("Port"), "portIMAPSSL", settings.getValue( "PortIMAPSSL" ), "993"));
        maileingang.add(propWith("FixNumber", translator.translate("Port"), "portPOP3", settings.getValue( "PortPOP3" ), "110"));
        maileingang.add(propWith("FixNumber", translator.translate("Port"), "portPOP3SSL", settings.getValue( "PortPOP3SSL" ), "995"));

        final List<LocalizedKey> resourceList = LocalizedKeyListFactory.getResources();
        // The empty first entry allows no selection. Saved as "", it becomes resID 0 through
        // toInt. This depends on the factory returning a list that accepts insertions.
        resourceList.add( 0, new LocalizedKey("", "") );
        final SelectConfigProperty resources = new SelectConfigProperty(123, "resID", "FixNumber", translator.translate("EmailsGehenAn"), "", "", resourceList );
        ticketerstellung.add(resources);

        final ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
        final List<LocalizedKey> options = LocalizedKeyListFactory.getCategories( svc );
        // An empty category choice is saved as "", which getCategoryId turns into a null id.
        options.add( 0, new LocalizedKey("", "") );
        final SelectConfigProperty categories = new SelectConfigProperty(123, "category", "SimpleText", translator.translate("Kategorie"), "", "", options);
        ticketerstellung.add(categories);

        final List<LocalizedKey> priorityList = LocalizedKeyListFactory.getPriorities( connectionFactory );
        // An empty priority choice is saved as "", which toInt turns into priority 0.
        priorityList.add( 0, new LocalizedKey("", "") );
        final SelectConfigProperty priorities = new SelectConfigProperty(123, "priority", "FixNumber", translator.translate("Priorität"), "", "", priorityList);
        ticketerstellung.add(priorities);

        // The default values here match the fallbacks in toEmailAccount: newUser, createDomain and
        // bundles are true.
        ticketerstellung.add( new BooleanConfigProperty(0, "newUser", "Boolean", translator.translate("NeueNutzer"), null, null, String.valueOf( true)));
        ticketerstellung.add( new BooleanConfigProperty(0, "createDomain", "Boolean", translator.translate("DomäneNutzen"), null, null, String.valueOf( true )));
        ticketerstellung.add( new BooleanConfigProperty(0, "bundles", "Boolean", translator.translate("NonBundle"), null, null, String.valueOf(true)));

        // Puts the translated "noTemplate" label in front of the available template names, then
        // drops null or empty names. For example, names {"a", ""} give the options [label, "a"].
        // The label itself would be dropped if its translation were empty.
        String [] files = AutoMail.availableTemplateNames();
        String [] withEmpty = new String[files.length+1];
        withEmpty[0] = getAccountTemplate( "", translator );
        System.arraycopy(files, 0, withEmpty, 1, files.length);
        final List<LocalizedKey> templateValues = Arrays.asList(withEmpty)
            .stream().filter( name -> name != null && name.length() > 0 )
            .map( name -> new LocalizedKey( name, name ) )
            .collect(Collectors.toList());

        final SelectConfigProperty templates = new SelectConfigProperty(123, "template", "SimpleText", translator.translate("Template"), "", translator.translate("Template.tooltip"), templateValues );
        ticketerstellung.add(templates);

        return rowAction;
    }

    /**
     * Condition actions are evaluated by the form. createDomain is enabled only while newUser is
     * true. The hidden ssl field is set to "true" for either SSL protocol and to "false"
     * otherwise, so it always follows the protocol's suffix.
     */
    private static ArrayList<ConfigConditionAction> generateConditionActions( boolean advanced )
    {
        final ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

        final ConfigCondition c = new ConditionGenerator().createCondition().property("newUser").equals().value( true );
        final ConfigConditionAction cca = new ConfigConditionAction(ConfigConditionAction.Action.Enable, "createDomain", c );
        conditions.add(cca);

        final ConfigCondition imapSsl = new ConditionGenerator().createCondition().property("protocol").equals().value(EmailProtocol.IMAP.name() + SSL_SUFFIX);
        final ConfigCondition pop3Ssl = new ConditionGenerator().createCondition().property("protocol").equals().value(EmailProtocol.POP3.name() + SSL_SUFFIX);

        final ConfigCondition imap = new ConditionGenerator().createCondition().property("protocol").equals().value(EmailProtocol.IMAP.name());
        final ConfigCondition pop3 = new ConditionGenerator().createCondition().property("protocol").equals().value(EmailProtocol.POP3.name());

        final ConfigCondition sslCondition = new ConditionGenerator().createCondition().or(new ConfigCondition[] {imapSsl, pop3Ssl});
        final ConfigConditionAction ccSsl = new ConfigConditionAction(ConfigConditionAction.Action.SetValue, "ssl", sslCondition, "true");
        final ConfigConditionAction ccSslFalse = new ConfigConditionAction(ConfigConditionAction.Action.SetValue, "ssl", new ConditionGenerator().createCondition().not(sslCondition), "false");
        conditions.add(ccSsl);
        conditions.add(ccSslFalse);

        // Each port field is visible only for its own protocol.
        conditions.add(new ConditionGenerator().visibleActionFor(imap, "portIMAP"));
        conditions.add(new ConditionGenerator().visibleActionFor(imapSsl, "portIMAPSSL"));
        conditions.add(new ConditionGenerator().visibleActionFor(pop3, "portPOP3"));
        conditions.add(new ConditionGenerator().visibleActionFor(pop3Ssl, "portPOP3SSL"));

        // In the non-advanced form, six fields each get a visibility condition that compares the
        // field to one fixed string. A field is then shown only while its value equals that
        // string.
        if( !advanced )
        {
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("newUser").equals().value("sdkhgfdsjhdg"), "newUser" ) );
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("createDomain").equals().value("sdkhgfdsjhdg"), "createDomain" ) );
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("template").equals().value("sdkhgfdsjhdg"), "template" ) );
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("bundles").equals().value("sdkhgfdsjhdg"), "bundles" ) );
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("preventPlainAuth").equals().value("sdkhgfdsjhdg"), "preventPlainAuth" ) );
            conditions.add( new ConditionGenerator().visibleActionFor( new ConditionGenerator().createCondition().property("preventNtlmAuth").equals().value("sdkhgfdsjhdg"), "preventNtlmAuth" ) );
        }

        return conditions;
    }

    /**
     * Maps its arguments onto the ConfigProperty constructor with sort id 0 and no tooltip. Note
     * that the constructor takes the key before the type.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value, String placeholder) {
        return new ConfigProperty(0, keyName, type, label, value, null, placeholder);
    }

    /*
     * Checks the connection defined by the given parameters.
     */
    public static String checkEmailAccountConnection( String emailHost, String emailAccountName, String emailPassword, String emailProtokoll, String emailPort, String preventPlainAuth, String preventNtlmAuth )
    {
        EmailAccount account = new EmailAccount();
        account.setHost( emailHost );
        account.setPort( emailPort );
        account.setPasswordDecoded( emailPassword );
        setEmailAccountProtocolAndSsl( account, emailProtokoll );
        account.setAccount( emailAccountName );
        account.setPreventPlainAuth( toBoolean( preventPlainAuth, true ) );
        account.setPreventNtlmAuth( toBoolean( preventNtlmAuth, false ) );
        return checkEmailAccountConnection( account );
    }

    /**
     * Connects to the mail server of the account.
     *
     * @param account the account
     * @return null if the connection works, else the message of the error
     */
    public static String checkEmailAccountConnection( EmailAccount account )
    {
        // The status object collects the store that was opened and any error text, and its error
        // text is the return value.
        final MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();
        try
        {
            Folder folder = MailConnectionCreator.getConnectedFolder( account, status, false );
            if( folder != null )
            {
                // Closing with true expunges messages marked as deleted, as jakarta.mail defines
                // for Folder.close.
                folder.close( true );
            }
        }
        catch( MessagingException e )
        {
            // Only a MessagingException is turned into an error message. Other exceptions leave
            // this method.
            status.setErrorMessage( e.getMessage() );
        }
        finally
        {
            // Runs on success and on failure, so a store that connected is closed even when
            // opening the folder failed. A failure while closing is only logged and does not
            // change the returned message.
            try
            {
                if( status.getStore() != null && status.getStore().isConnected() )
                {
                    status.getStore().close();
                }
            }
            catch( Throwable mex )
            {
                HDLogger.error( mex );
            }
        }
        return status.getErrorMessage();
    }
}
