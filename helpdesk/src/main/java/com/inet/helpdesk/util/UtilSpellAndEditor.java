package com.inet.helpdesk.util;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.spell.DbUserDictionary;
import com.inet.jortho.LanguageChangeEvent;
import com.inet.jortho.LanguageChangeListener;
import com.inet.jortho.SpellChecker;

import inet.HelpDeskClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Util class for spellchecker
 */
public class UtilSpellAndEditor {

    /** 
     * Minimum text length for containing text 
     */
    public static final int MIN_TEXT_LENGTH = 1;
    

    /**
     * Kreiert den Spellchecker, setzt Laender und User-dependent Dictionaries.
     * @param instance the client
     */
    public static void initSpellChecker(final HelpDeskClient instance) {

        try {
            SpellChecker.setApplicationName( "i-net HelpDesk" );
            SpellChecker.setUserDictionaryProvider( new DbUserDictionary( instance ) );
            // The starting language is the one stored under the "SpellLanguage" user option. For a
            // base URL ending in "/", the concatenated URL here and the relative URL below resolve
            // to the same address.
            SpellChecker.registerDictionaries( new URL(instance.getBaseUrl() + "dictionaries/"), instance.getUserOption( "SpellLanguage" ));
            SpellChecker.setCustomDictionaryProvider( new SpecificWordsDictionary( new URL( instance.getBaseUrl(),
                    "dictionaries/" )) );
            // store the language selected for the SpellChecker in the user options
            LanguageChangeListener spellCheckerChangeListener = new LanguageChangeListener()
            {
                public void languageChanged( LanguageChangeEvent ev ) {

                    // The chosen locale, e.g. "de_DE", is stored under the same key that
                    // registration reads, so the next start uses it.
                    instance.setUserOption( "SpellLanguage" , ev.getCurrentLocale().toString());
                }
            };
            SpellChecker.addLanguageChangeLister( spellCheckerChangeListener );
        } catch( MalformedURLException e) {
            // A malformed base URL skips the rest of the setup, including the language listener,
            // and is only logged.
            HelpDeskClient.stacktraceOut(e, "SpellChecker", instance);
        }
        
    }

    /**
     * Converts the given text with HtmlConverter.text2html.
     * 
     * @param html the input text
     * @return the converted text
     */
    public static String htmlToText(String html) {
        
        String returnValue = HtmlConverter.text2html(html, null);
        
        return returnValue;
    }

    /**
     * Checks whether this Editor contains any text
     * @param edi the editor
     * @return true if there is any text
     */
    public static boolean containsText(BaseEditor edi) {
        
        // Uses the editor's own HTML mode, ignores images and needs at least MIN_TEXT_LENGTH
        // characters.
        return contentAvailable( edi.getText(), edi.isHtml(), false, MIN_TEXT_LENGTH );
    }

    /**
     * Checks whether the given html content contains any text
     * @param content html content
     * @param html true if content should interpreted as html content
     * @param includeImage true if any image should mark the content as non empty
     * @param minChars at least this number of non whitespace characters are required
     * @return true if there is any text, false otherwise
     */
    public static boolean contentAvailable( String content, boolean html, boolean includeImage, int minChars) {

        // Null never counts as content, whatever minChars is.
        if( content == null) {
            return false;
        }
        
        String test;
        if( html ) {
            test = HtmlConverter.html2text( content ).trim();
        } else {
            test = content;
        }
        // Only the ends are trimmed, so inner spaces count towards minChars: "a b" has length 3.
        test = test.replace( '\n', ' ' );
        boolean result = test.trim().length() >= minChars;
        
        // The image check applies only to HTML with includeImage set. It searches the raw content
        // case-insensitively for "<img " including the trailing space.
        if( !result && html && includeImage) {
            result = content.toLowerCase().contains( "<img " );
        }
        
        return result;
    }

    /**
     * sets defaults on some editor
     * 
     * @param instance client class
     * @param edi editor to set
     */
    public static void setEditorDefaults(HelpDeskClient instance, BaseEditor edi ) {
        // setting default font on editor
        edi.setDefaultFont( instance.getDefaultFont() );
        edi.setTextAntiAlias( instance.getFontAntiAlias() );
        
        // Bit 0 of opt_UsePlaintext selects plain text, and the default 0 means HTML. Example: 1
        // or 3 gives plain text, 2 gives HTML.
        if( ( instance.getSystemPropertyInt("opt_UsePlaintext", 0)&1) == 0) {
            // plain text option not set: use html
            edi.setText("", true);
        } else {
            // plain text
            edi.setText("", false);
        }

        
    }

}
