/*
 * Builds SearchFieldController instances for fixed kinds of search field by passing preset
 * combinations of this class's constants to one ten-argument constructor. Overloads without a name
 * parameter pass HAS_DEFAULT_NAME, and the others pass the caller's name. The single-selection
 * variants differ only in two flags: whether new users may be created, and whether the field may
 * be left empty.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.util.Locale;

/**
 * Helper class {@link SearchFieldControllerFactory} declaring common types of {@link SearchFieldController SearchFieldControllers}s.
 *
 */
public class SearchFieldControllerFactory {

  /**
   * Sent in the fourth constructor argument position by every single-selection variant; the
   * multi-selection variant sends MAX_NUMBER_OF_USERS_FOR_MULTI_SELECTION_FIELD (100) there
   * instead.
   */
  private static int CAN_CONTAIN_ONLY_ONE_USER = 1;

  /**
   * Sent in the fifth argument position by single-selection variants; the multi-selection variant
   * sends 5 in that position.
   */
  private static int CANNOT_CONTAIN_USER_COMPOSITES = Integer.MAX_VALUE;

  /**
   * Name given to the controller by every overload that takes no name argument.
   */
  private static String HAS_DEFAULT_NAME = "SearchFieldDefaultName";

  private static boolean ALLOWS_CUSTOM_ENTRIES = true;

  private static boolean DOESNT_ALLOW_CUSTOM_ENTRIES = false;

  private static boolean CAN_CREATE_NEW_USERS = true;

  private static boolean CANNOT_CREATE_NEW_USERS = false;

  /**
   * Single-line is false and multi-line is true, so both constants fill the same boolean argument
   * position.
   */
  private static boolean IS_SINGLE_LINE = false;

  private static boolean IS_MULTI_LINE = true;

  /**
   * Chosen in the ninth argument position. The "always contains user" variants pass
   * CANNOT_CONTAIN_NO_USERS, and all other variants pass CAN_CONTAIN_NO_USERS.
   */
  private static boolean CAN_CONTAIN_NO_USERS = true;

  private static boolean CANNOT_CONTAIN_NO_USERS = false;

  private static int MAX_NUMBER_OF_USERS_FOR_MULTI_SELECTION_FIELD = 100;

  private static int MIN_NUMBER_OF_USERS_IN_COMPOSITE_FOR_MULTI_SELECTION_FIELD = 5;

  /**
   * Delegates to the named overload below with the default name.
   */
  public static SearchFieldController forSingleSelectionFieldWhichAlwaysContainsUserAndAllowsAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient ) {
    return forSingleSelectionFieldWhichAlwaysContainsUserAndAllowsAddingNewUsers( locale, sessionDataProviderAdapter, jsonRpcClient, HAS_DEFAULT_NAME );
  }

  /**
   * Same arguments as the named "allows adding" variant, except that creation is disabled and the
   * name is always the default.
   */
  public static SearchFieldController forSingleSelectionFieldWhichAlwaysContainsUserAndDoesNotAllowAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient ) {
    return new SearchFieldController( locale, sessionDataProviderAdapter, jsonRpcClient, CAN_CONTAIN_ONLY_ONE_USER, CANNOT_CONTAIN_USER_COMPOSITES, DOESNT_ALLOW_CUSTOM_ENTRIES,
        CANNOT_CREATE_NEW_USERS, IS_SINGLE_LINE, CANNOT_CONTAIN_NO_USERS, HAS_DEFAULT_NAME );
  }

  public static SearchFieldController forSingleSelectionFieldWhichAlwaysContainsUserAndAllowsAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient, String name ) {
    return new SearchFieldController( locale, sessionDataProviderAdapter, jsonRpcClient, CAN_CONTAIN_ONLY_ONE_USER, CANNOT_CONTAIN_USER_COMPOSITES, DOESNT_ALLOW_CUSTOM_ENTRIES,
        CAN_CREATE_NEW_USERS, IS_SINGLE_LINE, CANNOT_CONTAIN_NO_USERS, name );
  }

  /**
   * Unlike the "always contains user" variants, these go through forSingleSelectionField, which
   * allows an empty field.
   */
  public static SearchFieldController forSingleSelectionFieldWhichAllowsAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient ) {
    return forSingleSelectionField( locale, sessionDataProviderAdapter, jsonRpcClient, HAS_DEFAULT_NAME, CAN_CREATE_NEW_USERS );
  }

  public static SearchFieldController forSingleSelectionFieldWhichAllowsAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient, String name ) {
    return forSingleSelectionField( locale, sessionDataProviderAdapter, jsonRpcClient, name, CAN_CREATE_NEW_USERS );
  }

  public static SearchFieldController forSingleSelectionFieldWhichDoesNotAllowAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient ) {
    return forSingleSelectionField( locale, sessionDataProviderAdapter, jsonRpcClient, HAS_DEFAULT_NAME, CANNOT_CREATE_NEW_USERS );
  }

  public static SearchFieldController forSingleSelectionFieldWhichDoesNotAllowAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter,
      JsonRpcClient jsonRpcClient, String name ) {
    return forSingleSelectionField( locale, sessionDataProviderAdapter, jsonRpcClient, name, CANNOT_CREATE_NEW_USERS );
  }

  /**
   * The only varying flag is allowsAddingNewUsers. The rest is single-user, single-line, no custom
   * entries, and may be empty.
   */
  private static SearchFieldController forSingleSelectionField( Locale locale, SessionDataProvider sessionDataProviderAdapter, JsonRpcClient jsonRpcClient, String name,
      boolean allowsAddingNewUsers ) {
    return new SearchFieldController( locale, sessionDataProviderAdapter, jsonRpcClient, CAN_CONTAIN_ONLY_ONE_USER, CANNOT_CONTAIN_USER_COMPOSITES, DOESNT_ALLOW_CUSTOM_ENTRIES,
        allowsAddingNewUsers, IS_SINGLE_LINE, CAN_CONTAIN_NO_USERS, name );
  }

  /**
   * Callers outside this class can only get the default name here, because the named overload
   * below is private.
   */
  public static SearchFieldController forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter, JsonRpcClient jsonRpcClient ) {
    return forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( locale, sessionDataProviderAdapter, jsonRpcClient, HAS_DEFAULT_NAME );
  }

  private static SearchFieldController forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( Locale locale, SessionDataProvider sessionDataProviderAdapter, JsonRpcClient jsonRpcClient,
      String name ) {
    // Allows up to 100 users, sends 5 in the composite position, and accepts custom entries. The
    // field is multi-line and may be empty, but cannot create users.
    return new SearchFieldController( locale, sessionDataProviderAdapter, jsonRpcClient, MAX_NUMBER_OF_USERS_FOR_MULTI_SELECTION_FIELD,
        MIN_NUMBER_OF_USERS_IN_COMPOSITE_FOR_MULTI_SELECTION_FIELD, ALLOWS_CUSTOM_ENTRIES, CANNOT_CREATE_NEW_USERS, IS_MULTI_LINE, CAN_CONTAIN_NO_USERS, name );
  }

}
