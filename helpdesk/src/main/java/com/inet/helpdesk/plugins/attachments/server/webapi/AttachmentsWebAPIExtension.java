package com.inet.helpdesk.plugins.attachments.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API extension whose requests all go to AttachmentsInfoHandler, which forwards them to the
 * attachment servlet.
 */
@InternalApi
public class AttachmentsWebAPIExtension extends WebAPIExtension
{
	/**
	 * Create a new {@link AttachmentsWebAPIExtension}
	 */
    public AttachmentsWebAPIExtension()
    {
        // One generic handler serves every path below this extension.
        setGenericRequestHandler( new AttachmentsInfoHandler() );
    }
    
    /**
     * Register a new {@link AttachmentsWebAPIExtension} to the given {@link ServerPluginManager}
     * @param spm the plugin manager to register with
     */
    public static void registerExtension(ServerPluginManager spm )
    {
        // Each call creates and registers a new instance.
        spm.register( WebAPIExtension.class, new AttachmentsWebAPIExtension() );
    }
   
  /**
   * Get the name of {@link AttachmentsWebAPIExtension}
   * @return the name of {@link AttachmentsWebAPIExtension} 
   */
  @Override
  public @Nonnull String getExtensionName() {
    // Falls back to "/Attachments" when no name is set.
    return getName( "/Attachments" );  	
  }

  
  /**
   * Get the permission for {@link AttachmentsWebAPIExtension}
   * @param request the request issued by a client 
   * @param pathTokens the path tokens
   * @return the permission for {@link AttachmentsWebAPIExtension}
   */  
  @Override
  public Permission getRequiredPermission(@Nullable HttpServletRequest request, @Nullable List<String> pathTokens) {
	  // no permission required
	  return null;
	  
  }

  /**
   * Get the display name of {@link AttachmentsWebAPIExtension}
   * @return the display name of {@link AttachmentsWebAPIExtension}
   */
  @Override
  public String extensionDisplayName() {
	 // Text comes from the plugin's message bundle under this key.
	 return AttachmentsServerPlugin.MSG.getMsg("webapi.displayName");
  }

  /**
   * Get the description of {@link AttachmentsWebAPIExtension}
   * @return the description of {@link AttachmentsWebAPIExtension}
   */
  @Override
  public String extensionDescription() {
	 return AttachmentsServerPlugin.MSG.getMsg("webapi.description");
  }
  
  /* 
   * Get HelpPageKey from {@link AttachmentsWebAPIExtension}   
   * @return HelpPageKey from {@link AttachmentsWebAPIExtension}
   */
  @Override
  public String getHelpPageKey() {
      return "webapi.attachments";
  }
  
  /**
   * Get the name of {@link AttachmentsWebAPIExtension}
   * @param defaultName the default name
   * @return The name of {@link AttachmentsWebAPIExtension}
   */
  public String getName(String defaultName)
  {
     // An empty name counts as unset, the same as null.
     return getName()==null || getName().isEmpty()? defaultName:getName();
  }
  
  /**
   * Get the icon URL of {@link AttachmentsWebAPIExtension}
   * @return the icon URL of {@link AttachmentsWebAPIExtension}
   */
  @Override
  public URL getIconURL() {
	  // Resolved relative to the package of AttachmentsServerPlugin; null if the image is not on
	  // the class path.
	  return AttachmentsServerPlugin.class.getResource( "images/attachments_32.png" );
  }
  
}
