// Stand-in for the platform's download handler of the product website module, written from the program's calls; not the maker's code.
package com.inet.remote.gui.modules.website;

import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Offers a download of a product part from the product's website; this stand-in has no website to reach
 * and answers that the download is not available.
 */
public class WebsiteDownloadHandler extends ServiceMethod<Void, Void> {

    private final String product;
    private final String part;

    /**
     * @param product the product, for example "helpdesk"
     * @param part the part to download, for example "client"
     */
    public WebsiteDownloadHandler( String product, String part ) {
        this.product = product;
        this.part = part;
    }

    @Override
    public String getMethodName() {
        return "website.download." + product + "." + part;
    }

    @Override
    public short getMethodType() {
        return METHOD_TYPE_STREAM;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND, "No download of " + product + " " + part + " available" );
        return null;
    }
}
