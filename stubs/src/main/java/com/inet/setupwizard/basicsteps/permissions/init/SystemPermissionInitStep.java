// Stand-in for the platform's system permission init step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.permissions.init;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

/**
 * The setup step that switches system permissions on and sets the master password. The settings are kept in the
 * persistence ("setupwizard/systempermissions"), the password only as salted SHA-256 hash.
 */
public abstract class SystemPermissionInitStep extends SetupStep<SPIStepConfig> {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "systempermissionsinit" );

    private static final String ENTRY = "setupwizard/systempermissions";

    /** The stored login data of the master account. */
    public static class LoginData {

        private final Properties props;

        LoginData( Properties props ) {
            this.props = props;
        }

        /**
         * @return true if a master password is set
         */
        public boolean isPasswordSet() {
            return props.getProperty( "masterpassword" ) != null;
        }

        /**
         * @param password a password
         * @return true if it is the master password
         */
        public boolean isPassword( String password ) {
            String stored = props.getProperty( "masterpassword" );
            return stored != null && stored.equals( hash( props.getProperty( "salt", "" ), password ) );
        }
    }

    private final Permission[] defaultPermissions;

    /**
     * @param defaultPermissions the permissions that every user gets
     */
    public SystemPermissionInitStep( Permission[] defaultPermissions ) {
        this.defaultPermissions = defaultPermissions;
    }

    /**
     * @return the permissions that every user gets
     */
    protected Permission[] getDefaultPermissions() {
        return defaultPermissions;
    }

    /**
     * @return the stored login data of the master account
     */
    protected LoginData getLoginData() {
        return new LoginData( load() );
    }

    /**
     * @param password a password
     * @return whether it is the master password that this step stored
     */
    public static boolean isMasterPassword( String password ) {
        return new LoginData( load() ).isPassword( password );
    }

    /**
     * Adds the login of the master account. Subclasses may leave it out.
     */
    protected void addMasterPasswordLogin() {
    }

    /**
     * Reports a missing master password.
     * @param problems the target
     */
    protected void findProblemWhenNoPasswordGiven( SetupStepProblems problems ) {
        problems.addError( "A master password is needed." );
    }

    @Override
    public SetupStepProblems findProblemsWithConfig( SPIStepConfig config ) {
        SetupStepProblems problems = new SetupStepProblems();
        if( config.getMasterPassword() == null || config.getMasterPassword().isEmpty() ) {
            findProblemWhenNoPasswordGiven( problems );
        }
        return problems;
    }

    @Override
    public void execute( SPIStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        Properties props = load();
        props.setProperty( "activate", Boolean.toString( config.isActivateSystemPermissions() ) );
        if( config.getMasterPassword() != null && !config.getMasterPassword().isEmpty() ) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes( salt );
            String saltText = Base64.getEncoder().encodeToString( salt );
            props.setProperty( "salt", saltText );
            props.setProperty( "masterpassword", hash( saltText, config.getMasterPassword() ) );
        }
        StringBuilder text = new StringBuilder();
        for( String name : props.stringPropertyNames() ) {
            text.append( name ).append( '=' ).append( props.getProperty( name ) ).append( '\n' );
        }
        try {
            Persistence.getInstance().resolve( ENTRY ).setString( text.toString() );
        } catch( UncheckedIOException e ) {
            throw new StepExecutionException( e );
        }
        addMasterPasswordLogin();
    }

    private static Properties load() {
        Properties props = new Properties();
        PersistenceEntry entry = Persistence.getInstance().resolve( ENTRY );
        try {
            String text = entry.getString();
            if( text != null ) {
                for( String line : text.split( "\\R" ) ) {
                    int idx = line.indexOf( '=' );
                    if( idx > 0 ) {
                        props.setProperty( line.substring( 0, idx ), line.substring( idx + 1 ) );
                    }
                }
            }
        } catch( UncheckedIOException e ) {
            // no stored data
        }
        return props;
    }

    private static String hash( String salt, String password ) {
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            return Base64.getEncoder().encodeToString( digest.digest( (salt + password).getBytes( StandardCharsets.UTF_8 ) ) );
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "System permissions";
    }

    @Override
    public boolean hasPendingTasks() {
        return !getLoginData().isPasswordSet();
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 4410 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( SPIStepConfig config ) {
        return this::getStepDisplayName;
    }
}
