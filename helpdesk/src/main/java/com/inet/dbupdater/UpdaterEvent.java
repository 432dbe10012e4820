package com.inet.dbupdater;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.dbupdater.i18n.DbUpdaterLocalizedParameter;

/**
 * One step of a database update: its number, the count of all steps, and a message key with parameters that
 * describes it.
 */
public class UpdaterEvent {

    private static final String BUNDLE = "com.inet.dbupdater.i18n.LanguageResources";

    private int            currentJob;

    private int            jobCount;

    private final String   key;

    private final Object[] params;

    /**
     * @param currentJob the number of the step
     * @param key the message key
     */
    public UpdaterEvent( int currentJob, String key ) {
        this( currentJob, key, null );
    }

    /**
     * @param currentJob the number of the step
     * @param key the message key
     * @param params the parameters of the message
     */
    public UpdaterEvent( int currentJob, String key, Object[] params ) {
        this.currentJob = currentJob;
        this.key = key;
        this.params = params;
    }

    /**
     * A detail of the current step.
     * @param key the message key
     * @param params the parameters of the message
     */
    public UpdaterEvent( String key, Object[] params ) {
        this( 0, key, params );
    }

    /**
     * @return the number of the step
     */
    public int getCurrentJob() {
        return currentJob;
    }

    void setCurrentJob( int currentJob ) {
        this.currentJob = currentJob;
    }

    /**
     * @return the count of all steps known when the event was sent
     */
    public int getJobCount() {
        return jobCount;
    }

    void setJobCount( int jobCount ) {
        this.jobCount = jobCount;
    }

    /**
     * @return the message key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param locale the language
     * @return the text that describes the step, from the updater's language resources if they hold the key
     */
    public String getCurrentJobName( Locale locale ) {
        StringBuilder b = new StringBuilder( translate( key, locale ) );
        if( params != null ) {
            for( Object param : params ) {
                b.append( ' ' ).append( param instanceof DbUpdaterLocalizedParameter ? translate( ((DbUpdaterLocalizedParameter)param).getKey(), locale ) : String.valueOf( param ) );
            }
        }
        return b.toString();
    }

    private static String translate( String key, Locale locale ) {
        try {
            return ResourceBundle.getBundle( BUNDLE, locale == null ? Locale.getDefault() : locale ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }

    @Override
    public String toString() {
        return currentJob + "/" + jobCount + " " + getCurrentJobName( Locale.ENGLISH );
    }
}
