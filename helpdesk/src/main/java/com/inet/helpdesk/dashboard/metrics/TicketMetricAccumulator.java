/*
 * Gathers counts, yes/no rate outcomes and numeric samples through the collector callbacks, then
 * reduces them with result for one aggregation. addCount and addRate both raise the shared
 * denominator, so COUNT and RATE read the same tally.
 */
package com.inet.helpdesk.dashboard.metrics;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Common data accumulator for ticket metrics that supports every aggregation.
 */
public final class TicketMetricAccumulator implements TicketMetric.Collector {

  private final List<Double> samples = new ArrayList<>();

  private int numerator;

  private int denominator;

  /**
   * Once any addRate call has happened, COUNT returns the matched tally instead of the total.
   */
  private boolean rateObserved;

  @Override
  public void addCount() {
    denominator++;
  }

  @Override
  public void addSample(long milliseconds) {
    samples.add(Double.valueOf(milliseconds));
  }

  @Override
  public void addSample(double value) {
    samples.add(Double.valueOf(value));
  }

  @Override
  public void addRate(boolean matched) {
    rateObserved = true;
    denominator++;
    if (matched) {
      numerator++;
    }
  }

  /**
   * @param aggregation aggregation method
   * @return result or {@code null}, if there are no input values
   */
  public @Nullable Double result(TicketMetric.Aggregation aggregation) {
    if (aggregation == TicketMetric.Aggregation.RATE) {
      // Percentage of matched outcomes: for example, 3 matched out of 4 gives 3 * 100 / 4 = 75.0.
      return denominator == 0 ? null : (double)numerator * 100 / denominator;
    }
    if (aggregation == TicketMetric.Aggregation.COUNT) {
      return denominator == 0 ? null : rateObserved ? (double)numerator : (double)denominator;
    }
    // Every sample-based aggregation returns null when no samples were added.
    if (samples.isEmpty()) {
      return null;
    }
    if (aggregation == TicketMetric.Aggregation.AVERAGE) {
      return samples.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
    }
    if (aggregation == TicketMetric.Aggregation.SUM) {
      return samples.stream().mapToDouble(Double::doubleValue).sum();
    }
    List<Double> sorted = samples.stream().sorted().toList();
    if (aggregation == TicketMetric.Aggregation.MINIMUM) {
      return sorted.get(0);
    }
    if (aggregation == TicketMetric.Aggregation.MAXIMUM) {
      return sorted.get(sorted.size() - 1);
    }
    // Any aggregation not handled above gets the median. For [1, 3, 5, 7], middle is 2, so the
    // result is (3 + 5) / 2 = 4.0. For [1, 3, 5], the result is the element at index 1, which is
    // 3.
    int middle = sorted.size() / 2;
    return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
  }
}
