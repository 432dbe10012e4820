/*
 * Ranks a user account against a free-text query. The query and each field value are
 * accent-stripped and lower-cased, and every query word must hit at least one field or the account
 * scores 0. Each word adds its best per-field score (3 for an exact match or the whole part before
 * '@', 2 for a prefix, 1 for a substring). Per-field totals pick the value remembered for
 * getBestMatch. The username is added as an extra field only when it equals the display name and
 * was not requested explicitly, and getBestMatch must be read after the score call for the same
 * account because each call overwrites it.
 */
package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserReadOnly;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;

import java.text.Normalizer;

/**
 * Supports filter conditions to search for fields in the UserReadOnly object.
 */
public class SearchUserFilter implements UserFilter {

  /**
   * Normalized query split on whitespace; each element is one word that has to be found in some
   * field.
   */
  private String[] searchString;

  /**
   * When the query ends in a space, the last word is also treated as finished and may earn the
   * exact-match score.
   */
  private boolean trailingSpaces;

  private final Field[] fieldsToCheck;

  /**
   * Value of the highest-scoring eligible field from the latest score call; null when no field
   * qualifies.
   */
  private String bestMatch;

  private boolean useUserNameFallback = true;

  /**
   * @param searchString the search string
   * @param fieldsToCheck the fields to check for search string
   */
  public SearchUserFilter(String searchString, Field... fieldsToCheck) {

    this.fieldsToCheck = fieldsToCheck;
    searchString = removeNonASCII(searchString);
    this.searchString = searchString.split("\\s+");
    trailingSpaces = searchString.endsWith(" ");
    // Do not use the username as fallback if it should be explicitly used!
    for (Field f : fieldsToCheck) {
      if (f == Field.USERDATA_USERNAME) {
        useUserNameFallback = false;
        break;
      }
    }
  }

  @Override
  public int score(UserAccount userAccount) {

    UserReadOnly user = UserModelConverter.convertUserAccount(userAccount);
    bestMatch = null;
    int score = 0;

    // Usernames should only be used as fallback if the display name is the same!
    boolean fallbackActive = useUserNameFallback && user.getDisplayName().equals(user.getUserName());
    Field[] localFieldsToCheck = fieldsToCheck;
    if (fallbackActive) {
      localFieldsToCheck = new Field[fieldsToCheck.length + 1];
      System.arraycopy(fieldsToCheck, 0, localFieldsToCheck, 0, fieldsToCheck.length);
      localFieldsToCheck[localFieldsToCheck.length - 1] = Field.USERDATA_USERNAME;
    }
    int[] scoreByField = new int[localFieldsToCheck.length];

    for (int i = 0; i < searchString.length; i++) {
      String word = searchString[i];
      // Only finished words can earn 3 for an exact match; the last word, unless followed by a
      // space, tops out at 2, since it may still be typed further.
      boolean completeMatch = trailingSpaces || i < searchString.length - 1;
      int subScore = 0;
      for (int j = 0; j < localFieldsToCheck.length; j++) {
        Object data = user.getValue(localFieldsToCheck[j], localFieldsToCheck[j].getClassType());
        int fieldScore = 0;
        if (data instanceof String) {
          fieldScore = addScore((String) data, word, completeMatch);
        } else if (data instanceof String[] strings) {
          for (String part : strings) {
            fieldScore = Math.max(addScore(part, word, completeMatch), fieldScore);
          }
        } else if (data instanceof Integer) {
          try {
            // Numeric fields count only on exact equality, scoring 3; a word that is not a number
            // is simply ignored for them.
            if ((Integer) data == Integer.parseInt(word)) {
              fieldScore = 3;
            }
          } catch (NumberFormatException e) {
            /* ignore */
          }
        }
        subScore = Math.max(subScore, fieldScore);
        scoreByField[j] += fieldScore;
      }

      // One unmatched word rejects the whole account, so a hit on every word is required.
      if (subScore == 0) {
        return 0;
      }
      score += subScore;
    }

    // Find best score
    int maxScore = -1;
    Field maxScoreField = null;
    for (int i = 0; i < localFieldsToCheck.length; i++) {
      // If the names of a user are used as filter field,
      // the full namse should never be used as best match!
      // This is annoying!
      if (scoreByField[i] > maxScore && localFieldsToCheck[i] != Field.USERDATA_FIRSTNAME
          && localFieldsToCheck[i] != Field.USERDATA_LASTNAME
          && (!fallbackActive || localFieldsToCheck[i] != Field.USERDATA_USERNAME)) {
        Object data = user.getValue(localFieldsToCheck[i], localFieldsToCheck[i].getClassType());
        if (data != null) {
          maxScore = scoreByField[i];
          maxScoreField = localFieldsToCheck[i];
        }
      }
    }
    if (maxScoreField != null) {
      Object data = user.getValue(maxScoreField, maxScoreField.getClassType());
      bestMatch = getFieldValueAsString(data);
    }
    return score;
  }

  private static String getFieldValueAsString(Object data) {

    if (data instanceof String) {
      return (String) data;
    } else if (data instanceof String[]) {
      return String.join("; ", (String[]) data);
    }
    return null;
  }

  /**
   * @return the best match can be null
   */
  public String getBestMatch() {

    return bestMatch;
  }

  private int addScore(String fieldToCheck, String word, boolean completeMatch) {

    if (fieldToCheck == null) {
      return 0;
    }
    fieldToCheck = removeNonASCII(fieldToCheck);
    if (fieldToCheck.length() < word.length()) {
      return 0;
    }

    int index = fieldToCheck.indexOf(word);
    if (index < 0) {
      return 0;
    }
    if (index == 0) {
      if (completeMatch) {
        if (word.length() == fieldToCheck.length()) {
          return 3;
        }
        index = fieldToCheck.indexOf('@');
        if (index == word.length()) {
          return 3;
        }
      }
      return 2;
    }
    return 1;
  }

  private String removeNonASCII(String word) {

    // NFD splits accented letters into base letter plus combining mark, and the marks are dropped
    // by the below-128 filter, so "Müller" becomes "muller".
    word = Normalizer.normalize(word, Normalizer.Form.NFD);
    word = word.toUpperCase().toLowerCase();
    StringBuilder b = new StringBuilder(word.length());
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (c < 128) {
        b.append(c);
      }
    }
    return b.toString();
  }
}
