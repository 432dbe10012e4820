package com.inet.helpdesk.core.ticketmanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;

/**
 * The text of a step: the text, whether it is HTML, and the ranges of it that duplicate other steps. It never
 * changes; {@link MutableReaStepText} is the changeable form.
 */
public class ReaStepTextVO
{
    private static final ReaStepTextVO EMPTY = new ReaStepTextVO( "", false, Collections.emptyList() );

    private String               text;

    private boolean              htmlContent;

    private List<DuplicateRange> duplicatedContent;

    /**
     * For the JSON deserialization
     */
    ReaStepTextVO()
    {
        this( "", false, Collections.emptyList() );
    }

    private ReaStepTextVO( String text, boolean htmlContent, List<DuplicateRange> duplicatedContent )
    {
        this.text = text == null ? "" : text;
        this.htmlContent = htmlContent;
        this.duplicatedContent = duplicatedContent == null ? Collections.emptyList() : Collections.unmodifiableList( duplicatedContent );
    }

    /**
     * @param text the text, null for an empty text
     * @param htmlContent whether the text is HTML
     * @return the text
     */
    public static ReaStepTextVO of( @Nullable String text, boolean htmlContent )
    {
        return new ReaStepTextVO( text, htmlContent, Collections.emptyList() );
    }

    /**
     * @param text the text, null for an empty text
     * @param htmlContent whether the text is HTML
     * @param duplicatedContent the ranges that duplicate other steps, can be null
     * @return the text
     */
    public static ReaStepTextVO of( @Nullable String text, boolean htmlContent, @Nullable List<DuplicateRange> duplicatedContent )
    {
        return new ReaStepTextVO( text, htmlContent, duplicatedContent );
    }

    /**
     * @return the empty plain text
     */
    public static ReaStepTextVO empty()
    {
        return EMPTY;
    }

    /**
     * Puts a new text in front of the original text of a ticket's initial step, the original separated by a
     * line. The result is HTML if either is.
     * @param newText the new text
     * @param originalText the original text, can be null
     * @return the joined text
     */
    public static ReaStepTextVO concatenateOriginalInitialTextWithNewOne( @Nonnull ReaStepTextVO newText, @Nullable ReaStepTextVO originalText )
    {
        if( originalText == null || originalText.getText().isEmpty() )
        {
            return newText;
        }
        if( newText.getText().isEmpty() )
        {
            return originalText;
        }
        if( !newText.hasHtmlContent() && !originalText.hasHtmlContent() )
        {
            return of( newText.getText() + "\n\n" + originalText.getText(), false );
        }
        return of( asHtml( newText ) + "<br><hr><br>" + asHtml( originalText ), true );
    }

    private static String asHtml( ReaStepTextVO text )
    {
        if( text.hasHtmlContent() )
        {
            return text.getText();
        }
        StringBuilder sb = new StringBuilder();
        for( char c : text.getText().toCharArray() )
        {
            switch( c )
            {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\n':
                    sb.append( "<br>" );
                    break;
                case '\r':
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /** @return the text, never null */
    public @Nonnull String getText()
    {
        return text;
    }

    /** @return whether the text is HTML */
    public boolean hasHtmlContent()
    {
        return htmlContent;
    }

    /** @return whether the text is empty or has only white space */
    public boolean isEmpty()
    {
        return text.trim().isEmpty();
    }

    /**
     * @return the text without the ranges that duplicate other steps
     */
    public @Nonnull String getTextWithoutDuplicate()
    {
        List<DuplicateRange> ranges = new ArrayList<>( getDuplicatedContent() );
        if( ranges.isEmpty() )
        {
            return text;
        }
        ranges.sort( Comparator.comparingInt( DuplicateRange::getFrom ).reversed() );
        StringBuilder result = new StringBuilder( text );
        int limit = result.length();
        for( DuplicateRange range : ranges )
        {
            int from = Math.max( 0, Math.min( range.getFrom(), limit ) );
            int to = Math.max( from, Math.min( range.getTo(), limit ) );
            result.delete( from, to );
            limit = from;
        }
        return result.toString();
    }

    /**
     * @param step the step of this text
     * @return the text of the step without the ranges that duplicate other steps
     */
    public @Nonnull String getTextWithoutDuplicate( ReaStepVO step )
    {
        return getTextWithoutDuplicate();
    }

    /** @return whether the text is HTML */
    public boolean isHtml()
    {
        return htmlContent;
    }

    /** @return the ranges that duplicate other steps, never null */
    public @Nonnull List<DuplicateRange> getDuplicatedContent()
    {
        return duplicatedContent == null ? Collections.emptyList() : duplicatedContent;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( text, Boolean.valueOf( htmlContent ), getDuplicatedContent() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof ReaStepTextVO) )
        {
            return false;
        }
        ReaStepTextVO other = (ReaStepTextVO)obj;
        return htmlContent == other.htmlContent && Objects.equals( text, other.text ) && getDuplicatedContent().equals( other.getDuplicatedContent() );
    }

    @Override
    public String toString()
    {
        return (htmlContent ? "html:" : "text:") + text;
    }
}
