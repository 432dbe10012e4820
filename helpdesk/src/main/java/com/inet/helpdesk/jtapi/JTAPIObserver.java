/*
 * Watches phone terminals through a JTAPI provider and remembers which number each observed number
 * was most recently connected to, so a user's last call partner can be reported as user IDs. init
 * reads the prefix settings and loads the provider's address numbers into nrs. It then turns every
 * active user's semicolon-separated phone entries into longs, filling telToUsers and observedTel
 * and registering this object on each matching terminal. Call events pass through handleCall into
 * CallHolder entries in allCalls, which getCallInformation searches. checkCallHolders is meant to
 * run repeatedly: it expires ended calls and drives reconnection through a Reconnecter thread.
 */
package com.inet.helpdesk.jtapi;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallEvent;
import javax.telephony.CallListener;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.MetaEvent;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;
import javax.telephony.Terminal;
import javax.telephony.events.CallEv;
import javax.telephony.events.TermConnEv;

import srv.jtapi.JTAPIinterface;

/**
 * Can check which user is offering a phone and which User was connected most
 * recently to a phone attached to a specific User Fore use with e.g. CisCo
 * CallManager
 *
 */
public class JTAPIObserver implements CallObserver, CallListener, JTAPIinterface {

  /**
   * Cache call information for 30 seconds. The information is cached after the call is ended.
   */
  private static final int CACHE_TIME_AFTER_FINISH = 30000;

  /**
   * Registration mode values for interfaceTyp. The first terminal that registers decides the mode,
   * and every later terminal and every removal uses the same one.
   */
  private static final int INTERFACECALLLISTENER = 1;

  private static final int INTERFACECOLLOBSERVER = 2;

  /**
   * Stays 0 until a registration succeeds. It then becomes 1 (CallListener) or 2 (CallObserver)
   * and is never reset, even across reconnects.
   */
  private int interfaceTyp = 0;

  // German National Code
  private char[] nationalVorwahl = {'4', '9'};

  /**
   * Digits of the configured local prefix without leading zeros. While empty, removeLeadingSigns
   * skips it and local numbers get nothing prepended.
   */
  private char[] localeVorwahl = new char[0];

  /**
   * Configured base number, taken character for character. It is stripped as a leading pattern
   * from every normalized number.
   */
  private char[] interneVorwahl = new char[0];

  /**
   * Shared zero-length start value for each observable user. addToHash always stores a new, longer
   * array instead of writing into it, so this instance is never modified.
   */
  private long[] emptyNumbers = new long[0];

  /**
   * True unless the dispatchers-only setting is on. It selects which users count as observable in
   * readUserTelefonInfos.
   */
  private boolean allWorkers = true;

  /**
   * Set when the provider is not in service, reports missing resources, or throws on a state
   * query. While set, checkCallHolders ends all tracked calls and keeps the reconnect going.
   */
  private boolean problems = false;;

  /**
   * Null after closeObservation or a failed reconnect. checkCallHolders treats null as a reason to
   * reconnect.
   */
  private Provider provider;

  // for excluding cases when only some of the terminals are availible
  private long[] nrs;

  /**
   * Returned by getCallInformation whenever no partner can be reported.
   */
  private static final String LEER = "";

  // IntegerHash
  private HashMap<Integer, long[]> observedTel;

  // LongHash
  private HashMap<Long, int[]> telToUsers;

  /**
   * Call records in the order they were first seen. Lookups by number take the last match, so a
   * later position counts as a more recent call.
   */
  private Vector<CallHolder> allCalls;

  /**
   * Decimal strings of every number that was registered successfully. The list is not cleared by
   * closeObservation, so Reconnecter registers the same set again.
   */
  private Vector<String> terminals;

  /**
   * The Terminal objects currently registered. closeObservation empties it.
   */
  private Terminal[] observedTerminals = new Terminal[0];

  /**
   * Kept with providerString so that Reconnecter can open the provider again.
   */
  private String peerName;

  private String providerString;

  /**
   * Null while no reconnect is pending. Otherwise it is the worker that checkCallHolders polls and
   * restarts.
   */
  private Reconnecter reconnecter;

  /**
   * Settings read once in init: national prefix, local prefix, base number and the
   * dispatchers-only switch.
   */
  private static final ConfigValue<String> JTAPI_NATIONALVW = new ConfigValue<>(HDConfigKeys.JTAPI_NATIONALVW);

  private static final ConfigValue<String> JTAPI_LOCALVW = new ConfigValue<>(HDConfigKeys.JTAPI_LOCALVW);

  private static final ConfigValue<String> JTAPI_BASIS_RUF_NR = new ConfigValue<>(HDConfigKeys.JTAPI_BASIS_RUF_NR);

  private static final ConfigValue<Boolean> JTAPI_DISPATCHERS_ONLY = new ConfigValue<>(HDConfigKeys.JTAPI_DISPATCHERS_ONLY);

  private static final Logger LOG = LogManager.getLogger("JTAPI");

  /**
   * The order of steps matters. The provider must exist before fetchAvailableAddresses. terminals,
   * allCalls and nrs must be ready before readUserTelefonInfos registers terminals. A malformed
   * prefix setting is logged and its default is kept.
   */
  public void init(String peerName, String providerString) throws Exception {
    JtapiPeer jtapiPeer = JtapiPeerFactory.getJtapiPeer(peerName);
    provider = jtapiPeer.getProvider(providerString);

    this.peerName = peerName;
    this.providerString = providerString;

    terminals = new Vector<>();

    // Nation-VW NULL or 2-stellige ziffer
    String naVw = JTAPI_NATIONALVW.get();
    // Reduces the setting to two digits. For example "0049": both zeros come before any written
    // digit and are skipped, then '4' and '9' are written, giving 49. A value of exactly two
    // characters is taken as is. A shorter value leaves the default 49.
    try {
      char[] chs = naVw.toCharArray();
      char[] dupli = new char[]{'4', '9'};

      if (chs.length > 2) {
        int write = 0;
        for (int i = 0; i < chs.length; i++) {
          // Digits 1 to 9 are always taken. '0' is taken only after a first digit has been
          // written.
          if ((chs[i] > '0') && (chs[i] < ':') || ((chs[i] == '0') && (write > 0))) {
            dupli[write++] = chs[i];
          }
          if (write > 1) {
            break;
          }
        }
        // Thrown into the catch below, so the default prefix stays in place.
        if (write < 2) {
          throw new Exception("alle Kunden haben zweistelige National-VorwahlNrs");
        }
      } else if (chs.length == 2) {
        dupli = chs;
      }

      // A two-character value that is not numeric, such as "+4", makes parseInt throw, and the
      // default stays.
      Integer.parseInt(new String(dupli)); // Test if the content is correct
      nationalVorwahl = dupli;
    } catch (Throwable e) {
      LOG.error(e);
    }

    // Locale-VW keine,  ... dreistellige ziffern
    String loVw = JTAPI_LOCALVW.get();
    // Moves the digits to the front of the array and blanks the rest. parseInt then drops leading
    // zeros. Example "(0)89": the digits 0, 8, 9 are compacted to "089" and parsed as 89, so the
    // prefix becomes "89". A value without digits throws, and the prefix stays empty.
    try {
      char[] chs = loVw.toCharArray();
      int write = 0;
      for (int i = 0; i < chs.length; i++) {
        char ch = chs[i];
        chs[i] = ' ';
        if ((ch > '/') && (ch < ':')) {
          chs[write++] = ch;
        }
      }
      int test = Integer.parseInt(new String(chs).trim()); // Test if the content is correct
      localeVorwahl = String.valueOf(test).toCharArray();
    } catch (Throwable e) {
      LOG.error(e);
    }

    // Internal VW keine,  ... dreistellige ziffern
    String interneVw = JTAPI_BASIS_RUF_NR.get();
    // A null base number leaves the internal prefix empty. No filtering for digits is done.
    if (interneVw != null) {
      interneVorwahl = interneVw.toCharArray();
    }

    allWorkers = !JTAPI_DISPATCHERS_ONLY.get();

    allCalls = new Vector<>();

    // Must run before readUserTelefonInfos, because addToHash filters observable numbers against
    // nrs.
    fetchAvailableAddresses();
    readUserTelefonInfos();
  }

  /**
   * Fills nrs from the provider's addresses. If there are none, it uses the first address of each
   * terminal; if neither exists, nrs is empty. An empty nrs switches off the filter in addToHash.
   * Names that do not parse become 0.
   */
  public void fetchAvailableAddresses() throws Exception {
    Address[] adrs = provider.getAddresses();
    debugOut("provider.getAddresses: " + (adrs != null ? String.valueOf(adrs.length) : null));
    if (adrs != null) {
      nrs = new long[adrs.length];

      for (int i = 0; i < adrs.length; i++) {
        String name = adrs[i].getName();
        debugOut((i + 1) + ". addresse: " + name);
        nrs[i] = nameToLong(name);
      }
    } else {
      Terminal[] availableTerminals = provider.getTerminals();
      debugOut("provider.getTerminals: " + (availableTerminals != null ? String.valueOf(availableTerminals.length) : null));
      if (availableTerminals != null) {
        nrs = new long[availableTerminals.length];

        for (int i = 0; i < availableTerminals.length; i++) {
          String name = availableTerminals[i].getAddresses()[0].getName();
          debugOut((i + 1) + ". terminal-addresse: " + name);

          nrs[i] = nameToLong(name);
        }
      } else {
        nrs = new long[0];
      }
    }
  }

  /**
   * Builds both maps in local variables and assigns them only at the end, so the fields change
   * together. As a side effect, it registers terminals through addToHash and adds them to
   * terminals.
   */
  private void readUserTelefonInfos() {
    HashMap<Long, int[]> telToUsersTemp = new HashMap<>();
    HashMap<Integer, long[]> observedTelTemp = new HashMap<>();

    long star = System.currentTimeMillis();

    Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs();
    while (it.hasNext()) {
      GUID usrGUID = it.next();
      UserAccount userAccount = UserManager.getInstance().getUserAccount(usrGUID);
      if (userAccount != null && userAccount.isActive()) {
        int usrID = HDUsersAndGroups.getUserID(userAccount);
        String phoneNumber = (String) userAccount.getValue(HDFieldLocator.getFieldForOldDbField(Field.USERDATA_TELEPHONE));

        // Skips entries of at most one character.
        if (phoneNumber.length() > 1) {
          // In dispatchers-only mode only dispatchers are observable. Otherwise resource members
          // and users holding the read/write permission on ticket resources are observable.
          boolean observable = (!allWorkers && HDUsersAndGroups.isDispatcher(userAccount))
                               || (allWorkers
                                   && (HDUsersAndGroups.isResourceMember(userAccount)
                                   || (SystemPermissionChecker.hasAnyPermission(userAccount, new Permission[]{HdPermissions.TICKET_RESOURCES_READ_WRITE}))));

          if (observable) {
            // Gives every observable user an entry up front; addToHash relies on it. A user whose
            // numbers cannot be observed keeps the empty array, and getCallInformation then
            // returns an empty result.
            observedTelTemp.put(usrID, emptyNumbers);
          }

          // Example "123;456;789": checkNumber runs for "123" and "456" inside the loop, and for
          // the tail "789" after it.
          int pos = phoneNumber.indexOf(';');
          if (pos > -1) {
            int start = 0;
            while (pos > -1) {
              String testStr = phoneNumber.substring(start, pos);
              checkNumber(usrID, testStr, observable, telToUsersTemp, observedTelTemp);

              start = pos + 1;
              pos = phoneNumber.indexOf(';', start);
            }
            String testStr = phoneNumber.substring(start);
            checkNumber(usrID, testStr, observable, telToUsersTemp, observedTelTemp);
          } else {
            checkNumber(usrID, phoneNumber, observable, telToUsersTemp, observedTelTemp);
          }
        }
      }
    }

    telToUsers = telToUsersTemp;
    observedTel = observedTelTemp;

    debugOut("Load-Time: " + (System.currentTimeMillis() - star) + "(ms)  known numbers: " + telToUsersTemp.size());

    if (LOG.isDebug()) {
      StringBuilder sb = new StringBuilder();
      sb.append("JTAPI Addresses; ");
      for (int i = 0; i < terminals.size(); i++) {
        sb.append(terminals.elementAt(i)).append(" ");
      }
      LOG.debug(sb.toString());
      LOG.debug("count:" + terminals.size() + " addresses will be observed.");
    }
  }

  /**
   * Numbers that normalize to 0 are dropped. For example, an entry with a '-' before its first
   * digit makes nomalisiereTeleNr return 0.
   */
  private void checkNumber(int usrID, String phoneNumber, boolean observable, HashMap<Long, int[]> phoneNumberUser,
                           HashMap<Integer, long[]> observedUserPhones) {

    long telefonNumber = nomalisiereTeleNr(phoneNumber, observable);
    if (telefonNumber > 0) {
      addToHash(phoneNumberUser, telefonNumber, usrID, observable, observedUserPhones);
    }
  }

  /**
   * Appends the user to the number's user array. A user who lists the same number twice appears
   * twice. For observable users, the terminal for the number is registered at most once across all
   * users. The number is added to the user's observed list when the terminal is registered now or
   * was registered earlier.
   */
  private void addToHash(HashMap<Long, int[]> telToUsersMap, long phoneNumber, int usr, boolean detection,
                         HashMap<Integer, long[]> observedUserPhonesMap) {
    int[] intArray = telToUsersMap.get(phoneNumber);
    if (intArray == null) {
      intArray = new int[1];
      intArray[0] = usr;
    } else {
      int[] dummy = new int[intArray.length + 1];
      System.arraycopy(intArray, 0, dummy, 0, intArray.length);
      dummy[intArray.length] = usr;
      intArray = dummy;
    }
    telToUsersMap.put(phoneNumber, intArray);

    if (detection) {
      // Linear search in nrs. A number the provider does not offer is not observed, but it stays
      // in telToUsers for reverse lookup.
      if (nrs.length > 0) {
        int i;
        for (i = 0; (i < nrs.length) && (nrs[i] != phoneNumber); i++) {
          // nothing
        }
        if (i == nrs.length) {
          // not found
          return;
        }
      }

      String theNumber = String.valueOf(phoneNumber);
      boolean suc = false;
      // Already registered, for example for another user sharing the number, so it is not
      // registered a second time.
      if (terminals.indexOf(theNumber) > -1) {
        suc = true;
      } else {
        Terminal terminal = addListenersOrObservers(theNumber);

        if (terminal != null) {
          addTerminal(terminal);

          debugOut("JTAPI added addresses: " + theNumber);
          suc = true;
          terminals.addElement(theNumber);
        }
      }

      if (suc) {
        // Not null, because readUserTelefonInfos put an entry for every observable user before
        // calling checkNumber. detection is that same observable flag.
        long[] lArray = observedUserPhonesMap.get(usr);
        long[] dummy = new long[lArray.length + 1];
        System.arraycopy(lArray, 0, dummy, 0, lArray.length);
        dummy[lArray.length] = phoneNumber;
        observedUserPhonesMap.put(usr, dummy);
      }
    }
  }

  /**
   * With interfaceTyp 0, it tries addCallListener. On success the mode becomes 1 and observers are
   * skipped. If the first attempt throws MethodNotSupportedException, it falls back to
   * addCallObserver and the mode becomes 2. Once mode 1 is set, that exception is rethrown for
   * later terminals. Any failure logs the number and returns null, so the terminal is not tracked.
   */
  private Terminal addListenersOrObservers(String number) {
    Terminal terminal = null;
    try {
      terminal = provider.getTerminal(number);
      try {
        if (interfaceTyp < INTERFACECOLLOBSERVER) {
          terminal.addCallListener(this);
          interfaceTyp = INTERFACECALLLISTENER;
        }
      } catch (MethodNotSupportedException excp) {
        if (interfaceTyp == INTERFACECALLLISTENER) {
          throw excp;
        }
      }
      if (interfaceTyp != INTERFACECALLLISTENER) {
        terminal.addCallObserver(this);
        interfaceTyp = INTERFACECOLLOBSERVER;
      }

    } catch (Exception excp) {
      debugOut("Can't get Terminal: " + number + " " + excp.toString());
      return null;
    }

    return terminal;
  }

  /**
   * Blanks leading zeros and spaces. If the remaining digits then begin with pattern, everything
   * up to the end of the pattern is blanked as well. Example "0089 1234" with pattern "89" gives "
   * 1234". On a mismatch, only the zeros are blanked. An empty pattern returns before even the
   * zeros are removed.
   */
  private static void removeLeadingSigns(char[] telNr, char[] pattern) {
    if (pattern.length == 0) {
      return;
    }

    // remove leading zeros and spaces
    for (int i = 0; (i < telNr.length) && ((telNr[i] == ' ') || (telNr[i] == '0')); i++) {
      telNr[i] = ' ';
    }

    int telPos = 0;
    int patternPos = 0;
    for (; (patternPos < pattern.length) && (telPos < telNr.length); telPos++) {
      if (telNr[telPos] != ' ') {
        if (telNr[telPos] != pattern[patternPos]) {
          return;
        } else {
          patternPos++;
        }
      }
    }
    if (patternPos == pattern.length) {
      // patternnumber found
      for (int i = telPos - 1; i >= 0; i--) {
        telNr[i] = ' ';
      }
    }
  }

  /**
   * Produces the number as a long, or 0 for a special delimiter. A '+' or leading "00" takes the
   * international path through checkNation. Otherwise, a two-digit first group equal to the
   * national prefix is treated as national. Short numbers of non-observable users get the local
   * prefix. Finally the local and internal prefixes are stripped and the digits are collected.
   */
  private long nomalisiereTeleNr(String phoneNumber, boolean spezialKanidaten) {
    char[] telNr = phoneNumber.toCharArray();

    int zahl = findNextNumber(telNr, 0);
    int strich = findNextX('-', telNr, 0);
    // Example "-100": the dash at index 0 comes before the digit at index 1, so the entry is
    // ignored. Without any digit, zahl is -1 and this branch cannot be taken.
    if ((strich > -1) && (strich < zahl)) {
      //Special delimiter
      return 0;
    }

    if (removeAllSigns(telNr)) {
      checkNation(telNr);
    } else {
      // removeAllSigns has already blanked every non-digit, so from here on telNr holds only
      // digits and spaces.
      int pos = findNextNumber(telNr, 0);
      if (pos > -1) {
        int zeichenAnzahl = countNumbersAfter(telNr, 0);

        // check lokal/national zeicen
        int luecke = findNextX(' ', telNr, pos + 1);
        // Taken when the first group has exactly two digits starting like the national prefix and
        // more than six digits follow the gap. Example with prefix 49: "49 89 1234567" loses "49".
        // A different second digit instead blanks a leading '0' of the next group.
        if (((luecke - 2) == pos) && (telNr[pos] == nationalVorwahl[0]) && (countNumbersAfter(telNr, luecke) > 6)) {
          if (telNr[pos + 1] == nationalVorwahl[1]) {
            // special case? (mobile nr)
            telNr[pos] = ' ';
            telNr[pos + 1] = ' ';
          } else {
            int posA = findNextNumber(telNr, luecke);
            if ((telNr[posA] == '0') && (posA > pos + 3)) {
              telNr[posA] = ' ';
            }
          }
        } else if (!spezialKanidaten && (telNr[pos] != '0') && (zeichenAnzahl > 4) && (zeichenAnzahl < 9)) {
          // Local calling number
          // interne nummer? localVw holen und ggf einsetzen
          char[] dummy = new char[localeVorwahl.length + zeichenAnzahl];
          int wpos = localeVorwahl.length;
          System.arraycopy(localeVorwahl, 0, dummy, 0, localeVorwahl.length);

          for (int i = pos; i < telNr.length; i++) {
            // wpos caps the copy at zeichenAnzahl digits. Digits that countNumbersAfter did not
            // count, because they lie past its stop gap, are not copied.
            if (((telNr[i] > '/') && (telNr[i] < ':')) && (wpos < dummy.length)) {
              dummy[wpos++] = telNr[i];
            }
          }
          telNr = dummy;
        }
      }
    }

    // Remove area code, internal prefix, leading zeros
    removeLeadingSigns(telNr, localeVorwahl);
    removeLeadingSigns(telNr, interneVorwahl);

    long result = 0;
    int letzteZahl = -1;
    // collect numbers
    for (int i = 0; i < telNr.length; i++) {
      if ((telNr[i] > '/') && (telNr[i] < ':')) {
        letzteZahl = i;
        // Subtracting 48, the code of '0', turns the digit character into its value.
        result = result * 10 + telNr[i] - 48;
      }
      // Example "1234 ext 56": the letters were blanked, and after the last digit at index 3 the
      // loop stops at index 7, so the result is 1234.
      if ((letzteZahl > -1) && (letzteZahl + 3 < i)) {
        // stop once more than 3 characters follow the last digit
        break;
      }
    }

    return result;
  }

  /**
   * Works on a number that carried an international marker. If the country code equals the
   * national prefix, it is replaced by a trunk '0'; for example "+49 89 1234567" becomes " 0 89
   * 1234567", whose prefixes are stripped later. For other codes, a leading '0' of the following
   * group is blanked, as in "+43 (0)1 2345678", which gives 4312345678.
   */
  private void checkNation(char[] toTest) {
    int pos = findNextNumber(toTest, 0);
    if (pos > -1) {
      int luecke = findNextX(' ', toTest, pos + 1);
      if (luecke > -1) {
        if (countNumbersAfter(toTest, luecke) > 6) {
          if (((luecke - 2) == pos) && (toTest[pos] == nationalVorwahl[0]) && (toTest[pos + 1] == nationalVorwahl[1])) {
            // special case?
            toTest[pos] = ' ';
            toTest[pos + 1] = '0';
          } else {
            int posN = findNextNumber(toTest, luecke);
            if ((posN > -1) && (toTest[posN] == '0')) {
              toTest[posN] = ' ';
            }
          }
        }
      } else if (countNumbersAfter(toTest, pos + 1) > 6 && (toTest[pos] == nationalVorwahl[0]) && (toTest[pos + 1] == nationalVorwahl[1])) {
        //unstructured
        toTest[pos] = ' ';
        toTest[pos + 1] = '0';
      }
    }
  }

  /**
   * Counts digits from start on, including start itself. Counting stops once more than three
   * positions have passed since the last digit, so separated trailing digits are not counted.
   */
  private int countNumbersAfter(char[] toTest, int start) {
    int pos = start - 1;
    int count = 0;
    int lastProper = -1;
    while (pos < (toTest.length - 1)) {
      pos++;
      if ((toTest[pos] > '/') && (toTest[pos] < ':')) {
        lastProper = pos;
        count++;
      }
      if ((lastProper != -1) && (lastProper + 3 < pos)) {
        break;
      }
    }
    return count;
  }

  /**
   * Index of the first toFind at or after start, or -1. A start at or past the end returns -1.
   */
  private int findNextX(char toFind, char[] toTest, int start) {
    int pos = start - 1;
    while (pos < (toTest.length - 1)) {
      pos++;
      if (toTest[pos] == toFind) {
        return pos;
      }
    }
    return -1;
  }

  /**
   * Index of the first ASCII digit at or after start, or -1.
   */
  private int findNextNumber(char[] toTest, int start) {
    int pos = start - 1;
    while (pos < (toTest.length - 1)) {
      pos++;
      if ((toTest[pos] > '/') && (toTest[pos] < ':')) {
        return pos;
      }
    }
    return -1;
  }

  /**
   * Blanks every non-digit in place. Returns true when the number is international: it contains a
   * '+' anywhere, or its first two digits are "00", which are blanked.
   */
  private boolean removeAllSigns(char[] toTest) {
    boolean natioalCode = false;
    // remove  delimiters
    for (int i = 0; i < toTest.length; i++) {
      char ch = toTest[i];
      if ((ch < '0') || (ch > '9')) {
        toTest[i] = ' ';
      }
      if (ch == '+') {
        natioalCode = true;
      }
    }
    if (!natioalCode) {
      int pos = findNextNumber(toTest, 0);
      if ((pos > -1) && (pos < toTest.length - 1) && (toTest[pos] == '0') && (toTest[pos + 1] == '0')) {
        toTest[pos + 1] = ' ';
        toTest[pos] = ' ';
        natioalCode = true;
      }
    } else {
      // With '+', also blanks leading zeros up to the first digit 1 to 9. For example "+0049..."
      // keeps only the digits from "49" on.
      for (int i = 0; i < toTest.length; i++) {
        if (toTest[i] < '1') {
          toTest[i] = ' ';
        } else {
          break;
        }
      }
    }
    return natioalCode;
  }

  /**
   * Grows the array by one copy per terminal, so closeObservation sees every registered terminal.
   */
  private void addTerminal(Terminal terminal) {
    Terminal[] newTerminals = new Terminal[observedTerminals.length + 1];
    System.arraycopy(observedTerminals, 0, newTerminals, 0, observedTerminals.length);
    newTerminals[observedTerminals.length] = terminal;
    observedTerminals = newTerminals;
  }

  /**
   * Removes this object using the mode chosen at registration. An error on one terminal stops
   * removal for the rest, but the array is still reset. Afterwards the provider is shut down and
   * set to null, which Reconnecter and checkCallHolders rely on.
   */
  public void closeObservation() {
    if (observedTerminals.length > 0) {
      try {
        debugOut("Try to remove Listeners for " + (observedTerminals.length) + " Terminals");
        for (int i = 0; i < observedTerminals.length; i++) {
          if (interfaceTyp == INTERFACECALLLISTENER) {
            observedTerminals[i].removeCallListener(this);
          } else {
            observedTerminals[i].removeCallObserver(this);
          }
        }
      } catch (Throwable er) {
        LOG.error(er);
      }

      observedTerminals = new Terminal[0];
    }
    if (provider != null) {
      try {
        provider.shutdown();
      } catch (Throwable er) {
        LOG.error(er);
      }
      provider = null;
    }
  }

  /**
   * Observer path: only terminal connection events lead to handleCall. Repeated events for one
   * call find its existing holder.
   */
  public void callChangedEvent(CallEv[] eventList) {

    for (int i = 0; i < eventList.length; i++) {
      if (eventList[i] instanceof TermConnEv) {
        handleCall(eventList[i].getCall(), " obs");
      }
    }
  }

  /**
   * The listener callbacks all pass the call to handleCall, which reads its current state itself.
   */
  public void callActive(CallEvent event) {
    handleCall(event.getCall(), "active");
  }

  public void callInvalid(CallEvent event) {
    handleCall(event.getCall(), "invalid");
  }

  public void callEventTransmissionEnded(CallEvent event) {
    handleCall(event.getCall(), "end");
  }

  public void singleCallMetaProgressStarted(MetaEvent event) {
    //do nothing
  }

  public void singleCallMetaProgressEnded(MetaEvent event) {
    //do nothing
  }

  public void singleCallMetaSnapshotStarted(MetaEvent event) {
    handelMetaEvent(event, "singleSsStarted");
  }

  public void singleCallMetaSnapshotEnded(MetaEvent event) {
    // Missing resources set problems, which checkCallHolders turns into a reconnect.
    if (event.getCause() == MetaEvent.CAUSE_RESOURCES_NOT_AVAILABLE) {
      LOG.debug("**** MetaEvent.CAUSE_RESOURCES_NOT_AVAILABLE ****");
      problems = true;
    } else {
      handelMetaEvent(event, "singleSsEnded");
    }
  }

  public void multiCallMetaMergeStarted(MetaEvent event) {
    debugOut("MetaEvent!");
  }

  public void multiCallMetaMergeEnded(MetaEvent event) {
    debugOut("MetaEvent!");
  }

  public void multiCallMetaTransferStarted(MetaEvent event) {
    debugOut("MetaEvent!");
  }

  public void multiCallMetaTransferEnded(MetaEvent event) {
    debugOut("MetaEvent!");
  }

  private void handelMetaEvent(MetaEvent event, String source) {
    debugOut(source + " cause:" + event.getCause() + " id:" + event.getID());
  }

  /**
   * Creates a holder for any call not seen before unless it is already INVALID. An INVALID state
   * drops the call reference and stamps the end time for the 30-second cache. In ACTIVE state, it
   * records the first two connection addresses while address2 is still -1 or 0. A call with only
   * one connection sets address2 to 0, so it is evaluated again on the next active event.
   */
  private void handleCall(Call currentCall, String test) {

    if (currentCall == null) {
      return;
    }

    debugOut("handleCall: " + test + " " + currentCall);
    CallHolder callhold = getCallHolder(currentCall);
    if ((callhold == null) && (currentCall.getState() != Call.INVALID)) {
      callhold = new CallHolder(currentCall);
      allCalls.add(callhold);
    }

    if (callhold != null) {
      if (currentCall.getState() == Call.INVALID) {
        //clear call object
        callhold.call = null;
        callhold.time = System.currentTimeMillis();
      } else if ((callhold.address2 < 1) && (currentCall.getState() == Call.ACTIVE)) {
        Connection[] cons = currentCall.getConnections();
        if ((cons != null) && (cons.length > 0)) {
          String addressEins = cons[0].getAddress().getName();
          String addressZwei = null;
          callhold.address1 = nameToLong(addressEins);

          if (cons.length > 1) {
            addressZwei = cons[1].getAddress().getName();
            callhold.address2 = nameToLong(addressZwei);
            debugOut(callhold.address1 + "<-Connection->" + callhold.address2);
          } else {
            callhold.address2 = 0;
            debugOut("Call has only one Connection-Object for evaluation: " + addressEins);
          }
        } else {
          debugOut("Call has no Connection-Objects for evaluation");
        }
      }
    } else {
      debugOut("Call was not in active state");
    }
  }

  private void debugOut(String message) {
    if (LOG.isDebug()) {
      LOG.debug(message);
    }
  }

  /**
   * Matches by equals against the stored call. Holders whose call was cleared at the end never
   * match again.
   */
  private CallHolder getCallHolder(Call currentCall) {
    for (int i = 0; i < allCalls.size(); i++) {
      CallHolder ch = allCalls.elementAt(i);
      if (currentCall.equals(ch.call)) {
        return ch;
      }
    }
    return null;
  }

  /**
   * Anzahl der beobachteten TelefonNummern des Users
   */
  public int getTerminalCount(int someUsrID) {
    long[] theNumbers = observedTel.get(someUsrID);
    if (theNumbers == null) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < theNumbers.length; i++) {
      if (terminals.indexOf(String.valueOf(theNumbers[i])) > -1) {
        count++;
      }
    }
    return count;
  }

  /**
   * User Infos: userID1,userID2,...;LastNumber of the users last connected to the given user, or an empty String
   */
  public String getCallInformation(int someUsrID) {
    long[] theNumbers = observedTel.get(someUsrID);
    if ((theNumbers == null) || (theNumbers.length == 0)) {
      debugOut("getCallInformation for " + someUsrID + " No numbers");
      return LEER;
    }
    debugOut("getCallInformation for " + someUsrID + " Got numbers: " + theNumbers.length);

    long secondNr = 0;
    CallHolder lastCall = null;

    for (int i = 0; i < theNumbers.length; i++) {
      CallHolder someCall = getCallHolder(theNumbers[i]);

      if (someCall != null) {

        if (lastCall != null) {
          // let start behind last entry
          int index = allCalls.indexOf(lastCall);

          // smallest  the first CallHolder
          for (int n = index + 1; n < allCalls.size(); n++) {
            CallHolder ch = allCalls.elementAt(n);
            if (someCall == ch) {
              lastCall = someCall;
              if (theNumbers[i] == lastCall.address1) {
                secondNr = lastCall.address2;
              } else {
                secondNr = lastCall.address1;
              }
              // only one Number
              break;
            }
          }
        } else {
          lastCall = someCall;
          if (theNumbers[i] == lastCall.address1) {
            secondNr = lastCall.address2;
          } else {
            secondNr = lastCall.address1;
          }
        }
      }
    }

    if (secondNr != 0) {
      int[] usrIds = telToUsers.get(secondNr);
      if (usrIds != null) {
        StringBuffer buf = new StringBuffer();
        buf.append(usrIds[0]);
        for (int i = 1; i < usrIds.length; i++) {
          buf.append(',').append(usrIds[i]);
        }
        debugOut("User: " + someUsrID + "  Last connected to: " + buf.toString());
        buf.append(';').append(secondNr);
        return buf.toString();
      }
    }

    return LEER;
  }

  /**
   * Scans the whole list and keeps the last match, which is the most recently added holder with
   * that number on either side.
   */
  private CallHolder getCallHolder(long telNr) {
    CallHolder marked = null;

    for (int i = 0; i < allCalls.size(); i++) {
      CallHolder ch = allCalls.elementAt(i);
      if ((telNr == ch.address1) || (telNr == ch.address2)) {
        marked = ch;
      }
    }
    if (marked != null) {
      debugOut("Found: " + marked.toString());
    }

    return marked;
  }

  /**
   * Housekeeping that is meant to run repeatedly. The provider state is only queried while no
   * problem is known. Holders are scanned backwards so that removals do not skip entries.
   * Reconnecting is then started or re-run as needed.
   */
  public void checkCallHolders() {
    if (provider != null && !problems) {
      try {
        int state = provider.getState();
        debugOut("JTAPI Provider.IN_SERVICE: " + state + " In Servize: " + (Provider.IN_SERVICE == state));
        problems = (state != Provider.IN_SERVICE);
      } catch (Throwable er) {
        LOG.error(er);
        problems = true;
      }
    }

    // archiviere Calls
    for (int i = allCalls.size() - 1; i >= 0; i--) {
      CallHolder ch = allCalls.elementAt(i);
      Call call = ch.call;
      if (call == null) {
        //just numbers or time is over
        if ((ch.address1 < 1) || (ch.address2 < 1) || ((ch.time + CACHE_TIME_AFTER_FINISH) < System.currentTimeMillis())) {
          allCalls.remove(i);
        }
      } else {
        // While problems is set, running calls are treated as ended now, so they expire 30 seconds
        // later.
        if (problems || (call.getState() == Call.INVALID)) {
          ch.call = null;
          ch.time = System.currentTimeMillis();
        }
      }
    }

    if (allCalls.size() > 0) {
      debugOut("JTAPI number of available calls: " + allCalls.size());
    }

    if ((problems) || (provider == null)) {
      // The first pass creates a Reconnecter, whose constructor starts its thread. Later passes
      // wait until it has finished. If the provider is back, the worker is dropped, and a
      // still-set problems flag creates a new one on the next pass. If not, the same worker is run
      // again in a new thread.
      if (reconnecter == null) {
        LOG.debug("Try JTAPI reconnect");
        reconnecter = new Reconnecter();
      } else if (reconnecter.isfinished()) {
        if (provider != null) {
          reconnecter = null;
        } else {
          new Thread(reconnecter).start();
        }
      } 
    }
  }

  /**
   * Null gives 0. A non-numeric name is logged and also gives 0, which the callers treat as
   * unknown.
   */
  private long nameToLong(String name) {
    if (name == null) {
      return 0;
    }
    long lng;
    try {
      lng = Long.parseLong(name);
    } catch (Throwable e) {
      LOG.error(e);
      lng = 0;
    }
    return lng;
  }

  /**
   * Holds one tracked call. Addresses of -1 mean not evaluated yet, and 0 means missing or
   * unparsable. time stays -1 until the call ends, when call is set to null.
   */
  private static class CallHolder {

    private long address1;

    private long address2;

    private long time;

    private Call call;

    CallHolder(Call call) {
      this.call = call;
      time = -1;
      address2 = -1;
      address1 = -1;
    }

    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(address1).append("<->").append(address2).append(' ').append(call == null ? "null" : String.valueOf(call.getState()));
      return buf.toString();
    }
  }

  /**
   * Runs a full reconnect on its own thread. It closes the observation, waits a minute, reopens
   * the provider, waits another minute, and then registers all known numbers again. finished tells
   * checkCallHolders when a run is over, and failureCount counts runs that left no provider.
   */
  private class Reconnecter implements Runnable {
    boolean finished = false;
    private int failureCount = 0;

    private Reconnecter() {
      try {
        new Thread(this).start();
      } catch (Exception er) {
        LOG.error(er);
      }
    }

    @Override
    public void run() {
      finished = false;

      // Also shuts down the old provider and sets it to null, so a failure below leaves provider
      // null.
      closeObservation();
      try {
        Thread.sleep(1000 * 60);

        JtapiPeer jtapiPeer = JtapiPeerFactory.getJtapiPeer(peerName);
        provider = jtapiPeer.getProvider(providerString);

        Thread.sleep(1000 * 60);

        // Registers every number in terminals again. interfaceTyp keeps the mode chosen earlier.
        if (provider.getState() == Provider.IN_SERVICE) {
          for (int i = 0; i < terminals.size(); i++) {
            String theNumber = terminals.elementAt(i);
            Terminal terminal = addListenersOrObservers(theNumber);

            if (terminal != null) {
              addTerminal(terminal);

              debugOut("JTAPI new observation for: " + theNumber);
            } else {
              debugOut("JTAPI renew of observation failed: " + theNumber);
            }
          }
          // problems is cleared only when at least one terminal was registered again.
          problems = (observedTerminals.length == 0);

          debugOut("Detection of " + (observedTerminals.length) + " Terminals, tested " + terminals.size());
        } else {
          debugOut("Provider not in Service " + provider.getState());
          provider.shutdown();
          provider = null;
        }
      } catch (Throwable er) {
        LOG.error(er);
        provider = null;
      }

      if (provider == null) {
        failureCount++;
        LOG.debug(failureCount + ". unsuccessful JTAPI reconnect!!!!!");

      }

      // Set last, after provider holds its final value for this run, which checkCallHolders then
      // reads.
      finished = true;
    }

    private boolean isfinished() {
      return finished;
    }

  }
}
