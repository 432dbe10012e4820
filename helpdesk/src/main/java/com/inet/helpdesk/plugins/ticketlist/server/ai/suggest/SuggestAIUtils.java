package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class
 */
public class SuggestAIUtils {

  /**
   * Get the text of the reaStep without duplicated content
   * @param reaStepID id of the reaStep
   * @return null or the content
   */
  public static @Nullable String getReaStepContent( int reaStepID ) {
    TicketReader ticketReader = TicketManager.getReader();
    ReaStepTextVO reaStepText = ticketReader.getReaStepText(reaStepID);
    if (reaStepText == null) {
      return null;
    }
    return reaStepText.getTextWithoutDuplicate();
  }

  /**
   * Return text without code block
   * @param response the ai response
   * @return maybe converted
   */
  public static @Nonnull String convertMarkdown(@Nonnull String response) {
    // Strips a surrounding code fence together with its language tag: "```json\n{}\n```" gives
    // "{}". A fence without a newline is returned unchanged. A missing closing fence keeps the
    // text to the end.
    if (response.startsWith("```")) {
      int idx1 = response.indexOf('\n');
      int idx2 = response.lastIndexOf("```");
      if (idx1 < 0) {
        return response;
      }
      // no closing fence
      if (idx2 <= idx1) {
        idx2 = response.length();
      }
      return response.substring(idx1, idx2).trim();
    }
    return response;
  }

}
