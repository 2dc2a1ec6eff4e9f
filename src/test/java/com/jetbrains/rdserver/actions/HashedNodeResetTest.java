package com.jetbrains.rdserver.actions;

import static org.junit.Assert.*;

import org.junit.Test;

// Changes the shared entries: surefire runs each test class in its own JVM
public class HashedNodeResetTest {

  @Test
  public void resetMakesAppendedEntriesLiveAndCallsRelease() {
    long appended = HashedNodeTest.keyFor(HashedNodeTest.BUILT_IN + 1);
    // Before reset, an appended key gives a new node on each lookup.
    assertNotSame(HashedNode.lookup(appended), HashedNode.lookup(appended));
    HashedNodeTest.CountingRegistry registry = new HashedNodeTest.CountingRegistry();
    // reset must call release exactly once and never initialize.
    HashedNode.reset(registry);
    assertEquals(1, registry.released);
    assertEquals(0, registry.initialized);
    assertSame(HashedNode.lookup(appended), HashedNode.lookup(appended));
  }
}
