package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Basisklasse für Ticketlisten Request Handler.
 *
 * @param <InputType>  Typ des Request Objekts
 * @param <OutputType> Typ des Response Objekts
 */
public abstract class AbstractTicketListHandler<InputType, OutputType> extends ServiceMethod<InputType, OutputType> {


  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * <ul> <li>Prüft Basis-Voraussetzungen für den Request: User muss gelogin sein, keine Exceptions.</li> <li>Ruft den
   * eigentlichen Request Handler auf ({@link #handleRequest(HttpServletRequest, HttpServletResponse, Object,
   * UserAccount)}). </li> </ul>
   *
   * @param req                {@link HttpServletRequest}
   * @param resp               {@link HttpServletResponse}
   * @param ticketFilterOrNull die Eingabedaten des Requests.
   * @return das OutputType Objekt.
   * @throws IOException
   */
  @Override
  public OutputType invoke(HttpServletRequest req, HttpServletResponse resp, InputType ticketFilterOrNull)
          throws IOException {

    OutputType result;
    try {
      UserAccount currentuser = UserManager.getInstance().getCurrentUserAccount();
      if (currentuser == null) {
        final ClientMessageException clientMessageException = new ClientMessageException(
                TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.userloginrequired"));
        TicketListServerPlugin.LOGGER.debug(clientMessageException);
        throw clientMessageException;
      }

      result = handleRequest(req, resp, ticketFilterOrNull, currentuser);
    } catch (ServerDataException serverDataException) {
      TicketListServerPlugin.LOGGER.error(serverDataException);
      Throwable cause = serverDataException;
      if (cause.getCause() != null) {
        cause = cause.getCause();
      }
      if (cause instanceof ClientMessageException) { // Im Fehlerfall hier mal die genaue Ursache rausziehen
        throw (ClientMessageException)cause;
      }
      throw new ClientMessageException(cause.getMessage());
    }

    return result;
  }

  /**
   * Eigentliche Request-Handler methode.<br> Wird von {@link #invoke(HttpServletRequest, HttpServletResponse, Object)}
   * aufgerufen.
   *
   * @param req                {@link HttpServletRequest}
   * @param resp               {@link HttpServletResponse}
   * @param ticketFilterOrNull die Eingabedaten des Requests.
   * @param currentuser        UserAccount des aktuellen Benutzers
   * @return das Ergebnis.
   * @throws ClientMessageException
   * @throws ServerDataException
   */
  protected abstract OutputType handleRequest(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              InputType ticketFilterOrNull,
                                              UserAccount currentuser)
          throws ClientMessageException, ServerDataException;

}
