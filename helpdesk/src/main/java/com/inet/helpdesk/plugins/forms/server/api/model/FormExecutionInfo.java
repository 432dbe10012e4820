package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;

import java.io.IOException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Some Information needed to process a form for a specific ticket
 *
 */
@JsonData
public class FormExecutionInfo {

    @Nullable
    private GUID ticketGUID;

    @Nonnull
    private GUID formGUID;

    /**
     * Used only by the JSON mapper, which fills the fields directly.
     */
    private FormExecutionInfo()
    {
        // for json
    }

    public FormExecutionInfo(@Nullable GUID ticketGUID, @Nonnull GUID formGUID)
    {
        this.ticketGUID = ticketGUID;
        this.formGUID = formGUID;
    }

    @Nullable
    public static FormExecutionInfo decodeFormExecutionInfo(@Nullable String encodedFormExecutionInfo) throws IOException {
        if( encodedFormExecutionInfo == null )
        {
            return null;
        }

        // A new GUID is generated only to measure how long a GUID's string form is. Any input of
        // exactly that length is parsed as a bare form GUID and never decrypted.
        if(GUID.generateNew().toString().length() == encodedFormExecutionInfo.length() )
        {
            // the parameter is only a plain form GUID without a ticket GUID
            return new FormExecutionInfo(null, GUID.valueOf(encodedFormExecutionInfo));
        }

        // This reverses toEncodedString step by step. It converts URL-safe Base64 back to the
        // standard alphabet and then decrypts. Both methods must change together.
        String decryptedJson = Encryption.decodePassword(Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(encodedFormExecutionInfo)));

        // The decrypted text must be the JSON of this class, as written by toEncodedString.
        FormExecutionInfo formExecutionInfo = new Json().fromJson(decryptedJson, FormExecutionInfo.class);

        return formExecutionInfo;
    }

    @Nullable
    public GUID getTicketGUID()
    {
        return ticketGUID;
    }

    @Nonnull
    public GUID getFormGUID()
    {
        return formGUID;
    }

    @Nullable
    public String toEncodedString() throws IOException {
        // If either the Ticket GUID or the Form GUID is not set, there is nothing to encode.
        if( ticketGUID == null || formGUID == null )
        {
            // A form without a ticket never gets an encoded string. The decoder accepts a bare
            // form GUID for that case instead.
            return null;
        }

        // The output of encodePassword is decoded and re-encoded with the URL-safe Base64
        // alphabet, which uses '-' and '_' instead of '+' and '/'. decodeFormExecutionInfo undoes
        // this in reverse order.
        return Base64.getUrlEncoder().encodeToString(Base64.getDecoder().decode(Encryption.encodePassword(new Json().toJson(this))));
    }
}
