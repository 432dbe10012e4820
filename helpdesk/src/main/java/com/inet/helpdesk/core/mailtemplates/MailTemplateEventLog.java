package com.inet.helpdesk.core.mailtemplates;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This enumeration provides all types of eventlog messages concerning mailtemplates.
 */
public enum MailTemplateEventLog
{
    /** A template was added to a set */
    MailTemplateAdded,
    /** A template of a set was changed */
    MailTemplateChanged,
    /** A template of a set was deleted */
    MailTemplateDeleted,
    /** A mailset was deleted */
    MailTemplateSetDeleted,
    /** A mailtemplate of a language was deleted */
    MailTemplateLangDeleted,
    /** A mailset was added */
    MailTemplateSetAdded,
    /** A mailtemplate of a new language was added */
    MailTemplateLangAdded;

    /**
     * All constants share one event log registered under the name "helpdesktemplate".
     */
    private static final EventLog<MailTemplateEventLog> EVENT_LOG = EventLog.register( "helpdesktemplate" );


    /**
     * Adds an entry to the eventLog.
     *
     * @param mailtemplate The mailtemplate to log.
     * @param type The type of the mailtemplate to be logged (html or txt).
     */
    public void log( MailTemplateData mailtemplate, @Nonnull MailTemplatesManager.ExtType type )
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();

        Map<String, String> data = new HashMap<>();
        data.put( "Name", mailtemplate.getName() );
        data.put( "Set", mailtemplate.getSet() );
        data.put( "Lang", mailtemplate.getLang() );
        data.put( "Format", type.name() );

        // The message key is built from the constant name, e.g. "eventlog.MailTemplateAdded.type".
        // Its arguments are the template name and the translated format label,
        // "eventlog.format.html" or "eventlog.format.txt".
        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + name() + ".type", mailtemplate.getName(), DefaultMailTemplates.MSG.getMsg( "eventlog.format." + type.name() ) );
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), mailtemplate.getName() );
    }

    /**
     * Compares the old and new mailtemplate and logs the changes
     *
     * @param data The new mailtemplate.
     * @param oldData The old mailtemplate
     */
    public static void logChanges(MailTemplateData data, MailTemplateData oldData)
    {
        // Each format is checked on its own, so one call can log up to two entries, one for html
        // and one for txt. Empty to filled logs Added, filled to empty logs Deleted, and differing
        // filled content logs Changed. Unchanged or still-empty content logs nothing. oldData must
        // not be null.
        if(StringFunctions.isEmpty( oldData.getHtmlData() ) && !StringFunctions.isEmpty( data.getHtmlData() ))
        {
            MailTemplateEventLog.MailTemplateAdded.log(data, MailTemplatesManager.ExtType.html);
        }
        if(StringFunctions.isEmpty( oldData.getTextData() ) && !StringFunctions.isEmpty( data.getTextData() ))
        {
            MailTemplateEventLog.MailTemplateAdded.log(data, MailTemplatesManager.ExtType.txt);
        }
        if(!StringFunctions.isEmpty( oldData.getHtmlData() ) && StringFunctions.isEmpty( data.getHtmlData() ))
        {
            MailTemplateEventLog.MailTemplateDeleted.log(data, MailTemplatesManager.ExtType.html);
        }
        if(!StringFunctions.isEmpty( oldData.getTextData() ) && StringFunctions.isEmpty( data.getTextData() ))
        {
            MailTemplateEventLog.MailTemplateDeleted.log(data, MailTemplatesManager.ExtType.txt);
        }
        // The equals is reached only when both sides are non-empty.
        if(!StringFunctions.isEmpty( oldData.getHtmlData() ) && !StringFunctions.isEmpty( data.getHtmlData() ) &&
                !oldData.getHtmlData().equals( data.getHtmlData() ))
        {
            MailTemplateEventLog.MailTemplateChanged.log(data, MailTemplatesManager.ExtType.html);
        }
        if(!StringFunctions.isEmpty( oldData.getTextData() ) && !StringFunctions.isEmpty( data.getTextData() ) &&
                !oldData.getTextData().equals( data.getTextData() ))
        {
            MailTemplateEventLog.MailTemplateChanged.log(data, MailTemplatesManager.ExtType.txt);
        }
    }

    /**
     * Adds an entry to the eventLog.
     *
     * @param setName The name of the set.
     */
    public void logSet( String setName )
    {
        String setDisplay = setName;
        // setName must not be null. Only the displayed text is localized; the data map keeps the
        // raw set name.
        if( setName.equals( "default" ) )
        {
            setDisplay = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }
        Map<String, String> data = new HashMap<>();
        data.put( "Set", setName );

        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), setDisplay );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), setDisplay );
    }


    /**
     * Adds an entry to the eventLog.
     *
     * @param setName The name of the set.
     * @param langName The name of the language.
     */
    public void logLang( String setName, String langName )
    {
        // setName is replaced by the localized label here, so the data map below records that
        // label instead of "default".
        if( setName.equals( "default" ) )
        {
            setName = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }

        String langDisplay = langName;
        if( langName.equals( "default" ) )
        {
            langDisplay = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }
        else
        {
            //set display name
            List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages( Set.of() );
            // An additional language is shown by its display name; a key that is not found is
            // shown as it is.
            Optional<LocalizedKey> first = additionalLanguages.stream().filter( l -> l.getKey().equals( langName ) ).findFirst();
            if( first.isPresent() )
            {
                langDisplay = first.get().getDisplayName();
            }
        }

        Map<String, String> data = new HashMap<>();
        data.put( "Set", setName );
        data.put( "Lang", langName );

        // The message arguments are the language first, then the set.
        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), langDisplay, setName );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), langDisplay );
    }
}
