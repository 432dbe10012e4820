/*
 * Builds and checks a task-planner select field for choosing a knowledge base language.
 * createLanguageField offers a blank placeholder and then each concrete language, and
 * validateLanguage accepts only one of those same concrete keys, so offered and accepted values
 * agree through isConcreteLanguage.
 */
package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.SelectField;

import java.util.ArrayList;
import java.util.List;

final class KnowledgeBaseLanguageFieldSupport {

    private KnowledgeBaseLanguageFieldSupport() {
    }

    static SelectField createLanguageField( String id, String label, List<Entry> languages ) {
        ArrayList<LocalizedKey> options = new ArrayList<>();
        // The empty-key placeholder is preselected below, so an untouched field holds "", which
        // validateLanguage rejects.
        options.add( new LocalizedKey( "",
            KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.language.select" ) ) );
        // A null list leaves only the placeholder.
        if( languages != null ) {
            languages.stream()
                .filter( KnowledgeBaseLanguageFieldSupport::isConcreteLanguage )
                .map( entry -> new LocalizedKey( entry.getStringKey(), entry.getDisplayName() ) )
                .forEach( options::add );
        }
        SelectField field = new SelectField( id, label, options );
        field.setValue( "" );
        return field;
    }

    static void validateLanguage( String languageId, List<Entry> languages ) throws ValidationException {
        boolean found = languages != null && languages.stream()
            .filter( KnowledgeBaseLanguageFieldSupport::isConcreteLanguage )
            .anyMatch( language -> languageId != null && languageId.equals( language.getStringKey() ) );
        // Null, blank or unlisted ids all raise the same localized error; a null list makes every
        // id unlisted.
        if( languageId == null || languageId.trim().isEmpty() || !found ) {
            throw new ValidationException( KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.error.language" ) );
        }
    }

    private static boolean isConcreteLanguage( Entry entry ) {
        if( entry == null ) {
            return false;
        }
        String key = entry.getStringKey();
        // Null, empty and "xx" keys are neither offered nor accepted.
        return key != null && !key.isEmpty() && !"xx".equals( key );
    }
}
