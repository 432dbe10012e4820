package com.inet.helpdesk.config;

import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSettingList;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSourceType;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.mail.api.SecurityUtils;
import com.inet.lib.util.Encryption;
import com.inet.mail.MailAuthenticationMethod;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Helper methods to convert server properties between the old and the new format.
 *
 */
public class ServerPropertiesConverter {

    private static final List<String> OUTDATED_KEY_PREFIXES = new ArrayList<String>() {{
        add("jtapi.minvalid");
        add("kostenstelle");
        add("ldap.multicolumns");
        add("ldap.queryattribut");
        add("ldap.replace");
        add("mail.dispatcher");
        add("mail.htmlcrit");
        add("mail.localh");
        add("mail.plainte");
        add("mail.second");
        add("nichteinlesen");
        add("plaintextforced");
        add("searchindex.directory");
        add("autoprocesstimeout");
        add("dataimportstrict");
        add("deadlinemails");
        add("emailheader");
        add("hostalias");
        add("hostdomain");
        add("ldap.numeric");
        add("ldap.stricterror");
        add("mail.unknowndispatch");
        add("maxlistrows");
        add("pleasecontact");
        add("ldap.notemptycolumns");
        add("");
        add("BackendTyp");
        add("");
        add("CompanyName");
        add("Port2");
        add("SerialNumber");
        add("generalLogStream");
        add("host");
        add("jdbc.drivers");
        add("");
        add("port");
        add("statusMailEingang");
        add("mail.imap.fetchsize");
        add("device.");
    }};

    static private final String TICKET_ID_DEF_KEY = "TicketIDdef";

    static private final Map<String, String> FREIFELD_NAMEN = new HashMap<String, String>() {{
        put("AUFTRAGFREI1", FreifeldSourceType.auftrag1.name());
        put("AUFTRAGFREI2", FreifeldSourceType.auftrag2.name());
        put("AUFTRAGFREI3", FreifeldSourceType.auftrag3.name());
        put("AUFTRAGFREI4", FreifeldSourceType.auftrag4.name());
        put("AUFTRAGFREI5", FreifeldSourceType.auftrag5.name());
        put("KENNUNG", FreifeldSourceType.kennung.name());
        put("BENUTZERFREI1", FreifeldSourceType.benutzer1.name());
        put("BENUTZERFREI2", FreifeldSourceType.benutzer2.name());
        put("BENUTZERFREI3", FreifeldSourceType.benutzer3.name());
        put("BENUTZERFREI4", FreifeldSourceType.benutzer4.name());
        put("BENUTZERFREI5", FreifeldSourceType.benutzer5.name());
        put("GERFELD1", FreifeldSourceType.geraet1.name());
        put("GERFELD2", FreifeldSourceType.geraet2.name());
        put("GERFELD3", FreifeldSourceType.geraet3.name());
        put("GERFELD4", FreifeldSourceType.geraet4.name());
        put("GERFELD5", FreifeldSourceType.geraet5.name());
        put("GERFELD6", FreifeldSourceType.geraet6.name());
        put("GERFELD7", FreifeldSourceType.geraet7.name());
        put("GERFELD8", FreifeldSourceType.geraet8.name());
        put("GERFELD9", FreifeldSourceType.geraet9.name());
        put("ABTEILUNG", FreifeldSourceType.abteilung.name());
    }};

    /**
     * Converts the old escalationWarningStatus to the escalation warning action property.
     */
    public static void convertEscalationWarningStatusIfNeeded() {
        try {
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            Integer escaWarningStatus = Integer.valueOf(config.get("escalationWarningStatus", "-1"));
            if (escaWarningStatus > -1) {
                ServerDataConnector sdc = (ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance(ServerDataConnector.class);
                sdc.getAllActions().stream()
                    .filter(a -> a.getStateId() == escaWarningStatus.intValue())
                    .findFirst()
                    .ifPresent(a -> config.put(HDConfigKeys.ESCALATION_WARNING_ACTION.getKey(), "" + a.getId()));
            }
            config.put("escalationWarningStatus", null); //clean old property
        } catch (Exception exc) {
            HDLogger.error(exc);
        }
    }

    // opens the device import definition files
    static InputStreamForFile get = name -> new FileInputStream( name );

    /** Converts the properties from the old format to the new format.
     * @param old The properties in old format
     * @return The properties in new format
     */
    public static Properties toNewFormat(Properties old) {
        Properties props = new Properties();
        Map<String, EmailAccount> accountMap = new HashMap<>();
        Map<String, DatabaseConfigInfo> dbConfigInfoMap = new HashMap<>();
        LdapConnectionInfoMap ldapConfigInfoMap = new LdapConnectionInfoMap();
        OutgoingMailHeaderMap mailHeaders = new OutgoingMailHeaderMap();
        DeviceImportConfigInfoMap deviceImportConfigInfoMap = new DeviceImportConfigInfoMap();
        TicketIdDefList ticketIdDefList = new TicketIdDefList();
        FreifeldSettingList freifelder = new FreifeldSettingList();
        MailResourceToAbsenderAndAliasMap mailResourceToAbsenderMap = new MailResourceToAbsenderAndAliasMap();
        UserImportConfigInfoMap userImportConfigInfoMap = new UserImportConfigInfoMap();
        
        Map<Integer, String> indexToTicketIdDef = new HashMap<>();
        //Handling of database connections over multiple values.
        readDatabaseConnections(old, dbConfigInfoMap);
        
        //Handling of database connections stored on different Keys / Values.
        readGlobalConnections(old, dbConfigInfoMap, ldapConfigInfoMap, userImportConfigInfoMap);
        
        for (Entry<Object, Object>entry : old.entrySet()) {
            String key = (String)entry.getKey();
            
            if (key.startsWith("mail/")) {
                convertMailEntry(key, (String)entry.getValue(), accountMap);
            } else if (key.startsWith("mail.resourceAbs.")) {
                String resName = key.substring("mail.resourceAbs.".length());
                mailResourceToAbsenderMap.setAbsender(resName, (String)entry.getValue());
            } else if (key.startsWith("mail.resourceAbsAlias.")) {
                String resName = key.substring("mail.resourceAbsAlias.".length());
                mailResourceToAbsenderMap.setAlias(resName, (String)entry.getValue());
            } else if (key.startsWith("mailheader.name")) {
                // mapping of all previous mailheader.name/value pairs
                if (!mailHeaders.containsKey(entry.getValue()) && ((String)entry.getValue()).trim().length() > 0) {
                    try {
                        int index = Integer.valueOf(key.substring("mailheader.name".length()));
                        String headerValue = old.getProperty("mailheader.value" + index);
                        mailHeaders.put((String)entry.getValue(), headerValue);
                    } catch (NumberFormatException exc) {
                        HDLogger.error("unknown key " + key);
                    }
                }
            } else if(key.startsWith("device/")) {
                String deviceFileName = key.substring("device/".length());
                if(deviceFileName.contains(".")) {
                    deviceFileName = deviceFileName.substring(0, deviceFileName.indexOf('.'));
                }
                Properties deviceImportProps = getImportDefProps(deviceFileName);
                
                // connection settings of the import definition (keys are lower case)
                String host = deviceImportProps.getProperty("host", "");
                String domaene = deviceImportProps.getProperty("domaene", "");
                String port = deviceImportProps.getProperty("port", "");
                String datasource = deviceImportProps.getProperty("datasource", "");
                String user = deviceImportProps.getProperty("user", "");
                String password = deviceImportProps.getProperty("password", "");
                if(password.length() > 0 && password.charAt(0) == '\u0001') {
                	password = SecurityUtils.decodePassword(password);
                }
                String searchContext = deviceImportProps.getProperty("searchcontext", "");
                DeviceImportConfigInfo deviceImportConfigInfo = DeviceImportConfigInfo.importFrom(deviceImportProps);

                String connectionName = getOrAddConnection(dbConfigInfoMap, ldapConfigInfoMap, "Device", host, domaene, searchContext, port, datasource, user, password);
                deviceImportConfigInfo.setConnectionName(connectionName);
                deviceImportConfigInfo.setLdap("0".equals(datasource) || "6".equals(datasource) ? true : false);
                deviceImportConfigInfoMap.put(deviceFileName, deviceImportConfigInfo);
                
            } else if (key.startsWith("mailheader.value")) {
                // mapping of all previous mailheader.name/value pairs
                try {
                    int index = Integer.valueOf(key.substring("mailheader.value".length()));
                    if (!mailHeaders.containsKey(old.getProperty("mailheader.name" + index))) {
                        String headerName = old.getProperty("mailheader.name" + index);
                        if (headerName != null && headerName.trim().length() > 0) {
                            mailHeaders.put(headerName, (String)entry.getValue());
                        }
                    }
                } catch (NumberFormatException exc) {
                    HDLogger.error("unknown key " + key);
                }
            } else if (key.startsWith(TICKET_ID_DEF_KEY)) {
                try {
                    String indexString = key.substring(TICKET_ID_DEF_KEY.length());
                    int index;
                    if (indexString.length() == 0) {
                        index = 0;
                    } else {
                        index = Integer.valueOf(indexString);
                    }
                    indexToTicketIdDef.put(index, (String)entry.getValue());
                } catch (NumberFormatException exc) {
                    HDLogger.error("unknown key " + key);
                }
            } else if(key.startsWith("ldap")) {
                String value = (String)entry.getValue();
                
                readIntoUserImportConfigInfo(userImportConfigInfoMap, key, value);
            } else if (FREIFELD_NAMEN.containsKey(key.toUpperCase())) {
                try {
                    FreifeldSourceType freifeld = FreifeldSourceType.valueOf(FREIFELD_NAMEN.get(key.toUpperCase()));
                    FreifeldSetting setting = new FreifeldSetting(freifeld);
                    
                    String value = (String)entry.getValue();
                    String[] values = value.split(";");
                    if(values.length >= 2) {
                        String dbName = values[0];
                        if(dbName.isEmpty()) {
                            dbName = "";
                        }
                        setting.setDatabase(dbName);
                        setting.setQueryName(values[1]);
                        if(values.length > 2) {
                            switch(values[2].toLowerCase()) {
                                case "multi": setting.setFreifeldType(FreifeldType.Multi); break;
                                case "editable": setting.setFreifeldType(FreifeldType.Editable); break;
                                case "single":
                                default: setting.setFreifeldType(FreifeldType.Single); break;
                            }
                        }
                    }
                    freifelder.add(setting);
                } catch (IllegalArgumentException exc) {
                    HDLogger.error(exc);
                }
            } else if (key.toLowerCase().equals("attachmentfilepath")) {
                String path = (String)entry.getValue();
                if (!path.isEmpty()) {
                    File attFolder = new File(path);
                    if (attFolder.exists() && attFolder.isDirectory()) {
                        File rootFolder = attFolder.getParentFile();
                        if(rootFolder != null) {
                            try {
                                if(!Files.isWritable(rootFolder.toPath())) {
                                    rootFolder = null;
                                }
                            } catch(InvalidPathException ex) {
                                rootFolder = null;
                            }
                        }
                        
                        if(rootFolder == null) {
                            // new appdata path can not be set, because we couldn't create a (new) folder
                            rootFolder = attFolder;
                        } else {
                            File parallelFolder = new File(rootFolder, ".HelpDeskAppData");
                            if(parallelFolder.exists()) {
                                HDLogger.error(new Throwable("AppDataPath allready exists"));
                            }
                            if(!parallelFolder.exists() && parallelFolder.mkdir()) {
                                rootFolder = parallelFolder;
                            } else {
                                rootFolder = attFolder;
                            }
                        }
                        HDLogger.info("Set " + ConfigKey.APP_DATA_PATH.getKey()+ ": " + rootFolder.getAbsolutePath().toString());
                        props.setProperty(ConfigKey.APP_DATA_PATH.getKey(), rootFolder.getAbsolutePath().toString());
                        props.setProperty("AttachmentFilePath", (String)entry.getValue());
                    } else {
                        HDLogger.error("attachmentfilepath could not be converted: '" + path + "'");
                    }
                }
            } else {
                switch (key.toLowerCase()) {
                    case "defaultlocale":
                        props.put("vm.user.country", entry.getValue());
                        break;
                    case "mail.from":
                    case "mail.users.defabs":
                        if(!"".equals(entry.getValue())) {
                            props.put(ConfigKey.MAIL_SENDER.getKey(), entry.getValue());
                        }
                        break;
                    case "mail.password":
                        String v = (String)entry.getValue();
                        props.put(ConfigKey.MAIL_PASSWORD.getKey(), Encryption.encrypt(getOldPassword(v.toCharArray())));
                        break;
                    case "mail.port":
                        props.put(ConfigKey.MAIL_SMTPPORT.getKey(), entry.getValue());
                        break;
                    case "mail.host":
                        props.put(ConfigKey.MAIL_SMTPHOST.getKey(), entry.getValue());
                        break;
                    case "mail.logofile":
                        if(props.get(ConfigKey.IMPRINT_LOGO_URL.getKey()) != null) {
                            break;
                        }
                    case "logofile":
                        setLogoFileProp(props, entry);
                        break;
                    case "mail.starttls":
                        props.setProperty(HDConfigKeys.MAIL_ENCRYPTION.getKey(), "true".equals(entry.getValue()) ? "STARTTLS" : "NONE");
                        break;
                    case "loginurl":
                        props.put(ConfigKey.PERMISSION_LOGINURL.getKey(), entry.getValue());
                        break;
                    case "loginurl.trustall":
                        props.put(ConfigKey.PERMISSION_LOGINURL_TRUSTALL.getKey(), entry.getValue());
                        break;
                    case "triggerfile":
                        props.put("triggerfile", entry.getValue());
                        break;
                    case "port2":
                        if(!"".equals(entry.getValue())) {
                            props.put(ConfigKey.LISTENER_PORT.getKey(), entry.getValue());
                        }
                        break;
                    case "mail.authentification":
                        if("true".equals(entry.getValue())) {
                            props.put(ConfigKey.MAIL_AUTHENTICATION.getKey(), MailAuthenticationMethod.SMTP.ordinal() + "");
                        }
                        break;
                    case "port":
                        if(!"".equals(entry.getValue())
                                // The PORT settings are used only if no PORT2 is found because the PORT2 is the old PORT setting
                                // and stores the new value in PORT
                                && props.getProperty(ConfigKey.LISTENER_PORT.getKey(), "").isEmpty()) {
                            try{
                                int port = Integer.valueOf((String)entry.getValue());
                                props.setProperty(ConfigKey.LISTENER_PORT.getKey(), (port + 2) + "");
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        break;

                    case "serialnumber":
                        props.put(ConfigKey.LICENSEKEY.getKey(), entry.getValue());
                        break;
                    default:
                        if (!isOutdatedKey(key)) {
                            props.put(key, entry.getValue());
                        }
                        break;
                }
            }
        }
        
        // move to new format:
        if(accountMap.size() > 0) {
            EmailAccountList accounts = new EmailAccountList();
            accounts.addAll(accountMap.values());
            props.setProperty(HDConfigKeys.MAIL_ACCOUNTS.getKey(), accounts.toString());
        }
        if(dbConfigInfoMap.size() > 0) {
            DatabaseConfigInfoList list = new DatabaseConfigInfoList();
            for (Iterator<Entry<String, DatabaseConfigInfo>> it = dbConfigInfoMap.entrySet().iterator(); it.hasNext();) {
                Entry<String, DatabaseConfigInfo> entry = it.next();
                entry.getValue().setDbName(entry.getKey());
                list.add(entry.getValue());
            }
            props.setProperty(HDConfigKeys.DB_CONFIGS.getKey(), list.toString());
        }
        if(ldapConfigInfoMap.size() > 0) {
            props.setProperty(HDConfigKeys.LDAP_CONNECTION_INFOS.getKey(), ldapConfigInfoMap.toString());
        }
        if (userImportConfigInfoMap.size() > 0) {
            for (Iterator<Entry<String, UserImportConfigInfo>> it = userImportConfigInfoMap.entrySet().iterator(); it.hasNext();) {
                final UserImportConfigInfo userImportConfigInfo = it.next().getValue();
                String ldapAnd = userImportConfigInfo.getLdapAndSyntax();
                if (!userImportConfigInfo.isUseUserSyntax() && ldapAnd != null && ldapAnd.length() > 0) {
                    if (ldapAnd.charAt(0) != '(') {
                        ldapAnd = '(' + ldapAnd + ')';
                    }
                    String ldapQuery = "(&(objectClass=organizationalPerson)" + ldapAnd
                            + ")";
                    userImportConfigInfo.setUserSyntax(ldapQuery);
                    userImportConfigInfo.setUseUserSyntax(true);
                }
            }
            props.setProperty(HDConfigKeys.USER_IMPORT_CONFIGS.getKey(), userImportConfigInfoMap.toString());
        }
        if(freifelder.size() > 0) {
            props.setProperty(HDConfigKeys.FREIFELDER.getKey(), freifelder.toString());
        }
        if(mailHeaders.size() > 0) {
            props.setProperty(HDConfigKeys.OUTGOING_MAIL_HEADERS.getKey(), mailHeaders.toString());
        }
        if(deviceImportConfigInfoMap.size() > 0) {
            props.setProperty(HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(), deviceImportConfigInfoMap.toString());
        }
        if(mailResourceToAbsenderMap.size() > 0) {
            props.setProperty(HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey(), mailResourceToAbsenderMap.toString());
        }
        if(indexToTicketIdDef.size() > 0) {
            Integer[] indexArray = indexToTicketIdDef.keySet().toArray(new Integer[]{});
            Arrays.sort(indexArray);
            for (Integer index: indexArray) {
                ticketIdDefList.add(indexToTicketIdDef.get(index));
            }
            props.setProperty(HDConfigKeys.TICKET_ID_DEF_LIST.getKey(), ticketIdDefList.toString());
        }
        
        props.setProperty(ConfigKey.LOG_LEVELS.getKey(), "{\"Reporting\":1, \"Config\":3, \"HelpDesk\":3}");
        
        return props;
    }

    private static void setLogoFileProp(Properties props, Entry<Object, Object> entry) {
        String logofile = (String)entry.getValue();
        if(!"".equals(logofile)) {
            try {
                if(!Paths.get(logofile).isAbsolute()) { // relative paths point into the Templates folder
                    logofile = "Templates/" + logofile;
                }
            } catch (Exception e) {
            	// ignored because logofile is not a file
            }
            props.put(ConfigKey.IMPRINT_LOGO_URL.getKey(), logofile);

        }
    }

    private static String getOldPassword(char[] input) {
        for (int i = 0; i < input.length; i++) {
            input[i] ^= ((char)0x24);
        }
        return new String(input);
    }

    private static boolean isOutdatedKey(String key) {
        return OUTDATED_KEY_PREFIXES.stream().filter(k -> key.toLowerCase().startsWith(k.toLowerCase())).count() > 0;
    }

    private static String getOrAddConnection(Map<String, DatabaseConfigInfo> dbConfigInfoMap, LdapConnectionInfoMap ldapConfigInfoMap, String prefix, String host, String domaene, String searchContext, String port, String datasource, String user,
                                             String decodedPassword) {
        if(decodedPassword.length() > 0 && decodedPassword.charAt(0) == '\u0001') {
            throw new IllegalArgumentException("unexpected password for " + user + " detected while converting ServerProperties!");
        }
        
        String connectionName = null;
        search:
        for (Map.Entry<String, DatabaseConfigInfo> dbConfigInfoEntry: dbConfigInfoMap.entrySet()) {
            DatabaseConfigInfo dbConfigInfo = dbConfigInfoEntry.getValue();
            if (host.equals(dbConfigInfo.getHost()) && 
            		!("0".equals(datasource) || "6".equals(datasource)) &&
                    domaene.equals(dbConfigInfo.getCatalog()) && 
                    port.equals(dbConfigInfo.getPort()) &&
                    datasource.equals(dbConfigInfo.getBackendType() + "") &&
                    user.equals(dbConfigInfo.getUser()) &&
                    //we only have the decoded password to compare
                    (decodedPassword.equals(dbConfigInfo.getEncodedPassword()) || decodedPassword.equals(dbConfigInfo.getDecodedPassword()))) {
                connectionName = dbConfigInfoEntry.getKey();
                break search;
            }
        }
        if(connectionName == null) {
            if(!"0".equals(datasource) && !"6".equals(datasource)) {
                DatabaseConfigInfo newDbConfigInfo = new DatabaseConfigInfo();
                newDbConfigInfo.setHost(host);
                newDbConfigInfo.setPort(port);
                newDbConfigInfo.setUser(user);
                newDbConfigInfo.setCatalog(domaene);
                newDbConfigInfo.setDriver(driverForDatasourceType(datasource));
                newDbConfigInfo.setDecodedPassword(decodedPassword.toCharArray());
    
                String connName = prefix + "";
                if (!host.isEmpty()) {
                    connName += "." + host;
                }
                if (!user.isEmpty()) {
                    connName += "." + user;
                }
                if (!port.isEmpty()) {
                    connName += "." + port;
                }
                dbConfigInfoMap.put(connName, newDbConfigInfo);
                connectionName = connName;
            } else {
                String connName = prefix + "Ldap";
                if (!host.isEmpty()) {
                    connName += "." + host;
                }
                if (!user.isEmpty()) {
                    connName += "." + user;
                }
                if (!port.isEmpty()) {
                    connName += "." + port;
                }
                
                LdapConnectionInfo newLdapConnectionInfo = new LdapConnectionInfo(connName);
                newLdapConnectionInfo.put("host",  host);
                newLdapConnectionInfo.put("user",  user);
                newLdapConnectionInfo.setDecodedPassword(decodedPassword);
                newLdapConnectionInfo.put("port",  port);
                newLdapConnectionInfo.put("datasource",  datasource);
                newLdapConnectionInfo.put("domaene",  domaene);
                newLdapConnectionInfo.setSsl("6".equals(datasource) ? true : false);
                newLdapConnectionInfo.setSearchContext(searchContext);
                
                ldapConfigInfoMap.put(connName, newLdapConnectionInfo);
                connectionName = connName;
            }
        }
        return connectionName;
    }

    private static void readIntoUserImportConfigInfo(UserImportConfigInfoMap userImportConfigInfoMap, String key, String value) {
        for (Iterator<Entry<String, UserImportConfigInfo>> it = userImportConfigInfoMap.entrySet().iterator(); it.hasNext();) {
            UserImportConfigInfo userImportConfigInfo = it.next().getValue();
            switch (key.toLowerCase()) {
                case "ldap.timeoption":
                    userImportConfigInfo.setSchedule(userImportConfigInfo.mapOldSchedule(value));
                    break;
                case "ldap.alle":
                    userImportConfigInfo.setAlle(Boolean.valueOf(value));
                    break;
                case "ldap.reaktivieren":
                    userImportConfigInfo.setReaktivieren(Boolean.valueOf(value));
                    break;
                case "ldap.loeschen":
                    userImportConfigInfo.setLoeschen(Boolean.valueOf(value));
                    break;
                case "ldap.useusersyntax":
                    userImportConfigInfo.setUseUserSyntax(Boolean.valueOf(value));
                    break;
                case "ldap.usersyntax":
                    userImportConfigInfo.setUserSyntax(value);
                    break;
                case "ldap.tabelle":
                    userImportConfigInfo.setTable(value);
                    break;
                case "ldap.selectioncolumns":
                    userImportConfigInfo.setSelektionList(value);
                    break;
                case "ldap.defaultsncolumn":
                    userImportConfigInfo.setDefaultSnColumn(value);
                    break;
                case "ldapandsyntax":
                    userImportConfigInfo.setLdapAndSyntax(value);
                    break;
            }
        }
    }
    
    private static DatabaseType driverForDatasourceType(String datasource) {
        switch (datasource) {
            case "1": return DatabaseType.odbc;
            case "2": return DatabaseType.inetdae7;
            case "4": return DatabaseType.inetora;
            case "5": return DatabaseType.mysql;
        }
        return DatabaseType.inetdae7;
    }

    private static void readGlobalConnections(Properties old, Map<String, DatabaseConfigInfo> dbConfigInfoMap, LdapConnectionInfoMap ldapConfigInfoMap, UserImportConfigInfoMap userImportConfigInfoMap) {
        final String hostProperty = old.getProperty("ldap.host", "");
        final String datasourceProperty = old.getProperty("ldap.DataSource", "");
        final String userProperty = old.getProperty("ldap.user", "");
        String pwProperty = old.getProperty("ldap.password", "");
        if(pwProperty.length() > 0) {
        	if(pwProperty.charAt(0) != '\u0001' && pwProperty.chars().anyMatch((c) -> c < 32)) {
				pwProperty = "" + pwProperty;
			} 
            if(pwProperty.charAt(0) == '\u0001') { // encoded password
                pwProperty = SecurityUtils.decodePassword(pwProperty);
            } 
        }
        
        final String portProperty = old.getProperty("ldap.port", "");
        final String domaeneProperty = old.getProperty("ldap.domaene", "");
        final String searchContextProperty = old.getProperty("ldap.searchContext", "");
        
        // multiple connections are separated by '|'
        String[] hosts = hostProperty.split("\\|");
        if(hosts.length == 0) {
            hosts = new String[] { "" };
        }
        
        String[] users = userProperty.split("\\|");
        if(users.length == 0) {
            users = new String[] { "" };
        }
        
        String[] decodedPws = pwProperty.split("\\|");
        if(decodedPws.length == 0) {
            decodedPws = new String[] { "" };
        }
        
        String[] domains = domaeneProperty.split("\\|");
        if(domains.length == 0) {
            domains = new String[] { "" };
        }
        
        for (int i = 0; i < hosts.length; i++) { //Setup data connections if there are any.
            String host = hosts[i];
            if(host.length() == 0) { // To prevent creating empty connections.
                continue;
            }
            String user = users.length > i ? users[i] : users[users.length - 1]; //Get user for host or use last user.
            String decodedPw = decodedPws.length > i ? decodedPws[i] : decodedPws[decodedPws.length - 1]; //Get pw for host or use last pw.
            String domaene = domains.length > i ? domains[i] : domains[domains.length - 1]; //Get domaene for host or use last domaene
            
            String connectionName = getOrAddConnection(dbConfigInfoMap, ldapConfigInfoMap, "User", host, domaene, searchContextProperty, portProperty, datasourceProperty, user, decodedPw);
            
            UserImportConfigInfo info = new UserImportConfigInfo();
            info.setUid(UUID.randomUUID().toString());
            info.setConnectionName(connectionName);
            info.setLdap("0".equals(datasourceProperty) || "6".equals(datasourceProperty) ? true : false);

            if(i == 0) {
                info.setName("Default");
            } else {
                info.setName("Default" + i);
            }
            
            userImportConfigInfoMap.put(info.getName(), info);
        }
    }

    private static void readDatabaseConnections(Properties old, Map<String, DatabaseConfigInfo> dbConfigInfoMap) {
        for (Entry<Object, Object>entry : old.entrySet()) {
            String key = (String)entry.getKey();
            
            if (key.startsWith("")) {
                convertDbsEntry(key.substring(4), (String)entry.getValue(), dbConfigInfoMap);
            }
        }
    }

    private static void convertDbsEntry(String key, String value, Map<String, DatabaseConfigInfo> dbConfigInfoMap) {
        int idx = key.lastIndexOf('.');
        if (idx < 0) {
            return;
        }
        String name = key.substring(0, idx);
        
        DatabaseConfigInfo account = dbConfigInfoMap.get(name);
        if (account == null) {
            account = new DatabaseConfigInfo();
            account.setDbName(name);
            dbConfigInfoMap.put(name, account);
        }
        String propName = key.substring(idx + 1);
        if ("password".equals(propName)) {
            if(value.length() > 0 && value.charAt(0) == '\u0001') {
                // an old encoded password is stored Base64 wrapped
                account.setEncodedPassword(new String(Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            } else {
                account.setDecodedPassword(value.toCharArray());
            }
        } else if ("url".equals(propName)) {
            account.setCustomUrl(value);
        } else if ("user".equals(propName)) {
            account.setUser(value);
        } else if ("host".equals(propName)) {
            account.setHost(value);
        } else if ("port".equals(propName)) {
            account.setPort(value);
        } else if ("".equals(propName)) {
            account.setSid(value);
        } else if ("catalog".equals(propName)) {
            account.setCatalog(value);
        } else if ("driver".equals(propName)) {
            account.setDriver(DatabaseType.valueOf(value));
        }
    }

    private static Properties getImportDefProps(final String blIdName) {
        Properties props = new Properties();
        
        try {
            if (blIdName != null) {
                InputStream is = null;
                try {
                    is = get.streamForRelativeFileName(blIdName);
                } catch (FileNotFoundException e) {
                    HDLogger.error(e);
                }
                if (is != null) {
                    props.load(is);
                    Properties lowercaseProps = new Properties();
                    props.entrySet().stream().forEach(e -> lowercaseProps.setProperty(String.valueOf(e.getKey()).toLowerCase(), String.valueOf(e.getValue())));
                    props = lowercaseProps;
                    is.close();
                }
            }
        } catch (Throwable e) {
            HDLogger.error(e);
        }
        return props;
    }
    
    private static void convertMailEntry(String key, String value, Map<String, EmailAccount> accounts) {
        int idx = key.lastIndexOf('.');
        if (idx < 0) {
            return;
        }
        String name = key.substring(0, idx);
        
        EmailAccount account = accounts.get(name);
        if (account == null) {
            account = new EmailAccount();
            accounts.put(name, account);
        }
        String propName = key.substring(idx + 1);
        if ("account".equals(propName)) {
            account.setAccount(value);
        } else if ("password".equals(propName)) {
            if(value.length() > 0) {
				if(value.charAt(0) != '\u0001' && value.chars().anyMatch(c -> c < 32)) {
					value = "" + value;
				}
				if(value.charAt(0) == '\u0001') {
					account.setPasswordEncoded(new String(Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8)),
									StandardCharsets.UTF_8));
				} else {
					account.setPasswordDecoded(value);
				}
			}
        } else if ("from".equals(propName)) {
            account.setFrom(value);
        } else if ("bezeich".equals(propName)) {
            account.setFromName(value);
        } else if ("kategorie".equals(propName)) {
            account.setCategory(value);
        } else if ("noBundles".equals(propName)) {
            account.setNoBundles(value);
        } else if ("template".equals(propName)) {
            int dotIndex = value.lastIndexOf('.');
            if (dotIndex > -1) {
                value = value.substring(0, dotIndex);
            }
            account.setTemplate(value);
        } else if ("errorMessage".equals(propName)) {
            account.setErrorMessage(value);
        } else if ("host".equals(propName)) {
            account.setHost(value);
        } else if ("port".equals(propName)) {
            account.setPort(value);
        } else if ("imapProtokoll".equals(propName)) {
            account.setProtocol(value);
        } else if ("ssl".equals(propName)) {
            account.setSSL(value);
        } else if ("directory".equals(propName)) {
            account.setDirectory(value);
        } else if ("newuser".equals(propName)) {
            account.setNewUser(value);
        } else if ("newDomainGeb".equals(propName)) {
            account.setCreateDomain(value);
        } else if ("prioritaet".equals(propName)) {
            account.setPriority(value);
        } else if ("ressource".equals(propName)) {
            account.setResID(value);
        }
    }

    private static void convertTicketIdDefList(TicketIdDefList list, Properties old) {
        for (int i = 0; i < list.size(); i++) {
            if(i > 0) {
                old.setProperty(TICKET_ID_DEF_KEY + i, list.get(i));
            } else {
                old.setProperty(TICKET_ID_DEF_KEY, list.get(i));
            }
        }
        
    }

    private static void convertEmailAccounts(EmailAccountList accounts, Properties old) {
        for (EmailAccount account: accounts) {
            String base = "mail/" + account.getAccount() + '.';
            putNonNull(old, base, "account", account.getAccount());
            putNonNull(old, base, "password", account.getPasswordEncoded());
            putNonNull(old, base, "from", account.getFrom());
            putNonNull(old, base, "bezeich", account.getFromName());
            putNonNull(old, base, "kategorie", account.getCategory());
            putNonNull(old, base, "noBundles", account.getNoBundles());
            putNonNull(old, base, "template", account.getTemplate());
            putNonNull(old, base, "errorMessage", account.getErrorMessage());
            putNonNull(old, base, "host", account.getHost());
            if(account.getPort() > 0) {
                putNonNull(old, base, "port", String.valueOf(account.getPort()));
            }
            putNonNull(old, base, "imapProtokoll", String.valueOf(account.getProtocol()));
            putNonNull(old, base, "ssl", String.valueOf(account.getSSL()));
            putNonNull(old, base, "directory", account.getDirectory());
            putNonNull(old, base, "newuser", String.valueOf(account.getNewUser()));
            putNonNull(old, base, "newDomainGeb", String.valueOf(account.getCreateDomain()));
            if(account.getPriority() > 0) {
                putNonNull(old, base, "prioritaet", String.valueOf(account.getPriority()));
            }
            if(account.getResID() > 0) {
                putNonNull(old, base, "ressource", String.valueOf(account.getResID()));
            }
        }
    }

    private static void convertResourceToAbsenderAndAliasMap(MailResourceToAbsenderAndAliasMap map, Properties old) {
        Set<Entry<String, String>> entries = map.entrySet();
        for (Entry<String, String> entry: entries) {
            if (entry.getKey().startsWith("abs.")) {
                putNonNull(old, "mail.resourceAbs.", entry.getKey().substring(4), entry.getValue());
            } else if(entry.getKey().startsWith("")){
                putNonNull(old, "mail.resourceAbsAlias.", entry.getKey().substring(4), entry.getValue());
            }
        }
    }
    
    private static void convertDbConfigs(DatabaseConfigInfoList list, Properties old) {
        for (DatabaseConfigInfo account: list) {
            String base = "" + account.getDbName() + '.';
            putNonNull(old, base, "user", account.getUser());
            putNonNull(old, base, "password", account.getEncodedPassword());
            putNonNull(old, base, "url", account.getUrl());
            putNonNull(old, base, "", account.getSid());
            putNonNull(old, base, "host", account.getHost());
            putNonNull(old, base, "catalog", account.getCatalog());
            putNonNull(old, base, "driver", account.getDriver().name());
            putNonNull(old, base, "port", account.getPort());
        }
    }

    private static void convertMailHeaders(OutgoingMailHeaderMap headers, Properties old) {
        Object[] array = headers.keySet().toArray();
        Arrays.sort(array);
        int i = 0;
        for (Object key: array) {
            String value = headers.get(key);
            putNonNull(old, "mailheader.name" + i, "", key.toString());
            putNonNull(old, "mailheader.value" + i, "", value);
            i++;
        }
    }

    private static void putNonNull(Properties props, String baseKey, String key, String value) {
        if (value != null) {
            props.setProperty(baseKey + key, value);
        }
    }
    
    /** Converts the properties from the new format to the old format.
     * @param newProps The properties in new format
     * @return The properties in old format
     */
    public static Properties toOldFormat(Properties newProps) {
        Properties props = new Properties();
        
        for (Entry<Object, Object> entry: newProps.entrySet()) {
            String key = (String)entry.getKey();
            if (key.equals(HDConfigKeys.MAIL_ACCOUNTS.getKey())) {
                EmailAccountList accounts = EmailAccountList.valueOf((String)entry.getValue());
                convertEmailAccounts(accounts, props);
            } else if (key.equals(HDConfigKeys.DB_CONFIGS.getKey())) {
                DatabaseConfigInfoList list = DatabaseConfigInfoList.valueOf((String)entry.getValue());
                convertDbConfigs(list, props);
            } else if (key.equals(HDConfigKeys.OUTGOING_MAIL_HEADERS.getKey())) {
                OutgoingMailHeaderMap mailHeaders = OutgoingMailHeaderMap.valueOf((String)entry.getValue());
                convertMailHeaders(mailHeaders, props);
            } else if (key.equals(HDConfigKeys.TICKET_ID_DEF_LIST.getKey())) {
                TicketIdDefList list = TicketIdDefList.valueOf((String)entry.getValue());
                convertTicketIdDefList(list, props);
            } else if (key.equals(HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.getKey())) {
                MailResourceToAbsenderAndAliasMap map = MailResourceToAbsenderAndAliasMap.valueOf((String)entry.getValue());
                convertResourceToAbsenderAndAliasMap(map, props);
            } else {
                props.put(key, entry.getValue());
            }
        }
        
        return props;
    }
    
    interface InputStreamForFile {

        /**
         * @param name the relative file name
         * @return {@link InputStream} to the file or null
         * @throws FileNotFoundException if the file does not exist
         */
        InputStream streamForRelativeFileName( String name ) throws FileNotFoundException;
        
    }

}
