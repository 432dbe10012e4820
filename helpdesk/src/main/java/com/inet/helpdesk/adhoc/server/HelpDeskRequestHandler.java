/*
 * Wraps a delegate ad-hoc handler for one user and hides the datasource step from that user.
 * handleRequest flags a HelpDesk swing request in HDDatabaseStore while it runs and stamps the
 * user as author on Init. When the delegate stops on the datasource page, it picks a datasource
 * itself and resends the request as a Next step. removePage then drops that page from the page
 * lists of the final response.
 */
package com.inet.helpdesk.adhoc.server;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.ResponseException;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStore;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Request handler which delegates to an ad-hoc request handler and hides the datasource page from HelpDesk users.
 */
public class HelpDeskRequestHandler implements IRequestHandler {

    private static final Logger LOG = LogManager.getLogger(AdHocServerPlugin.LOG_ID);

    /**
     * Receives every request, including the automatic second one sent after the datasource page.
     */
    private final IRequestHandler        handler;
    private final Locale                 userLocale;
    /**
     * Stored in the request properties as KEY_CLIENT_AUTHOR on Init commands.
     */
    private final String                 userName;


    /**
     * @param handler
     *            non-null, the handler to delegate to
     * @param userLocale
     *            the user's {@link Locale}
     * @param userName
     *            the user for which we perform requests
     */
    public HelpDeskRequestHandler(IRequestHandler handler, Locale userLocale, String userName) {
        this.handler = handler;
        this.userLocale = userLocale;
        this.userName = userName;
        // Calls hashCode on the handler, so a null handler fails here at construction.
        LOG.debug(handler + " " + handler.hashCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest(IRequest request, boolean ignoreTimeouts) throws ResponseException {
        try {
            LOG.debug(request);
            // The flag is cleared in the finally block, also when the delegate throws.
            HDDatabaseStore.setSwingRequest(true);
            HashMap<String, XMLSerializable> props = request.getProperties();
            // The copy is taken before the author key is added, so a resent request carries the
            // caller's properties without KEY_CLIENT_AUTHOR.
            HashMap<String, XMLSerializable> origProps = new HashMap<String, XMLSerializable>();
            if (props != null) {
                origProps.putAll(props);
            }
            if (request.getCommand() == AHCommand.Init) {
                request.getProperties().put("KEY_CLIENT_AUTHOR", new XMLSerializableString(userName));
            }
            IResponse response = handler.handleRequest(request, ignoreTimeouts);
            Page respPage = response.getCurrentPage();

            if (respPage != null && respPage.getPageType() == PageType.Datasource) {
                if (respPage.getPageData() != null) {
                    VOList<DatasourceVO> dataviews = (VOList<DatasourceVO>)respPage.getPageData();
                    if (dataviews.getSize() > 0) {
                        // try to select the HelpDesk datasource
                        for (int i = 0; i < dataviews.getSize(); i++) {
                            DatasourceVO dv = (DatasourceVO)dataviews.getVOList().get(i);
                            if ("HelpDesk".equalsIgnoreCase(dv.getName())) {
                                respPage.setUserChoices(dv);
                                break;
                            }
                        }
                        // if we not found the HelpDesk data source, we choose the first one
                        if (respPage.getUserChoices() == null) {
                            respPage.setUserChoices((VO)dataviews.getVOList().get(0));
                        }
                    }
                    props.clear();
                    props.putAll(origProps);
                    // The resent request asks for the next page, with the chosen datasource set as
                    // the page's user choice.
                    props.put("KEY_REQUEST_PAGE_TYPE", new XMLSerializableString(PageType.Next.name()));
                    request = new Request(request.getCommand(), respPage, props);
                    response = handler.handleRequest(request, ignoreTimeouts);
                }
            }

            // Applied to the final response, which is either the resent one or the first one when
            // no datasource page was reached.
            removePage(response, PageType.Datasource);
            if (response.getProperties() != null) {
                response.getProperties().remove("KEY_STORE_ACTIVE");
            }

            LOG.debug(response);
            return response;
        } catch (ResponseException re) {
            LOG.debug(re);
            throw re;
        } finally {
            HDDatabaseStore.setSwingRequest(false);
        }
    }

    /**
     * Remove the page that shall not be seen by a HelpDesk user
     * 
     * @param response
     *            The response to change
     * @param type
     *            The type to remove
     */
    protected void removePage(IResponse response, PageType type) {
        // Edits the response's lists in place. If the removed type is the last enabled page, every
        // available page after it is enabled first: available [Datasource, Fields, Layout] with
        // enabled [Datasource] ends as enabled [Fields, Layout] and available [Fields, Layout].
        List<PageType> available = response.getAvailablePageTypes();
        if (available != null) {
            List<PageType> enabled = response.getEnabledPageTypes();
            if (enabled != null) {
                // An empty enabled list also matches, since indexOf gives -1, which equals size
                // minus one.
                if (enabled.indexOf(type) == enabled.size() - 1) {
                    // add the next page
                    int addIndex = available.indexOf(type);
                    if (addIndex >= 0) {
                        for (int i = addIndex + 1; i < available.size(); i++) {
                            enabled.add(available.get(i));
                        }
                    }
                }
                enabled.remove(type);
            }
            available.remove(type);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // A fixed name, independent of the delegate handler.
        return "HelpDesk Server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getUserLocale() {
        return userLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRemote() {
        // Always reports a local handler, whatever the delegate reports.
        return false;
    }

}
