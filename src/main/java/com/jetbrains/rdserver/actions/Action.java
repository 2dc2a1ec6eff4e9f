/*
 * Contract for chainable nodes that advance per tick and compare order.
 */
package com.jetbrains.rdserver.actions;

public interface Action {

  long advance(long currentTick);

  void setMark(long mark);

  void link(Action action);

  boolean precedes(Action action);

  int[] getTable();
}
