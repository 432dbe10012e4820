/*
 * Holds a data, a configuration and a component provider given at construction, and returns them
 * unchanged through getters, two of which override HelpdeskProvider.
 */
package inet;

import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;

public class MasterProvider extends HelpdeskProvider {

    /**
     * These are final and set once in the constructor; a null passed in is stored and returned as
     * it is.
     */
    private final HelpdeskDataProvider dataProvider;
    private final HelpdeskConfigurationProvider configProvider;
    private final HelpdeskComponentProvider componentProvider;

    public MasterProvider( HelpdeskDataProvider dataProvider,
                           HelpdeskConfigurationProvider configProvider,
                           HelpdeskComponentProvider componentProvider ) {
        // The caller's instances are kept by reference, with no checks on them.
        this.dataProvider = dataProvider;
        this.configProvider = configProvider;
        this.componentProvider = componentProvider;
    }

    public HelpdeskComponentProvider getComponentProvider() {
        return componentProvider;
    }

    @Override
    public HelpdeskConfigurationProvider getConfigurationProvider() {
        return configProvider;
    }

    @Override
    public HelpdeskDataProvider getDataProvider() {
        return dataProvider;
    }
}
