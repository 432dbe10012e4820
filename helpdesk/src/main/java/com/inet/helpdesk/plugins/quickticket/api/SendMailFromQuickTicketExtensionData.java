package com.inet.helpdesk.plugins.quickticket.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.inet.annotations.JsonData;

/**
 * The sender and receivers of the mail that a quick ticket sends, handed over as extension argument
 * {@code QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA}. It does not change after it was created.
 */
@JsonData
public class SendMailFromQuickTicketExtensionData {

    /**
     * Where an address comes from.
     */
    public enum EmailEntryType {
        /** An address that was typed in. */
        CUSTOM,
        /** The address of a user. */
        USER,
        /** The address of a resource (group). */
        RESOURCE,
        /** The address of a mailbox. */
        MAILBOX
    }

    /**
     * An address with its display name, the id of its user, resource or mailbox and its type.
     */
    @JsonData
    public static class EmailEntry {

        private String         id;

        private String         displayName;

        private String         email;

        private EmailEntryType type;

        /** For the JSON reader. */
        private EmailEntry() {
        }

        /**
         * Creates an entry.
         * @param id the id of the user, resource or mailbox, or null for a typed-in address
         * @param displayName the display name
         * @param email the address
         * @param type where the address comes from
         */
        public EmailEntry( @Nullable String id, String displayName, String email, EmailEntryType type ) {
            this.id = id;
            this.displayName = displayName;
            this.email = email;
            this.type = type;
        }

        /**
         * @return the id of the user, resource or mailbox, or null
         */
        public String getId() {
            return id;
        }

        /**
         * @return the display name
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * @return the address
         */
        public String getEmail() {
            return email;
        }

        /**
         * @return where the address comes from
         */
        public EmailEntryType getType() {
            return type;
        }

        @Override
        public int hashCode() {
            return Objects.hash( id, displayName, email, type );
        }

        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof EmailEntry) ) {
                return false;
            }
            EmailEntry other = (EmailEntry)obj;
            return Objects.equals( id, other.id ) && Objects.equals( displayName, other.displayName ) && Objects.equals( email, other.email ) && type == other.type;
        }
    }

    private EmailEntry       sender;

    private List<EmailEntry> an;

    private List<EmailEntry> cc;

    private List<EmailEntry> bcc;

    /** For the JSON reader. */
    private SendMailFromQuickTicketExtensionData() {
    }

    /**
     * Creates the data.
     * @param sender the sender or null
     * @param an the receivers
     * @param cc the copy receivers
     * @param bcc the blind copy receivers
     */
    public SendMailFromQuickTicketExtensionData( @Nullable EmailEntry sender, List<EmailEntry> an, List<EmailEntry> cc, List<EmailEntry> bcc ) {
        this.sender = sender;
        this.an = copy( an );
        this.cc = copy( cc );
        this.bcc = copy( bcc );
    }

    private static List<EmailEntry> copy( List<EmailEntry> list ) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<>( list ) );
    }

    /**
     * @return the sender or null
     */
    @Nullable
    public EmailEntry getSender() {
        return sender;
    }

    /**
     * @return the receivers
     */
    public List<EmailEntry> getAn() {
        return an == null ? Collections.emptyList() : an;
    }

    /**
     * @return the copy receivers
     */
    public List<EmailEntry> getCc() {
        return cc == null ? Collections.emptyList() : cc;
    }

    /**
     * @return the blind copy receivers
     */
    public List<EmailEntry> getBcc() {
        return bcc == null ? Collections.emptyList() : bcc;
    }

    @Override
    public int hashCode() {
        return Objects.hash( sender, getAn(), getCc(), getBcc() );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof SendMailFromQuickTicketExtensionData) ) {
            return false;
        }
        SendMailFromQuickTicketExtensionData other = (SendMailFromQuickTicketExtensionData)obj;
        return Objects.equals( sender, other.sender ) && getAn().equals( other.getAn() ) && getCc().equals( other.getCc() ) && getBcc().equals( other.getBcc() );
    }

    /**
     * Joins the addresses of entries with ";", as the mail fields of a step hold them.
     * @param entries the entries, may be null
     * @return the addresses, or "" if there are none
     */
    public static String concatEmailAddresses( @Nullable List<EmailEntry> entries ) {
        if( entries == null ) {
            return "";
        }
        return entries.stream().filter( Objects::nonNull ).map( EmailEntry::getEmail ).filter( e -> e != null && !e.isEmpty() ).collect( Collectors.joining( ";" ) );
    }
}
