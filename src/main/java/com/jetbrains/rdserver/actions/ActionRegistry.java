package com.jetbrains.rdserver.actions;

public abstract class ActionRegistry {

  /**
   * Throws an IllegalArgumentException with no message when condition is false.
   */
  public static void checkArgument(boolean condition) {
    if(!condition) {
      // No message is given, so callers see only the exception type.
      throw new IllegalArgumentException();
    }
  }

  // Links second behind first and returns first, so the chain advances both
  public static Action combine(Action first, Action second) {
    first.link(second);
    return first;
  }

  // Called by HashedNode.loadShifts() once the new shift table is in place
  public abstract void initialize();

  // Called by HashedNode.reset() once the appended entries are live and sorted
  public abstract void release();
}
