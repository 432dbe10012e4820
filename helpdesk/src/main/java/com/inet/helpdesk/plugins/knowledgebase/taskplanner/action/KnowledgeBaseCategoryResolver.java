/*
 * Checks and resolves the category setting of the create-article action. A value is one of: empty
 * or a none marker, either spelling of the ticket-category placeholder, a numeric category ID, or
 * a backslash-separated category path. validate applies these rules when the action is configured.
 * resolve turns a value into a live category at run time, after the action has substituted
 * placeholders. Both treat deleted categories as missing.
 */
package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;

import javax.annotation.Nullable;

final class KnowledgeBaseCategoryResolver
{

    static final String TICKET_CATEGORY_ID_PLACEHOLDER = "{ticket.category.id}";

    static final String TICKET_CATEGORY_ID_PLACEHOLDER_SQUARE = "[ticket.category.id]";

    private KnowledgeBaseCategoryResolver()
    {
    }

    static void validate( @Nullable String categoryValue ) throws ValidationException
    {
        // This first check guarantees a non-null value for the trim below.
        if( isNoneCategorySelection( categoryValue ) )
        {
            throw new ValidationException(
                    KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.error.category" ) );
        }

        String trimmedValue = categoryValue.trim();
        // The exact ticket-category placeholder is accepted without a lookup, since its value is
        // only known per ticket. Any other brace or bracket is rejected, so no other placeholder
        // can be used for the category.
        if( isTicketCategoryIdPlaceholder( trimmedValue ) )
        {
            return;
        }
        if( containsPlaceholder( trimmedValue ) )
        {
            throw new ValidationException(
                    KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.error.categoryplaceholder" ) );
        }

        CategoryVO category = resolve( trimmedValue );
        // The two errors differ: an unknown or deleted category gives categorynotfound, while a
        // category with ID 0 gives the plain category error.
        if( category == null || category.isDeleted() )
        {
            throw new ValidationException(
                    KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.error.categorynotfound" ) );
        }
        if( category.getId() == 0 )
        {
            throw new ValidationException(
                    KnowledgeBaseServerPlugin.MSG.getMsg( "result.createknowledgebaseentry.error.category" ) );
        }
    }

    @Nullable
    static CategoryVO resolve( @Nullable String categoryValue )
    {
        if( isNoneCategorySelection( categoryValue ) )
        {
            return null;
        }

        CategoryManager categoryManager = CategoryManager.getInstance();
        CategoryVO category;
        String trimmedValue = categoryValue.trim();
        // A digit string beyond the int range, such as "99999999999", fails to parse and counts as
        // not found.
        if( trimmedValue.matches( "\\d+" ) )
        {
            try
            {
                category = categoryManager.get( Integer.parseInt( trimmedValue ) );
            }
            catch( NumberFormatException ex )
            {
                return null;
            }
        }
        else
        {
            String normalizedPath = normalizeCategoryPath( trimmedValue );
            category = normalizedPath == null ? null : categoryManager.getCategoryByPath( normalizedPath, true );
        }

        // Deleted categories are returned as null so callers treat them like unknown ones.
        return category == null || category.isDeleted() ? null : category;
    }

    @Nullable
    static String normalizeCategoryPath( @Nullable String rawPath )
    {
        if( rawPath == null || rawPath.trim().isEmpty() )
        {
            return null;
        }

        // Splits on single backslashes, trims each segment, drops empty ones and rejoins them with
        // one backslash, so " A \ \ B " becomes "A\B". Blank input, or input made only of
        // separators, gives null.
        String[] tokens = rawPath.trim().split( "\\\\" );
        StringBuilder normalized = new StringBuilder();
        for( String token : tokens )
        {
            String segment = token.trim();
            if( !segment.isEmpty() )
            {
                if( normalized.length() > 0 )
                {
                    normalized.append( '\\' );
                }
                normalized.append( segment );
            }
        }
        return normalized.length() == 0 ? null : normalized.toString();
    }

    static boolean isNoneCategorySelection( @Nullable String categoryValue )
    {
        if( categoryValue == null )
        {
            return true;
        }
        String trimmed = categoryValue.trim();
        // Null, blank, "0" and "-1" all mean no category was chosen.
        return trimmed.isEmpty() || "0".equals( trimmed ) || "-1".equals( trimmed );
    }

    static boolean isTicketCategoryIdPlaceholder( @Nullable String categoryValue )
    {
        if( categoryValue == null )
        {
            return false;
        }
        String trimmed = categoryValue.trim();
        return TICKET_CATEGORY_ID_PLACEHOLDER.equals( trimmed ) || TICKET_CATEGORY_ID_PLACEHOLDER_SQUARE.equals( trimmed );
    }

    private static boolean containsPlaceholder( String value )
    {
        // Any single brace or bracket counts, even an unbalanced one.
        return value.contains( "{" ) || value.contains( "}" ) || value.contains( "[" ) || value.contains( "]" );
    }
}
