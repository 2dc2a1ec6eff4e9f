package com.jetbrains.rdserver.actions;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

// Appends entries and copies the shared table: surefire runs each test class in its own JVM
public class HashedNodeLookupTest {

  @Test
  public void lookupCachesBuiltInsAndAppendsOthersCopyingTheTable() {
    // A built-in index gives the same cached node on every lookup.
    assertSame(HashedNode.lookup(HashedNodeTest.keyFor(0)), HashedNode.lookup(HashedNodeTest.keyFor(0)));
    // 16383 is the highest 14-bit index and lies past the built-ins, so each lookup appends.
    long other = HashedNodeTest.keyFor(16383);
    List<Integer> copiedAt = new ArrayList<>();
    Action previous = null;
    for(int n = 0; n < 300; n++) {
      int[] before = HashedNode.dstShifts;
      Action node = HashedNode.lookup(other);
      assertNotSame(previous, node);
      // Each appended node holds the current shared array itself, not a copy.
      assertSame(HashedNode.dstShifts, node.getTable());
      if(HashedNode.dstShifts != before) {
        assertArrayEquals(before, HashedNode.dstShifts);
        copiedAt.add(n);
      }
      previous = node;
    }
    // The copy comes when the entry count before the lookup is a multiple of 128
    int first = 128 - HashedNodeTest.BUILT_IN % 128;
    assertEquals(List.of(first, first + 128), copiedAt);
  }
}
