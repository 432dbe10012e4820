// Stand-in for the platform's chat bot response formatter, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * Writes the answer of a bot command into the chat.
 */
public interface BotResponseFormatter {

    /**
     * The value of a field of a card.
     */
    @FunctionalInterface
    interface BotResponseValue {

        /**
         * @return the text of the value
         */
        String getValue();
    }

    /**
     * A value that links to an URL.
     */
    class BotResponseLinkValueImpl implements BotResponseValue {

        private final String text;
        private final String url;

        /**
         * @param text the text of the link
         * @param url the target
         */
        public BotResponseLinkValueImpl( String text, String url ) {
            this.text = text;
            this.url = url;
        }

        @Override
        public String getValue() {
            return text;
        }

        /**
         * @return the target
         */
        public String getUrl() {
            return url;
        }
    }

    /**
     * A labelled field of a card.
     */
    class BotResponseField {

        private final String label;
        private final BotResponseValue value;

        /**
         * @param label the label
         * @param value the value
         */
        public BotResponseField( String label, BotResponseValue value ) {
            this.label = label;
            this.value = value;
        }

        /**
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * @return the value
         */
        public BotResponseValue getValue() {
            return value;
        }
    }

    /**
     * Writes a text.
     * @param text the text
     */
    void formatResponse( String text );

    /**
     * Writes a card.
     * @param title the title
     * @param url the target of the title
     * @param fields the fields
     */
    void formatResponse( String title, String url, List<BotResponseField> fields );
}
