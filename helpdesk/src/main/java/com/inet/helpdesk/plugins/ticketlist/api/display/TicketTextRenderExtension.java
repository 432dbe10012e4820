package com.inet.helpdesk.plugins.ticketlist.api.display;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ServerPlugin} extension to change a {@link ReaStepTextVO} before publication to client. This modified text will
 * be shown to the user but stored without modifications in the ticket system.
 */
public interface TicketTextRenderExtension
{
  /**
   * Allows changing a {@link ReaStepTextVO} before the text is send to the client for viewing. This modified text will
   * be shown to the user but stored without modifications in database.
   * @param stepText the step text to render
   */
  void changeTicketTextForViewing( @Nonnull MutableReaStepText stepText );

  /**
   * Allows changing a {@link ReaStepTextVO} before the text is send to the client for viewing. This modified text will
   * be shown to the user but stored without modifications in database.
   * @param stepText the step text to modify
   * @return the modified step text or null if the step text was null
   */
  static ReaStepTextVO modifyForViewing( @Nullable ReaStepTextVO stepText )
  {
    // A null text is returned as null without asking any extension.
    if( stepText == null )
    {
      return null;
    }

    // Extensions only get the mutable form, so the VO is wrapped first and rebuilt by toVO()
    // afterwards.
    MutableReaStepText mutable = MutableReaStepText.of( stepText );
    return modifyForViewing( mutable );
  }

  /**
   * Allows changing a {@link ReaStepTextVO} before the text is send to the client for viewing. This modified text will
   * be shown to the user but stored without modifications in database.
   * @param stepText the step text to modify
   * @return the modified step text or null if the step text was null
   */
  static ReaStepTextVO modifyForViewing( @Nullable MutableReaStepText stepText )
  {
    if( stepText == null )
    {
      return null;
    }
    
    // All registered extensions edit the same instance in the order get() returns them, so each
    // sees the earlier changes. With none registered the text is returned unchanged.
    ServerPluginManager.getInstance().get( TicketTextRenderExtension.class ).forEach( e -> e.changeTicketTextForViewing( stepText ) );
    return stepText.toVO();
  }
}
