package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mutable text of a request for a specific field. It contains information about the content of the
 * text. It can be converted to a {@link ReaStepTextVO}. All mutable
 * values of the text is maintained by this class and can be changed. The content of the text can be overridden,
 * the format can be changed, or the duplicated list of this request can be changed by getting the {@link List} and change it,
 * or set a complete new {@link List}.
 */
public class MutableReaStepText {

    private String text;
    /**
     * This is package-private, so classes in this package can set the flag without going through
     * setIsHtml.
     */
    boolean htmlContent;
    @Nonnull
    private List<DuplicateRange> duplicatedContent = Collections.emptyList();

    private MutableReaStepText(String text, boolean htmlContent) {
        this(text, htmlContent, Collections.emptyList());
    }

    private MutableReaStepText(String text, boolean htmlContent, @Nonnull List<DuplicateRange> duplicatedContent) {
        // The text is never null here; setText applies the same "" fallback.
        this.text = text == null ? "" : text;
        this.htmlContent = htmlContent;
        // This goes through the setter, so a null list throws NullPointerException instead of
        // being stored.
        setDuplicatedContent(duplicatedContent);
    }

    /**
     * Gets the text content.
     * 
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * True, if the text is HTML.
     * 
     * @return true, if this has HTML content
     */
    public boolean hasHtmlContent() {
        return htmlContent;
    }

    /**
     * The duplicated content of this text as a list of {@link DuplicateRange}. 
     * This list cannot be null but it can be empty.
     * 
     * @return the list of the duplicated content.
     */
    public @Nonnull List<DuplicateRange> getDuplicatedContent() {
        // The stored list itself is returned. Changes through it alter this object. The default
        // Collections.emptyList(), or any immutable list passed in, throws
        // UnsupportedOperationException on modification.
        return duplicatedContent;
    }

    /**
     * Sets the list of the duplicated content. The new list cannot be null but it can be empty.
     * The list will be not copied and the reference will be used, so you can declare immutable
     * lists in the calling class.
     * 
     * @param duplicatedContent the new list.
     */
    public void setDuplicatedContent(@Nonnull List<DuplicateRange> duplicatedContent) {
        this.duplicatedContent = Objects.requireNonNull(duplicatedContent);
    }

    /**
     * Simple constructor with no duplicated content. (list is optional empty)
     * @param text the text
     * @param htmlContent true if this is an html text
     * @return a new instance of this class.
     */
    public static MutableReaStepText of(String text, boolean htmlContent) {
        return new MutableReaStepText(text, htmlContent);
    }

    /**
     * Simple constructor with a duplicated content. The duplicated list will be used as reference
     * in the class and is not copied. A null list is treated as an empty list.
     * 
     * @param text the text content
     * @param htmlContent true if this text is html
     * @param duplicatedContent a list of {@link DuplicateRange}
     * @return a new instance of this class.
     */
    public static MutableReaStepText of(String text, boolean htmlContent, @Nullable List<DuplicateRange> duplicatedContent) {
        // Unlike setDuplicatedContent, a null list becomes an empty immutable list here. A
        // non-null list is shared, not copied.
        return new MutableReaStepText(text, htmlContent, duplicatedContent == null ? Collections.emptyList() : duplicatedContent);
    }

    /**
     * short form to create a mutable text from a immutable value object.
     * @param vo immutable text representation.
     * @return a new mutable instance, an empty text if null is set as parameter.
     */
    public static MutableReaStepText of(ReaStepTextVO vo) {
        if(vo == null) {
            return of(null, false);
        }
        // The list returned by the value object is passed on without a copy being made here.
        return new MutableReaStepText(vo.getText(), vo.hasHtmlContent(), vo.getDuplicatedContent());
    }
    
    /**
     * Creates an immutable representation of this value object. This is just a simple form
     * for {@link ReaStepTextVO#of(String, boolean, List)} without any change or additional work.
     * 
     * @return a new immutable value object based on this mutable data object.
     */
    public ReaStepTextVO toVO() {
        // The current list is handed over as is, with no copy made here.
        return ReaStepTextVO.of(text, htmlContent, duplicatedContent);
    }

    /**
     * True, if the text is HTML.
     * @return the html format flag
     */
    public boolean isHtml() {
        // This reads the same flag as hasHtmlContent.
        return htmlContent;
    }

    /**
     * sets the html format flag for this value.
     * @param isHtml the new value
     */
    public void setIsHtml(boolean isHtml) {
        htmlContent = isHtml;
    }

    /**
     * Replace the internal text with new content.
     * @param text the new value
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The hash also
        // follows the text and the list contents, so it changes whenever they are mutated.
        result = prime * result + (htmlContent ? 1231 : 1237);
        result = prime * result + duplicatedContent.hashCode();
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MutableReaStepText other = (MutableReaStepText) obj;
        if (htmlContent != other.htmlContent)
            return false;
        if (!duplicatedContent.equals(other.duplicatedContent))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }

    /**
     * returns an empty text with default data.
     * @return new empty text
     */
    public static MutableReaStepText empty() {
        // Each call returns a new instance because the result is mutable.
        return of("", false);
    }


}
