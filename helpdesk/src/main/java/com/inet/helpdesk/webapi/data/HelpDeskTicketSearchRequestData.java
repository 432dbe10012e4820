package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.LocaleUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Locale;

/**
 * Request data object for searching Help Desk tickets through the WebAPI.
 * This class encapsulates the search parameters including query string, pagination settings, and locale preferences.
 */
@JsonData
@Schema(description = "Request data for searching tickets", example = "{\"query\":\"\",\"limit\":100,\"start\":0,\"locale\":\"en_US\"}")
public class HelpDeskTicketSearchRequestData
{

    /**
     * Default limit for search results.
     */
    public static final int LIMIT = 100;

    @Schema(description = "Search query string", example = "priority:high status:open")
    private String query;

    /**
     * The initializer gives 100 when the JSON omits limit.
     */
    @Schema(description = "Maximum number of tickets to return", example = "100", defaultValue = "100")
    private Integer limit = LIMIT;

    /**
     * Offset 0 starts at the first result.
     */
    @Schema(description = "Starting offset for pagination", example = "0", defaultValue = "0")
    private Integer start = 0;

    @Schema(description = "Locale for search results and suggestions", example = "en_US")
    private String locale;


    /**
     * Constructor for JSON deserialization.
     */
    private HelpDeskTicketSearchRequestData()
    {
        // needed for JSON deserialization
    }

    /**
     * @return query string of the search request
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * @return limit of results for the search request
     */
    public Integer getLimit()
    {
        return limit;
    }

    /**
     * @return start index of search reports
     */
    public Integer getStart()
    {
        return start;
    }

    /**
     * @return locale the locale. If no locale is set on the request data, the
     * locale from the thread local {@link ClientLocale} will be returned.
     */
    public Locale getLocale()
    {
        // An unset locale falls back to the client locale of the current thread; a value such as
        // "en_US" is parsed by LocaleUtils.
        if( locale == null )
        {
            return ClientLocale.getThreadLocale();
        }
        else
        {
            return LocaleUtils.valueOf( locale );
        }
    }
}
