/*
 * Grants Web API access to live-support clients that have no user account. Only the ticket
 * extension and, when attachments are enabled, the attachment extension are open to them. A create
 * call must carry an X-Ticket-Token header that matches a preflight auth token. Later calls must
 * name the ticket id stored in the HTTP session under TICKET_TOKEN_NAME. Granted requests carry a
 * marker attribute that isLiveSupportAPIAccess reads, and ticket handlers run with a privileged
 * scope. After each request, postProcessRequest strips cookie and user headers, issues a signed
 * token on creation, filters step lists, clears the session ticket on closing actions and may
 * start an AI callback thread, while sessionForRequest maps a token back to its session.
 */
package com.inet.helpdesk.plugins.livesupport.server.webapi;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.LiveSupportServlet;
import com.inet.helpdesk.plugins.livesupport.server.notifications.LiveSupportNotificationGenerator;
import com.inet.helpdesk.plugins.livesupport.server.session.LiveSupportPreflightSessionCache;
import com.inet.helpdesk.plugins.livesupport.server.session.LiveSupportSessionClearer;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportTicketActionExtension;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.helpdesk.plugins.livesupport.utils.HmacUtils;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportAttachmentHelper;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.TicketStepEntryResponseData;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketActionApplyHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketActionListHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketCreateHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketIdHandler;
import com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepIdHandler;
import com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepsHandler;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The access provider used for live support API access
 * This controls the access to the extensions, which are related to tickets from live support users
 * To access any API from this provider, only the HMAC of the Sessionid and the ticketid are required as authentication
 */
public class LiveSupportWebAPIAccessProvider implements WebAPIAccessProvider {

  /** Define the actions which will result in closing the ticket**/

  private static final int[] CLOSE_ACTIONS = new int[]{LiveSupportTicketActionExtension.LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET.getId(),
                                                       2,
                                                       7};

  /** Define the actions for which steps should be returned**/
  private static final int[] ACTIONS_TO_RETURN_STEPS_FOR = new int[]{LiveSupportTicketActionExtension.LIVE_SUPPORT_SUPPORTER_ACTION.getId(),
                                                                     LiveSupportTicketActionExtension.LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET.getId(),
                                                                     LiveSupportTicketActionExtension.LIVE_SUPPORT_AI_RESPONSE_ACTION_ID,
                                                                     LiveSupportTicketActionExtension.LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID,
                                                                     -12,
                                                                     2,
                                                                     7,
                                                                     -22};


  /** The name of the header to return the ticket-token in **/
  private static final String X_TICKET_TOKEN = "X-Ticket-Token";
  /**
   * Request attribute name that prepareAPI sets on a grant; isLiveSupportAPIAccess checks only
   * that it is present, not its value. getExtensionName also returns it.
   */
  public static final String LIVE_SUPPORT_WEB_API_ACCESS = "LiveSupportWebAPIAccess";
  /**
   * Session attribute holding the Integer id of the ticket this session created. Every ticket or
   * attachment path must decode to this id.
   */
  public static final String TICKET_TOKEN_NAME = "current-livesupport-ticket";
  /**
   * Session attribute holding the GUID used as the HMAC key of the ticket token; sessionForRequest
   * reads it back through toString.
   */
  public static final String TICKET_TOKEN_SECRET = "current-livesupport-secret";

  /**
   * Fallback dispatch target from configuration, used when the request has no parseable dispatchTo
   * parameter.
   */
  private static ConfigValue<GUID> DISPATCH_TO = new ConfigValue<>(LiveSupportConfigUtils.LIVE_SUPPORT_DISPATCH_TO);

  /**
   * Volatile so that a value set from outside is visible to request threads and to the background
   * thread started in processApplyResponse.
   */
  private static volatile LiveSupportAIApplyCallback AI_APPLY_CALLBACK;

  /**
   * Passing null disables the AI follow-up, because processApplyResponse only starts the thread
   * for a non-null callback.
   */
  public static void setAIApplyCallback(LiveSupportAIApplyCallback callback) {
    AI_APPLY_CALLBACK = callback;
  }

  public static LiveSupportAIApplyCallback getAIApplyCallback() {
    return AI_APPLY_CALLBACK;
  }

  /**
   * Paths with fewer than two tokens are rejected. Otherwise only a first token of "ticket" or,
   * with attachments enabled, an attachment extension name passes. For example, "/ticket/create"
   * passes and "/ticket" does not. Per-ticket checks happen later in isAccessToExtensionGranted.
   */
  public boolean isWebApiAccessGranted(HttpServletRequest request, HttpServletResponse response) {
    List<String> pathTokens = PathTokenizer.convertPathToTokens(request.getPathInfo())
                                           .stream()
                                           .map(String::toLowerCase)
                                           .collect(Collectors.toList());
    if (pathTokens.isEmpty() || pathTokens.size() == 1) {
      return false;
    }

    return pathTokens.size() <= 1 ||
      "ticket".equalsIgnoreCase(pathTokens.get(0)) ||
      LiveSupportServlet.hasAttachments() && LiveSupportAttachmentHelper.isAttachmentWebAPIExtensionName(pathTokens.get(0));
  }

  /**
   * The extension test runs first, so checkAccess and its side effects (session registration,
   * request marker) only run for the ticket or attachment extension.
   */
  public boolean isAccessToExtensionGranted(WebAPIExtension apiExtension,
                                            HttpServletRequest request,
                                            HttpServletResponse response,
                                            List<String> pathTokens) {
    return (apiExtension instanceof HelpDeskTicketWebAPIExtension ||
      LiveSupportServlet.hasAttachments() && LiveSupportAttachmentHelper.isAttachmentWebAPIExtension(apiExtension)) &&
      checkAccess(request, response);
  }

  @Override
  public UserAccountScope getUserAccountScopeForHandler(RequestHandlerBase<?, ?> handler,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response,
                                                        List<String> pathTokens) {
    // The listed ticket handlers and, with attachments, the attachment handler switch the request
    // to encoded ticket ids and get a privileged scope, since the caller has no user account. Any
    // other handler gets the interface default scope.
    if (handler instanceof HelpDeskTicketCreateHandler ||
        handler instanceof HelpDeskTicketIdHandler ||
        handler instanceof HelpDeskTicketActionApplyHandler ||
        handler instanceof HelpDeskTicketStepsHandler ||
        handler instanceof HelpDeskTicketActionListHandler ||
        handler instanceof HelpDeskTicketStepIdHandler ||
        (LiveSupportServlet.hasAttachments() && LiveSupportAttachmentHelper.isAttachmentHandler(handler))) {
      HelpDeskWebAPIHelper.setRequestRequiresEncodedTicketId();
      if (handler instanceof HelpDeskTicketStepIdHandler) {
        //add an information the response shall contain inline-images instead of links
        //Note, the request.attribute disappears after request, so the information has to be specific for thread + request
        request.setAttribute("inlineImages", "true");
      }
      return UserAccountScope.createPrivileged();
    } else {
      return WebAPIAccessProvider.super.getUserAccountScopeForHandler(handler, request, response, pathTokens);
    }

  }

  /**
   * Check at all level if access should be granted.
   *
   * @param request  the servlet request
   * @param response the servlet response
   * @return true if the client is allowed to access the API
   */
  private boolean checkAccess(HttpServletRequest request, HttpServletResponse response) {
    // Tokens are lower-cased, so the ticket id token handed to decodeTicketID below is the
    // lower-cased form.
    List<String> pathTokens = PathTokenizer.convertPathToTokens(request.getPathInfo())
                                           .stream()
                                           .map(String::toLowerCase)
                                           .collect(Collectors.toList());
    // A creation is a two-token path whose second token is "create". Outside support hours the
    // response is marked unavailable and the exception ends the check. Otherwise the grant depends
    // on isCreateRequestAllowed.
    if (pathTokens.size() == 2 && "create".equalsIgnoreCase(pathTokens.get(1))) {
      //create the ticket

      if (!LiveSupportServlet.CAN_PROVIDE_SUPPORT.get()) {
        ResponseWriter.unavailable(response);
        throw new ClientMessageException("Support hours ended");
      }

      return prepareAPI(isCreateRequestAllowed());
    } else if (pathTokens.size() == 5 &&
      LiveSupportServlet.hasAttachments() && LiveSupportAttachmentHelper.isAttachmentWebAPIExtensionName(pathTokens.get(0))) {
      //5 tokens and the first one is attachments means we need to access an attachment.

      int ticketId = Tickets.decodeTicketID(pathTokens.get(2), false);

      // Five tokens under an attachment extension name carry the encoded ticket id as the third
      // token, decoded with false unlike the ticket branch. A result of -1, or a mismatch with the
      // session ticket (including a session without one, giving null), denies access. A match
      // grants access here without the suffix checks below.
      if (ticketId == -1) {
        return false;
      }
      if (!Integer.valueOf(ticketId).equals(getSessionTicketToken())) {
        return false;
      }
      LiveSupportSessionClearer.registerLiveSupportSession(ticketId);
      return prepareAPI(true);
    } else if (pathTokens.size() >= 2) {
      //allow access when access is already granted
      //or do it for all calls after creating a ticket

      int ticketId = Tickets.decodeTicketID(pathTokens.get(1), true);
      // Any other path with two or more tokens has the ticket id as its second token. Access is
      // denied when decoding gives -1, when it throws IllegalArgumentException, or when the id
      // differs from the session ticket; a missing session ticket gives null and also denies.
      if (ticketId == -1) {
        return false;
      }

      try {
        if (!Integer.valueOf(ticketId).equals(getSessionTicketToken())) {
          return false;
        }
      } catch (IllegalArgumentException e) {
        //path parameter was invalid
        return false;
      }
      // Reached only on a matching ticket id, so encoded ids are required and the session is
      // registered before the suffix checks decide.
      HelpDeskWebAPIHelper.setRequestRequiresEncodedTicketId();
      LiveSupportSessionClearer.registerLiveSupportSession(ticketId);
    }

    // After a matching ticket id, "/ticket/<id>", ".../apply", ".../actions" and any path whose
    // third token is "steps" (for example "/ticket/<id>/steps/5") are granted. A path such as
    // "/ticket/<id>/fields" falls through to false.
    if (pathTokens.size() == 3 && "apply".equalsIgnoreCase(pathTokens.get(2))) {
      return prepareAPI(true);

    } else if (pathTokens.size() == 3 && "actions".equalsIgnoreCase(pathTokens.get(2))) {
      return prepareAPI(true);

    } else if (pathTokens.size() < 3 || "steps".equalsIgnoreCase(pathTokens.get(2))) {
      //ok case, allow the API
      return prepareAPI(true);
    }
    //all cases checked, not granted
    return false;
  }

  /**
   * checks if the headers have these information's
   *
   * @return false if something is missing
   */
  private boolean isCreateRequestAllowed() {

    // A session that already owns a ticket may not create another, so any stored ticket token
    // refuses creation.
    Integer sessionTicketToken = getSessionTicketToken();
    if (sessionTicketToken != null) {
      //if the token is already known during creation of a new ticket, the request can only be a malicious request
      //to create a new ticket
      return false;
    }
    HttpSession session = SessionStore.getHttpSession(false);
    HttpServletRequest request = SessionStore.getHttpServletRequest();
    // Without both a session and the current request the header cannot be checked, so creation is
    // refused and the case is logged at debug level.
    if (session == null || request == null) {
      WebAPICoreServerPlugin.LOGGER.debug("There is no session or request to check if the ticket create request is allowed.");
      return false;
    }
    String header = request.getHeader(X_TICKET_TOKEN);
    if (StringFunctions.isEmpty(header)) {
      return false;
    }
    try {
      // The header is decoded and split on "§". The first part must parse as a GUID and the
      // second, decoded again, is the live-support id. Exactly two parts are required, and the
      // pair must match an auth token held by the preflight session cache. Any exception here,
      // such as an unparseable part, refuses creation.
      header = LiveSupportServlet.decode(Objects.requireNonNullElse(header, "").trim());
      String[] headerValue = header.split("§");
      GUID reversedGUID = GUID.valueOf(headerValue[0]);


      if (reversedGUID != null && headerValue.length == 2) {
        String liveSupportId = LiveSupportServlet.decode(headerValue[1]);
        return LiveSupportPreflightSessionCache.sessionHasAuthToken(liveSupportId, reversedGUID);
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  private Integer getSessionTicketToken() {
    // Returns null when there is no session, no attribute or a non-Integer attribute; the catch
    // turns the NullPointerException and ClassCastException cases into null.
    HttpSession httpSession = SessionStore.getHttpSession();
    try {
      return (Integer)httpSession.getAttribute(TICKET_TOKEN_NAME);
    } catch (ClassCastException | NullPointerException e) {
      return null;
    }
  }

  /**
   * This is called to check if the current request was opened by this provider.
   * @return true if the current request was opened by this provider
   */
  public static boolean isLiveSupportAPIAccess() {
    // Without a current request there is no marker to read, so the answer is false.
    HttpServletRequest request = SessionStore.getHttpServletRequest();
    if (request == null) {
      return false;
    }
    Object WEB_API_ACCESS = request.getAttribute(LIVE_SUPPORT_WEB_API_ACCESS);
    return WEB_API_ACCESS != null;
  }

  /**
   * This is called to prepare a grant decision
   * @param grant true, if the API access is granted
   * @return grant
   */
  private boolean prepareAPI(boolean grant) {
    // Returns false whenever no current request is bound, even for a grant. A grant stamps the
    // marker attribute so later code in the same request can recognise live-support access.
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    HttpServletRequest request = httpServletRequest;
    if (request == null) {
      return false;
    }
    if (grant && httpServletRequest != null) {
      httpServletRequest.setAttribute(LIVE_SUPPORT_WEB_API_ACCESS, Boolean.TRUE);
    }
    return grant;
  }

  /**
   * This is used to clean up after a request was served.
   * If required, the apply-handler will close the session and invalidate it.
   * @param handler the handler
   * @param request the request to clean up
   * @param response the dedicated response object
   * @param typedResponse the typedResponse, this depends on the handler
   */
  @Override
  public <R> void postProcessRequest(RequestHandlerBase<?, R> handler,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     @Nullable R typedResponse) {
    // Headers can only change before the response is committed, so the cookie and user headers are
    // blanked only in that case.
    if (!response.isCommitted()) {
      //add or remove headers, no session cookie or user information here
      response.setHeader("Set-Cookie", null);
      response.setHeader("X-User", null);
    }


    // The create response is processed only when non-null. The apply, steps and step-id processors
    // receive null and handle it themselves.
    if (handler instanceof HelpDeskTicketCreateHandler && typedResponse != null) {
      //here append the ticket token
      processCreateResponse(((HelpDeskTicketCreateHandler)handler).getTypedResponse(typedResponse), response);
    }
    if (handler instanceof HelpDeskTicketActionApplyHandler) {
      processApplyResponse(typedResponse == null ? null :
                             ((HelpDeskTicketActionApplyHandler)handler).getTypedResponse(typedResponse),
                           response);
    }

    if (handler instanceof HelpDeskTicketStepsHandler) {
      processStepsResponse(typedResponse == null ? null :
                             ((HelpDeskTicketStepsHandler)handler).getTypedResponse(typedResponse),
                           response);
    }
    if (handler instanceof HelpDeskTicketStepIdHandler) {
      processStepIdResponse(typedResponse == null ? null :
                                             ((HelpDeskTicketStepIdHandler)handler).getTypedResponse(
                                               typedResponse), response);
    }
  }

  private void processStepsResponse(List<ReaStepVO> reaStepsList, HttpServletResponse response) {
    // The already written body is replaced: the buffer is reset, and the list is copied so the
    // handler's list is not changed. Steps whose action is not in ACTIONS_TO_RETURN_STEPS_FOR are
    // dropped, and the remainder is written as JSON. A write failure becomes a
    // ClientMessageException.
    if (reaStepsList == null) {
      return;
    }
    response.resetBuffer();
    reaStepsList = new ArrayList<>(reaStepsList);
    reaStepsList.removeIf(s -> !(Arrays.stream(ACTIONS_TO_RETURN_STEPS_FOR).anyMatch(e -> e == s.getActionID())));
    try {
      ResponseWriter.json(response, TicketStepEntryResponseData.from(reaStepsList, -1));
    } catch (IOException e) {
      throw new ClientMessageException(e.getMessage());
    }
  }

  private void processApplyResponse(ReaStepVO reaStepVO, HttpServletResponse response) {
    // The close check runs first; a closing step removes the session ticket, so the null check
    // below then ends processing before the AI path.
    checkReaStepIsClosed(reaStepVO, response);
    Integer ticketId = getSessionTicketToken();
    if (ticketId == null || reaStepVO == null) {
      return;
    }

    int actionID = reaStepVO.getActionID();
    // Only action -12 and the request-supporter action go on, and only when AI is enabled and the
    // ticket's getEmailEingang equals "LiveSupportAI", ignoring case.
    if (-12 != actionID && LiveSupportTicketActionExtension.LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID != actionID) {
      return;
    }

    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket == null || !LiveSupportConfigUtils.isAIEnabled() || !"LiveSupportAI".equalsIgnoreCase(ticket.getEmailEingang())) {
      return;
    }

    // Requesting a supporter also creates a notification; both actions then go on to the callback.
    if (actionID == LiveSupportTicketActionExtension.LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID) {
      LiveSupportNotificationGenerator.createNotification(ticketId);
    }
    LiveSupportAIApplyCallback cb = getAIApplyCallback();
    if (cb != null) {
      int tid = ticketId;
      // The callback runs on a new thread after a one-second pause and reads the conversation
      // through buildConversationSteps. The tid copy gives the lambda an effectively final int.
      // Interruption restores the flag and other exceptions are only logged, so failures do not
      // reach the apply response.
      new Thread(() -> {
        try {
          Thread.sleep(1000);
          List<ConversationStepWithRole> conversationSteps = buildConversationSteps(tid);
          cb.onUserMessageApplied(tid, conversationSteps);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          LiveSupportServerPlugin.LOGGER.error("LiveSupport AI apply callback failed for ticket " + tid, e);
        }
      }, "LiveSupport-AI-Apply").start();
    }
  }

  /**
   * @param ticketId the ticket identifier
   * @return the conversation steps with actor roles (USER/AGENT/SUPPORTER), in reversed order of the stored steps
   */
  private @Nonnull List<ConversationStepWithRole> buildConversationSteps(int ticketId) {
    // No steps, or a null list, gives an empty list. Steps whose action has no role, that have no
    // text, or whose text is blank before or after HTML-to-text conversion are skipped. Kept text
    // is trimmed and wrapped as non-HTML text. The final reversal turns stored steps A, B, C into
    // C, B, A.
    List<ReaStepVO> allSteps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
    if (allSteps == null || allSteps.isEmpty()) {
      return Collections.emptyList();
    }
    List<ConversationStepWithRole> result = new ArrayList<>();
    for (ReaStepVO step : allSteps) {
      ConversationRole role = roleForAction(step.getActionID());
      if (role == null) {
        continue;
      }
      ReaStepTextVO textVO = TicketManager.getReaderForSystem().getReaStepText(step.getID());
      if (textVO == null) {
        continue;
      }
      String content = textVO.getTextWithoutDuplicate(step);
      if (content == null || content.isBlank()) {
        continue;
      }
      String plainText = textVO.hasHtmlContent() ? HtmlConverter.html2text(content) : content;
      if (plainText == null || plainText.trim().isEmpty()) {
        continue;
      }
      result.add(ConversationStepWithRole.of(ReaStepTextVO.of(plainText.trim(), false), role));
    }
    Collections.reverse(result);
    return result;
  }

  /**
   * Maps -12 to USER, the supporter action to SUPPORTER and the AI response action to AGENT. Any
   * other action gives null, which buildConversationSteps treats as outside the conversation.
   */
  private static @Nullable ConversationRole roleForAction(int actionId) {
    if (actionId == -12) {
      return ConversationRole.USER;
    }
    if (actionId == LiveSupportTicketActionExtension.LIVE_SUPPORT_SUPPORTER_ACTION.getId()) {
      return ConversationRole.SUPPORTER;
    }
    if (actionId == LiveSupportTicketActionExtension.LIVE_SUPPORT_AI_RESPONSE_ACTION_ID) {
      return ConversationRole.AGENT;
    }
    return null;
  }

  /**
   * For single steps only the close check applies, so the session is released when the fetched
   * step is a closing one.
   */
  private void processStepIdResponse(ReaStepVO reaStepVO, HttpServletResponse response) {
    checkReaStepIsClosed(reaStepVO, response);
  }

  private void checkReaStepIsClosed(ReaStepVO reaStepVO, HttpServletResponse response) {
    // A null step is ignored. When the step's action is in CLOSE_ACTIONS, the session loses its
    // ticket token and is unregistered from the clearer, so later ticket calls from it fail
    // checkAccess; the status is then set to 200.
    if (reaStepVO != null && Arrays.stream(CLOSE_ACTIONS).anyMatch(id -> reaStepVO.getActionID() == id)) {
      //step is closed
      SessionStore.getHttpSession().removeAttribute(TICKET_TOKEN_NAME);
      LiveSupportSessionClearer.unregisterLiveSupportSession();
      response.setStatus(HttpServletResponse.SC_OK);
    }
  }

  @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
  private void processCreateResponse(Integer ticketId, HttpServletResponse response) {
    // Binds the new ticket to the session: its id and a fresh GUID secret are stored, the session
    // is registered, and the signed token is sent in X-Ticket-Token. That header is listed in
    // Access-Control-Expose-Headers so cross-origin scripts can read it. Only tickets whose
    // getEmailEingang is not "LiveSupportAI" get a notification here; those tickets get one in
    // processApplyResponse when a supporter is requested.
    GUID guid = GUID.generateNew();
    HttpSession httpSession = SessionStore.getHttpSession();
    httpSession.setAttribute(TICKET_TOKEN_NAME, ticketId);
    httpSession.setAttribute(TICKET_TOKEN_SECRET, guid);
    LiveSupportSessionClearer.registerLiveSupportSession(ticketId);
    response.setHeader(X_TICKET_TOKEN, generateToken(ticketId, guid));
    response.setHeader("Access-Control-Expose-Headers", X_TICKET_TOKEN);

    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket != null && !"LiveSupportAI".equalsIgnoreCase(ticket.getEmailEingang())) {
      LiveSupportNotificationGenerator.createNotification(ticketId);
    }
  }

  public static GUID getDispatchToRessource() {
    // The dispatchTo request parameter wins when it parses to a GUID. Any Throwable, a missing
    // request or a null parse falls back to the configured value, which may itself be null.
    GUID dispatchTo = null;
    try {
      HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
      if (httpServletRequest != null) {
        dispatchTo = GUID.valueOf(httpServletRequest.getParameter("dispatchTo"));
      }
    } catch (Throwable e) {

    }
    if (dispatchTo == null) {
      dispatchTo = DISPATCH_TO.get();
    }
    return dispatchTo;
  }

  /**
   * generates a token by hmac-ing the ticket id and session id
   *
   * @param ticketId handle representing a support ticket
   * @return an unambiguous string containing ticket and session id
   */
  private String generateToken(@Nonnull Integer ticketId, @Nonnull GUID secret) {
    // Before the outer encoding the token reads "<encoded ticket id>.<encoded session
    // id>.<signature>". The signature is the HMAC of the first two parts, keyed with the bytes of
    // the secret GUID's string. sessionForRequest splits in the same order. Key or algorithm
    // errors become a ClientMessageException.
    StringBuilder token = new StringBuilder();

    token.append(Tickets.encodeTicketId(ticketId));
    token.append(".");
    token.append(LiveSupportServlet.encode(SessionStore.getHttpSession().getId()));

    try {
      String signature = HmacUtils.generateHMAC(token.toString(), secret.toString().getBytes());
      token.append(".");
      token.append(signature);
    } catch (InvalidKeyException | NoSuchAlgorithmException e) {
      throw new ClientMessageException("Error while creating the authentication token: " + e.getMessage());
    }

    return LiveSupportServlet.encode(token.toString());
  }

  /**
   * get session based on ticket token information from APIrequest
   *
   * @param request Header should have ticket information
   * @return a session or null
   */
  public static HttpSession sessionForRequest(HttpServletRequest request) {
    // A missing or empty header, or the literal "null", gives null. After decoding, the split
    // limit of 3 keeps any further dots inside the signature part.
    String header = request.getHeader(X_TICKET_TOKEN);
    if (header == null || header.isEmpty() || "null".equals(header)) {
      return null;
    }

    header = LiveSupportServlet.decode(header);
    String[] token = header.split("\\.", 3);

    if (token.length != 3) {
      return null;
    }
    String ticketId = token[0];
    String sessionIdToken = token[1];
    String sessionId = LiveSupportServlet.decode(sessionIdToken);
    String signature = token[2];

    // The owning session is found by scanning all active sessions for the decoded session id; no
    // match gives null.
    Optional<HttpSession> optionalSession = ExpandableHttpSessionListener.getActiveSessions()
                                                                         .parallelStream()
                                                                         .filter(s -> s.getId().equals(sessionId))
                                                                         .findFirst();
    if (!optionalSession.isPresent()) {
      return null;
    }
    HttpSession session = optionalSession.get();
    // Three checks must pass: the signature verifies over the first two parts with the session's
    // secret, the ticket part decodes to the session's stored ticket id, and the raw ticket part
    // appears in the request path. The key bytes come from toString().getBytes() here and in
    // generateToken, so both use the same key. A missing attribute throws NullPointerException, a
    // wrong type ClassCastException, and both give null.
    try {
      String secret = session.getAttribute(TICKET_TOKEN_SECRET).toString();
      if (!HmacUtils.verifyHMAC(signature, String.join(".", ticketId, sessionIdToken), secret.getBytes())) {
        return null;
      }
      if (Tickets.decodeTicketID(ticketId, true) != ((Integer)session.getAttribute(TICKET_TOKEN_NAME)).intValue()) {
        return null;
      }
      String pathInfo = request.getPathInfo();
      if (pathInfo == null || !pathInfo.contains(ticketId)) {
        return null;
      }
      return session;

    } catch (InvalidKeyException | NoSuchAlgorithmException | ClassCastException | NullPointerException e) {
      return null;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName() {
    // The extension name equals the request marker attribute name.
    return LIVE_SUPPORT_WEB_API_ACCESS;
  }
}
