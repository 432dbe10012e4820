package com.inet.helpdesk.plugin.process.model;

/**
 * Implementors can be copied.
 *
 * @param <T> the type of the copy
 */
public interface Copyable<T> {

  /**
   * Copy  this object
   *
   * @return new (copied) object
   */
  public T copy();
}
