package inet;

import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;

/**
 * This instance provides access to the helpdesk data, configuration and component providers.
 */
public class MasterProvider extends HelpdeskProvider
{

	private final HelpdeskDataProvider dataProvider;

	private final HelpdeskConfigurationProvider configProvider;

	private final HelpdeskComponentProvider componentProvider;

	/**
	 * All three providers are fixed at construction and never null-checked. The getters return
	 * exactly the instances passed here.
	 */
	public MasterProvider( HelpdeskDataProvider dataProvider, HelpdeskConfigurationProvider configProvider, HelpdeskComponentProvider componentProvider)
	{
		this.dataProvider = dataProvider;
		this.configProvider = configProvider;
		this.componentProvider = componentProvider;
	}

	/**
	 * Returns the component provider.
	 */
	public HelpdeskComponentProvider getComponentProvider()
	{
		return componentProvider;
	}

	/**
	 * Returns the configuration provider.
	 */
	public HelpdeskConfigurationProvider getConfigurationProvider()
	{
		return configProvider;
	}
	
	/**
	 * Returns the data provider.
	 */
	public HelpdeskDataProvider getDataProvider()
	{
		return dataProvider;
	}

}
