package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.plugin.webapi.api.ApiException;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Shared start/limit pagination for the catalogue endpoints.
 */
final class FormPageSupport {

  static final int DEFAULT_LIMIT = 50;

  static final int MAX_LIMIT = 100;

  private FormPageSupport() {
    // Static support only.
  }

  /**
   * Builds one response page from the given summaries in their given order.
   *
   * @param summaries the complete set of summaries
   * @param start the zero-based offset, null takes the first page
   * @param limit the requested page size, null takes the default
   * @return the page slice and its counts
   * @throws com.inet.plugin.webapi.api.ApiException with {@code invalid_pagination} for a negative
   *           start or a limit outside 1..MAX_LIMIT
   */
  static FormApiModels.@Nonnull FormPage page(@Nonnull List<FormApiModels.@Nonnull FormSummary> summaries,
                                             Integer start, Integer limit) {
    int effectiveStart = start == null ? 0 : start;
    int effectiveLimit = limit == null ? DEFAULT_LIMIT : limit;
    // Validation runs before slicing, so a negative start never reaches subList.
    validate(effectiveStart, effectiveLimit);

    int total = summaries.size();
    // The long sum keeps start + limit from wrapping. For example, start 2147483600 plus limit 100
    // would turn negative as an int. After the min with total, the result fits an int again.
    int end = (int)Math.min((long)effectiveStart + effectiveLimit, total);
    // A start at or past the end gives an empty page instead of letting subList throw. In that
    // case end equals total, so hasMore is false.
    List<FormApiModels.@Nonnull FormSummary> items = effectiveStart >= total
        ? List.of()
        : List.copyOf(summaries.subList(effectiveStart, end));
    // With total 120, start 50 and limit 50, end is 100 and hasMore is true.
    boolean hasMore = end < total;
    return new FormApiModels.FormPage(items, total, effectiveStart, effectiveLimit, hasMore);
  }

  /** @throws com.inet.plugin.webapi.api.ApiException with {@code invalid_pagination} (400) */
  static void validate(Integer start, Integer limit) {
    int effectiveStart = start == null ? 0 : start;
    int effectiveLimit = limit == null ? DEFAULT_LIMIT : limit;
    if (effectiveStart < 0) {
      throw ApiException.badRequest("invalid_pagination", "start must not be negative.", "query", "start");
    }
    if (effectiveLimit < 1 || effectiveLimit > MAX_LIMIT) {
      throw ApiException.badRequest("invalid_pagination", "limit must be between 1 and " + MAX_LIMIT + ".", "query",
          "limit");
    }
  }
}
