package com.inet.helpdesk.plugins.setupwizard.steps.authentication;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A step to allow setting up the authentication provider within the setup wizard.
 * <p>
 * The step will allow to activate the primary system provider and the products own user management as authentication
 * provider.
 */
public class AuthenticationSetupStep extends SetupStep<AuthenticationSetupStepConfig> {
    
    
	/**
	 * The step key.
	 */
	public static final StepKey STEP_KEY = new StepKey("authenticationsetup");
	
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StepKey stepKey() {
		return STEP_KEY;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStepDisplayName() {
		return HelpDeskSetupWizardPlugin.MSG.getMsg("authenticationSetup.displayName");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPendingTasks() {
	    // The step is offered only for a new installation that has no stored authentication
	    // settings yet; either condition alone hides it.
	    if (!HelpDeskSetupModeChecker.isModeOfTheLastCheck(HelpDeskSetupMode.NEW_INSTALLATION)) {
	        // only show the step if the setup mode is {@link HelpDeskSetupMode#NEW_INSTALLATION}
	        return false;
	    }
	    // Any non-empty stored value counts as configured, including the value written by execute,
	    // so the step does not reappear after it has run.
	    if (!StringFunctions.isEmpty(ConfigurationManager.getInstance()
                .getCurrent()
                .get(ConfigKey.AUTHENTICATION_SETTINGS.getKey()))) {
	        // the authentication settings are already configured
            return false;
        }
		return true;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean doesRequireToRestartServerAfterExecution(AuthenticationSetupStepConfig config) {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(AuthenticationSetupStepConfig config, Map<String, String> processEnv) throws StepExecutionException {
	    // builds the JSON list of the selected authentication providers
	    final String settingsJsonString = buildSettingsJson(config);
        
        // store the json string in the config
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.AUTHENTICATION_SETTINGS, settingsJsonString);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SetupStepPriority getPriority() {
	    return SetupStepPriorities.priority41;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InfoMessageGetter getExecutionInfoMessage(AuthenticationSetupStepConfig config) {
	    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("authenticationSetup.executionMessage");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuthenticationSetupStepConfig updateConfiguration(StepConfigurationStorage configStorage, StepsRepository repository,
	        AuthenticationSetupStepConfig previousGlobalConfig, StepKey stepKey) {
	    
	    // A stored config is returned unchanged, keeping earlier selections; its display name is
	    // not refreshed even if the providers have changed.
	    if (previousGlobalConfig != null) {
	        // no recreation needed if a previous config exists
	        return previousGlobalConfig;
	    }
	    
	    final List<AuthenticationProvider> systemProviders = getSystemProviders();
	    if (systemProviders.isEmpty()) {
	        // Without any SystemAuthenticationProvider there is nothing to name in the config, so
	        // the step cannot proceed.
	        throw new IllegalStateException(
	                "No system authentication provider available. Invalid state for a new installation. All products "
	                + "must have at least one system provider or have the authentication provider preconfigured.");
	    }
	    // Index 0 is the system provider with the lowest priority value, the same one
	    // buildSettingsJson writes as logintype, so the name shown matches what is stored.
	    return new AuthenticationSetupStepConfig(systemProviders.get(0).getDisplayName(null));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SetupStepProblems findProblemsWithConfig(AuthenticationSetupStepConfig config) {
	    final SetupStepProblems result = new SetupStepProblems();
	    // Rejecting an empty selection matters because the JSON would then be "[]", a non-empty
	    // string that hasPendingTasks would treat as finished settings with no provider.
	    if (!config.isProductProviderSelected() && !config.isSystemProviderSelected()) {
	        result.addError(HelpDeskSetupWizardPlugin.MSG.getMsg("authenticationSetup.atLeastOneOptionRequired"));
	    }
	    return result;
	}
	
	/**
	 * Build the JSON data for the authentication settings
	 * <p>
	 * The json tree will look like this: {@code [{"provider":"system","logintype":"[name]"},
	 * {"provider":"product","userCanRegister":"true"}]}
	 *
	 * @param config the configuration object from the setup step
	 * @return the built json
	 */
	public String buildSettingsJson(AuthenticationSetupStepConfig config) {
	    // System entry first, then product. With both selected the result is two objects; with one
	    // selected it is a single-element list.
	    List<Map<String, String>> providersList = new ArrayList<>();
	    
	    if (config.isSystemProviderSelected()) {
	        final List<AuthenticationProvider> systemProviders = getSystemProviders();
	        // Providers are looked up again at execution time and can differ from those present
	        // when the config was built, so the empty case is checked again.
	        if (systemProviders.isEmpty()) {
	            throw new IllegalStateException(
	                    "No system authentication provider available. Invalid state for a new installation. All products "
	                    + "must have at least one system provider or have the authentication provider preconfigured.");
	        }
	        Map<String, String> systemProviderMap = new HashMap<>();
	        systemProviderMap.put("provider", "system");
	        // Stores the provider's name(), not the display name kept in the config.
	        systemProviderMap.put("logintype", systemProviders.get(0).name());
	        providersList.add(systemProviderMap);
	    }
	    
	    if (config.isProductProviderSelected()) {
	        Map<String, String> productProviderMap = new HashMap<>();
	        productProviderMap.put("provider", "product");
	        // The map holds only strings, so the flag is written as the text "true".
	        productProviderMap.put("userCanRegister", Boolean.toString(true));
	        providersList.add(productProviderMap);
	    }
	    
	    return new Json().toJson(providersList);
	}
	
	/**
	 * @return a {@link List} of the system providers, sorted by ascending priority
	 */
	protected List<@Nonnull AuthenticationProvider> getSystemProviders() {
	    // Copied into a new list because Collections.sort changes the list in place.
	    List<AuthenticationProvider> result = new ArrayList<>(DynamicExtensionManager.getInstance().get(AuthenticationProvider.class));
        // sort the providers by priority (ascending)
        Collections.sort(result, new Comparator<AuthenticationProvider>() {
            @Override
            public int compare(AuthenticationProvider o1, AuthenticationProvider o2) {
                // Integer.compare avoids the overflow that subtraction could cause. For example,
                // priorities 5 and 10 order as 5 then 10. Equal priorities keep their original
                // order because the sort is stable, and the later filter keeps this order.
                return Integer.compare(o1.getPriority(), o2.getPriority());
            }
        });
        // filter for system providers
        return result.stream().filter(provider -> provider instanceof SystemAuthenticationProvider).collect(Collectors.toList());
	}
}
