// Stand-in for the platform's theme service of an application, written from the program's calls; not the maker's code.
package com.inet.theme.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the corporate theme of an application: the style sheets registered as {@link ThemeResource} for its
 * key. There is no LESS compiler here: only registered plain CSS is served; an application with LESS
 * resources only has no corporate theme and serves its default style sheet.
 */
public class ThemeService {

    /** What serving the theme did. */
    public enum THEMESERVEDSTATE {
        /** the theme was served */
        served,
        /** there is no theme for the application */
        notheme,
        /** serving failed */
        error
    }

    private final String  appKey;

    private final boolean cache;

    /**
     * @param appKey the key of the application
     * @param cache whether the generated style sheet may be cached
     */
    public ThemeService( String appKey, boolean cache ) {
        this.appKey = appKey;
        this.cache = cache;
    }

    /**
     * Writes the CSS resources of the application into the response.
     * @param request the request
     * @param response the response
     * @return whether a theme was served
     */
    public THEMESERVEDSTATE serveCorporateTheme( HttpServletRequest request, HttpServletResponse response ) {
        StringBuilder css = new StringBuilder();
        try {
            for( ThemeResource resource : ServerPluginManager.getInstance().get( ThemeResource.class ) ) {
                URL url = resource.getUrl();
                if( appKey.equals( resource.getAppKey() ) && url != null && url.getPath().endsWith( ".css" ) ) {
                    try( InputStream in = url.openStream() ) {
                        css.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ).append( '\n' );
                    }
                }
            }
            if( css.length() == 0 ) {
                return THEMESERVEDSTATE.notheme;
            }
            response.setContentType( "text/css;charset=UTF-8" );
            if( !cache ) {
                response.setHeader( "Cache-Control", "no-cache" );
            }
            try( OutputStream out = response.getOutputStream() ) {
                out.write( css.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
            return THEMESERVEDSTATE.served;
        } catch( IOException e ) {
            return THEMESERVEDSTATE.error;
        }
    }
}
