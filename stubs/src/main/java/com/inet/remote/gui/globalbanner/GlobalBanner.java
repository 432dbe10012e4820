// Stand-in for the platform's global banner, written from the program's calls; not the maker's code.
package com.inet.remote.gui.globalbanner;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A message that the browser applications show at their top.
 */
public interface GlobalBanner extends NamedExtension {

    /**
     * The kind of banner.
     */
    enum BannerType {
        info, warning, error
    }

    /**
     * A link that a banner offers.
     */
    class BannerLink {

        private final String text;
        private final String url;

        /**
         * @param text the link's text
         * @param url the link's target
         */
        public BannerLink( String text, String url ) {
            this.text = text;
            this.url = url;
        }

        /**
         * @return the link's text
         */
        public String getText() {
            return text;
        }

        /**
         * @return the link's target
         */
        public String getUrl() {
            return url;
        }
    }

    /**
     * @return the banner's key
     */
    @Nonnull
    String getExtensionName();

    /**
     * @param appPath the path of the application, for example "/ticketlist"
     * @return true if the application shows the banner
     */
    boolean isVisibleInApp( @Nonnull String appPath );

    /**
     * @param userId the signed-in user or null
     * @return true if the user sees the banner
     */
    boolean isAvailableForUser( @Nullable GUID userId );

    /**
     * @return the text to show
     */
    @Nonnull
    String getText();

    /**
     * @return the kind of banner
     */
    @Nonnull
    BannerType getBannerType();

    /**
     * @return a link to offer, or null
     */
    @Nullable
    BannerLink getLink();
}
