package com.inet.helpdesk.core.mail;

/**
 * Collects the properties of a mail that a client sends with the mail send command: the ticket, the
 * addresses, the subject and the attachments count.
 */
public class MailSendCommandPropertiesCreator
{
    /**
     * The properties of a mail send command
     */
    public static class MailSendCommandProperties
    {
        private int additionalAction;

        private String alias;

        private String an;

        private int attachmentCount;

        private int auftrag;

        private String bcc;

        private int buendel;

        private boolean bundleSlave;

        private String cc;

        private int html;

        private int masterStatus;

        private int minuten;

        private int resultingStatus;

        private int session;

        private String subject;

        private int user;

        private String von;

        private MailSendCommandProperties copy()
        {
            MailSendCommandProperties copy = new MailSendCommandProperties();
            copy.additionalAction = additionalAction;
            copy.alias = alias;
            copy.an = an;
            copy.attachmentCount = attachmentCount;
            copy.auftrag = auftrag;
            copy.bcc = bcc;
            copy.buendel = buendel;
            copy.bundleSlave = bundleSlave;
            copy.cc = cc;
            copy.html = html;
            copy.masterStatus = masterStatus;
            copy.minuten = minuten;
            copy.resultingStatus = resultingStatus;
            copy.session = session;
            copy.subject = subject;
            copy.user = user;
            copy.von = von;
            return copy;
        }

        /** @return the value of "additionalAction" */
        public int getAdditionalAction()
        {
            return additionalAction;
        }

        /** @return the value of "alias" */
        public String getAlias()
        {
            return alias;
        }

        /** @return the value of "an" */
        public String getAn()
        {
            return an;
        }

        /** @return the value of "attachmentCount" */
        public int getAttachmentCount()
        {
            return attachmentCount;
        }

        /** @return the value of "auftrag" */
        public int getAuftrag()
        {
            return auftrag;
        }

        /** @return the value of "bcc" */
        public String getBcc()
        {
            return bcc;
        }

        /** @return the value of "buendel" */
        public int getBuendel()
        {
            return buendel;
        }

        /** @return the value of "bundleSlave" */
        public boolean isBundleSlave()
        {
            return bundleSlave;
        }

        /** @return the value of "cc" */
        public String getCc()
        {
            return cc;
        }

        /** @return the value of "html" */
        public int getHtml()
        {
            return html;
        }

        /** @return the value of "masterStatus" */
        public int getMasterStatus()
        {
            return masterStatus;
        }

        /** @return the value of "minuten" */
        public int getMinuten()
        {
            return minuten;
        }

        /** @return the value of "resultingStatus" */
        public int getResultingStatus()
        {
            return resultingStatus;
        }

        /** @return the value of "session" */
        public int getSession()
        {
            return session;
        }

        /** @return the value of "subject" */
        public String getSubject()
        {
            return subject;
        }

        /** @return the value of "user" */
        public int getUser()
        {
            return user;
        }

        /** @return the value of "von" */
        public String getVon()
        {
            return von;
        }
    }

    private final MailSendCommandProperties properties = new MailSendCommandProperties();

    /** @param additionalAction the value of "additionalAction" */
    public void setAdditionalAction( int additionalAction )
    {
        properties.additionalAction = additionalAction;
    }

    /** @param alias the value of "alias" */
    public void setAlias( String alias )
    {
        properties.alias = alias;
    }

    /** @param an the value of "an" */
    public void setAn( String an )
    {
        properties.an = an;
    }

    /** @param attachmentCount the value of "attachmentCount" */
    public void setAttachmentCount( int attachmentCount )
    {
        properties.attachmentCount = attachmentCount;
    }

    /** @param auftrag the value of "auftrag" */
    public void setAuftrag( int auftrag )
    {
        properties.auftrag = auftrag;
    }

    /** @param bcc the value of "bcc" */
    public void setBcc( String bcc )
    {
        properties.bcc = bcc;
    }

    /** @param buendel the value of "buendel" */
    public void setBuendel( int buendel )
    {
        properties.buendel = buendel;
    }

    /** @param bundleSlave the value of "bundleSlave" */
    public void setBundleSlave( boolean bundleSlave )
    {
        properties.bundleSlave = bundleSlave;
    }

    /** @param cc the value of "cc" */
    public void setCc( String cc )
    {
        properties.cc = cc;
    }

    /** @param html the value of "html" */
    public void setHtml( int html )
    {
        properties.html = html;
    }

    /** @param masterStatus the value of "masterStatus" */
    public void setMasterStatus( int masterStatus )
    {
        properties.masterStatus = masterStatus;
    }

    /** @param minuten the value of "minuten" */
    public void setMinuten( int minuten )
    {
        properties.minuten = minuten;
    }

    /** @param resultingStatus the value of "resultingStatus" */
    public void setResultingStatus( int resultingStatus )
    {
        properties.resultingStatus = resultingStatus;
    }

    /** @param session the value of "session" */
    public void setSession( int session )
    {
        properties.session = session;
    }

    /** @param subject the value of "subject" */
    public void setSubject( String subject )
    {
        properties.subject = subject;
    }

    /** @param user the value of "user" */
    public void setUser( int user )
    {
        properties.user = user;
    }

    /** @param von the value of "von" */
    public void setVon( String von )
    {
        properties.von = von;
    }

    /**
     * @return the properties set so far; later changes of this creator don't change them
     */
    public MailSendCommandProperties getProperties()
    {
        return properties.copy();
    }
}
