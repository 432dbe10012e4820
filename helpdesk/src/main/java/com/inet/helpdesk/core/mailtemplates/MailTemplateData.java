package com.inet.helpdesk.core.mailtemplates;

import com.inet.annotations.InternalApi;

/**
 * This Class contains the mailtemplate datas.
 *
 */
@InternalApi
public class MailTemplateData
{
    /**
     * Text and html stay null until they are set, and either may be absent. MailTemplateEventLog
     * treats an empty value as no template in that format.
     */
    private String textData;

    private String htmlData;

    private String name;

    /**
     * Set and language both start as "default", and MailTemplateEventLog shows that value as a
     * localized label.
     */
    private String set = "default";

    private String lang = "default";

    /**
     * This is only a flag: setting html neither regenerates the text nor changes this value.
     */
    private boolean isTextGenerated = false;

    /**
     * Only the name is given here; set and lang keep "default" unless they are changed.
     */
    public MailTemplateData(String name)
    {
        this.name = name;
    }

    /**
     * @return the mailTemplate in text
     */
    public String getTextData()
    {
        return textData;
    }

    /**
     * @return the mailTemplate in html
     */
    public String getHtmlData()
    {
        return htmlData;
    }

    /**
     * @return the name of the mailTemplate
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name of the set of the mailTemplate
     */
    public String getSet()
    {
        return set;
    }

    /**
     * @return the name of the language of the mailTemplate
     */
    public String getLang()
    {
        return lang;
    }

    /**
     * Set the html-Data.
     *
     * @param htmlData - the given html-Data.
     */
    public void setHtmlData( String htmlData )
    {
        this.htmlData = htmlData;
    }

    /**
     * Set the txt-Data.
     *
     * @param textData - the given txt-Data.
     */
    public void setTextData( String textData )
    {
        this.textData = textData;
    }

    /**
     * Set the name.
     *
     * @param name - the given name.
     */
    public void setName( String name )
    {
        // Unlike the key of a MailTemplate, this name can change after construction.
        this.name = name;
    }

    /**
     * Set the set.
     *
     * @param set - the given set-name.
     */
    public void setSet( String set )
    {
        this.set = set;
    }


    /**
     * Set the language.
     *
     * @param lang - the given language-name.
     */
    public void setLang( String lang )
    {
        this.lang = lang;
    }

    /**
     * @return if the text is generated from the html
     */
    public boolean isTextGenerated()
    {
        return this.isTextGenerated;
    }

    /**
     * Set whether the text is generated from the html.
     *
     * @param isTextGenerated Indicates if the text was is generated from the html.
     */
    public void setTextGenerated( boolean isTextGenerated )
    {
        this.isTextGenerated = isTextGenerated;
    }
}
