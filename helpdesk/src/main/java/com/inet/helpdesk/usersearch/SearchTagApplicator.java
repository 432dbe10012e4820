package com.inet.helpdesk.usersearch;

public class SearchTagApplicator {

  /**
   * Applies the passed tag at the correct position behind the phrase. Incomplete filter-words
   * are replaced with the tag and words which are not filter-words at all are kept.
   */
  public static String applySearchTag(String phrase, String tagName) {

    String lowerCasedTagName = tagName.toLowerCase();
    // After a colon, only the text following the next space is considered. Without such a space,
    // the phrase is returned unchanged.
    int lastIndex = phrase.lastIndexOf(':');
    if (lastIndex >= 0) {
      int index = phrase.indexOf(' ', lastIndex);
      if (index == -1) {
        return phrase;
      } else {
        lastIndex = index;
      }
    }

    String phraseTail = phrase.substring(lastIndex + 1);
    // Drops leading words until the tail is a case-insensitive tag prefix. For example, "foo ow"
    // with tag "Owner" gives "foo Owner:".
    while (!phraseTail.isEmpty() && !lowerCasedTagName.startsWith(phraseTail.toLowerCase())) {
      int index = phraseTail.indexOf(' ');
      if (index < 0) {
        return phrase;
      }
      phraseTail = phraseTail.substring(index).trim();
    }

    lastIndex = phrase.lastIndexOf(phraseTail);
    if (lastIndex < 0 || tagName.toLowerCase().indexOf(phraseTail.toLowerCase()) != 0) {
      lastIndex = Math.max(phrase.lastIndexOf(' ') + 1, lastIndex);
    }
    return phrase.substring(0, lastIndex) + tagName + ':';
  }
}
