package com.inet.helpdesk.core.ticketmanager.signing;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container to pass transport the data we need to add an image as a comment to a ticket.
 */
@JsonData
public class TicketSigningData
{

    /**
     * The field key used to retrieve the image data.
     */
    public static final String FIELD_KEY = "ticketsigningimage";

    /**
     * The ID of the signing action.
     */
    public static final int ACTION_ID = -214;

    /**
     * Extension argument under FIELD_KEY that carries a TicketSigningData between extensions as
     * JSON.
     */
    public static final ExtensionArguments.ExtArg<TicketSigningData> EXTARG_TICKET_SIGNING_IMAGE = new ExtensionArguments.JsonizableAndImmutableExtArg<>( FIELD_KEY, TicketSigningData.class );

    /**
     * The validation result on {@link TicketSigningData}.
     */
    public enum ValidationResult
    {
        /**
         * The object is in a valid state, i.e. signer, path and image are set correctly.
         */
        VALID,
        /**
         * The object is missing the supplied value. This is strictly null and is only returned by
         * less safe static methods. This is used in case of invalid field transmission, otherwise
         * the image is missing.
         */
        MISSING_VALUE,
        /**
         * The signer is missing from the object.
         */
        MISSING_SIGNER,
        /**
         * The length of the name of the signer exceeds the database column length.
         */
        SIGNER_TOO_LONG,
        /**
         * The image is missing from the object.
         */
        MISSING_IMAGE;
    }

    /**
     * Defaults to empty so that JSON without this field leaves it empty instead of null.
     */
    private String signer = "";

    private String image = "";

    /**
     * No default: null until set by a constructor, setPath or deserialization.
     */
    private List<SignPathEntry> path;

    /**
     * ser-use constructor.
     */
    @SuppressWarnings("unused")
    private TicketSigningData()
    {

    }

    /**
     * Creates a new {@link TicketSigningData} with the supplied signer and an empty image.
     * 
     * @param signer the person to sign the image
     */
    public TicketSigningData( String signer )
    {
        // The image stays empty, so validateForApply() reports MISSING_IMAGE until image data is
        // present.
        this.signer = signer;
    }

    /**
     * Creates a new {@link TicketSigningData} with the supplied signer and signature path.
     *
     * @param signer the person to sign the image
     * @param path   the signature path of the signer
     */
    public TicketSigningData( String signer, List<SignPathEntry> path )
    {
        this.signer = signer;
        this.path = path;
    }

    /**
     * Returns the name of the person to be displayed as the signer.
     * 
     * @return the signer, never null, might be empty
     */
    public String getSigner()
    {
        return this.signer;
    }

    /**
     * Returns the data attribute of the image.
     * 
     * @return the image data, never null, might be empty
     */
    public String getImage()
    {
        return this.image;
    }

    public void setPath( List<SignPathEntry> path )
    {
        this.path = path;
    }

    /**
     * Returns the path of the signature drawn in the signing widget.
     *
     * @return the signature path, might be null or empty
     */
    public List<SignPathEntry> getPath()
    {
        return path;
    }

    /**
     * Parses the supplied json string into {@link TicketSigningData}.
     * 
     * @param jsonData the json string
     * @return the parsed object, or null, if the input string was empty
     */
    public static @Nullable TicketSigningData fromJson( @Nullable String jsonData )
    {
        // Null and empty input both return null, which the static validateForApply reports as
        // MISSING_VALUE.
        if( StringFunctions.isEmpty( jsonData ) )
        {
            return null;
        }
        return new Json().fromJson( jsonData, TicketSigningData.class );
    }

    /**
     * Validates the {@link TicketSigningData} object for usage in applying a signature.
     * 
     * @return the validation result for this object
     */
    public @Nonnull ValidationResult validateForApply()
    {
        // Checks run in a fixed order and the first failure wins, so a missing signer is reported
        // before a missing image.
        if( StringFunctions.isEmpty( this.signer ) )
        {
            return ValidationResult.MISSING_SIGNER;
        }
        // 255 characters is accepted; a 256-character signer gives SIGNER_TOO_LONG.
        if( this.signer.length() > 255 )
        {
            return ValidationResult.SIGNER_TOO_LONG;
        }
        // Both a non-empty path and non-empty image data are required.
        if( path == null || path.isEmpty() || StringFunctions.isEmpty( this.image ) )
        {
            return ValidationResult.MISSING_IMAGE;
        }
        return ValidationResult.VALID;
    }

    /**
     * Parses the supplied json string to an object of type {@link TicketSigningData} and then validates it.
     * 
     * @param jsonData the json string
     * @return the validation result for the parsed object
     */
    public static @Nonnull ValidationResult validateForApply( @Nullable String jsonData )
    {
        TicketSigningData ticketSigningData = fromJson( jsonData );
        if( ticketSigningData == null )
        {
            return ValidationResult.MISSING_VALUE;
        }
        return ticketSigningData.validateForApply();
    }

    /**
     * Applies this data object to the supplied step data and text. The text is replaced by an HTML
     * image of the signature and the signer is set as description.
     * 
     * @param stepData the step data to be written to
     * @param stepText the text to be replaced
     */
    public void applyTo( @Nonnull MutableReaStepData stepData, @Nonnull MutableReaStepText stepText )
    {
        // Marked as HTML because the text becomes an img element.
        stepText.setIsHtml( true );
        // escape the image data so that it cannot leave the attribute value
        String src = String.valueOf( this.image ).replace( "&", "&amp;" ).replace( "\"", "&quot;" );
        // "&" is escaped before the quote so the "&quot;" entities are not escaped again. Example:
        // a"b&c becomes a&quot;b&amp;c.
        stepText.setText( "<img src=\"" + src + "\">" );
        stepData.put( ReaStepVO.FIELD_DESC, this.signer );
    }

    /**
     * Puts a copy of this object into the supplied instance of {@link ExtensionArguments}.
     * 
     * @param extensionArguments the extension arguments to add the signing data to
     */
    public void putInto( @Nonnull ExtensionArguments extensionArguments )
    {
        // The copy keeps the signer, the image and the same path list instance.
        TicketSigningData copy = new TicketSigningData( this.signer, this.path );
        copy.image = this.image;
        extensionArguments.put( EXTARG_TICKET_SIGNING_IMAGE, copy );
    }

    @Override
    public int hashCode()
    {
        // Must use the same fields as equals: signer, image and path.
        return Objects.hash( this.signer, this.image, this.path );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof TicketSigningData other ) )
        {
            return false;
        }
        return Objects.equals( this.signer, other.signer ) && Objects.equals( this.image, other.image )
                && Objects.equals( this.path, other.path );
    }

    /**
     * Represents a single step of a signature path.
     */
    @JsonData
    public static class SignPathEntry
    {

        /**
         * Set only by deserialization; there are no setters.
         */
        private String type;

        private int x;

        private int y;

        /**
         * Ser-use constructor.
         */
        @SuppressWarnings("unused")
        private SignPathEntry()
        {
        }

        @Override
        public int hashCode()
        {
            // Must use the same fields as equals: type, x and y.
            return Objects.hash( type, x, y );
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( !( obj instanceof SignPathEntry other ) )
            {
                return false;
            }
            return x == other.x &&
                    y == other.y &&
                    Objects.equals( type, other.type );
        }
    }
}
