package com.inet.helpdesk.core.mailtemplates;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

/**
 * This class contains one template as text or html (or both)
 *
 */
@InternalApi
public class MailTemplate implements NamedExtension
{
    /**
     * The key serves as the extension name and as the suffix of the description message. It never
     * changes after construction.
     */
    private final String key;

    /**
     * In the default templates, this is one of the TO_TYP_ strings from DefaultMailTemplates.
     */
    private String responseTo;

    private boolean includeProducer;

    private boolean subTemplate;

    private String typeDescription;


    /**
     * @param key the key for the specific mails.
     * @param responseTo from whom the mail was received ("user","resource","dispatcher").
     * @param typeDescription the key for the specific mail.
     */
    public MailTemplate(String responseTo, String key, String typeDescription)
    {
        // Argument order is responseTo, key, typeDescription. By default the producer is not shown
        // and the template is not a sub template.
        this(responseTo, key, typeDescription, false, false);
    }

    /**
     * @param key the key for the specific mails.
     * @param responseTo from whom the mail was received ("user","resource","dispatcher").
     * @param typeDescription the key for the specific mail.
     * @param includeProducer Whether the creator of the mail has to be shown in the UI.
     */
    public MailTemplate(String responseTo, String key, String typeDescription, boolean includeProducer)
    {
        this(responseTo, key, typeDescription, includeProducer, false);
    }

    /**
     * @param key the key for the specific mails.
     * @param responseTo from whom the mail was received ("user","resource","dispatcher").
     * @param typeDescription the key for the specific mail.
     * @param includeProducer Whether the creator of the mail has to be shown in the UI.
     * @param subTemplate whether it is a subtemplate (ignored for some aggregation process)
     */
    public MailTemplate(String responseTo, String key, String typeDescription, boolean includeProducer, boolean subTemplate)
    {
        this.responseTo = responseTo;
        this.key = key;
        this.typeDescription = typeDescription;
        this.includeProducer = includeProducer;
        this.subTemplate = subTemplate;
    }


    /**
     * Templates with the same key share one extension name, as the two "automahn" defaults do.
     */
    @Override
    public String getExtensionName()
    {
        return key;
    }

    /**
     * @return the kind of mail, from whom the response is required (e.g. "user","resource") .
     */
    public String getResponseTo()
    {
        return responseTo;
    }


    /**
     * @return the mail should shown in the UI and the sender is important
     */
    public boolean isIncludeProducer()
    {
        return includeProducer;
    }


    /**
     * @return true if it is a subtemplate (mail template that is only used for inclusion in other templates).
     */
    public boolean isSubTemplate()
    {
        return subTemplate;
    }

    /**
     * @return a key that identifies the type of mail.
     */
    public String getTypeDescription()
    {
        return typeDescription;
    }


    /**
     * Returns the description of the template in the deployed language
     * @return description of the template
     */
    public String getDescription()
    {
        // For the key "beenden", the message looked up is "mailtemplates.defaults.beenden".
        return DefaultMailTemplates.MSG.getMsg( "mailtemplates.defaults." + this.key );
    }

}
