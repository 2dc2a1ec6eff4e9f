/*
 * Tests HashedNode through its statics and its Action calls, building keys from the current shift
 * table so that each set bit lands on a chosen position once moved. bitTo finds such a bit, keyFor
 * stacks them into a lookup index, and CountingRegistry records the callbacks. The remaining tests
 * read advance, precedes, equals and hashCode as views of slices of the moved key.
 */
package com.jetbrains.rdserver.actions;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class HashedNodeTest {

  // Number of keys that populate() and populateEntries() load
  static final int BUILT_IN = 5646;

  // A key whose set bit lands on bit dest once moved by the current shift table
  static long bitTo(int dest) {
    // Bit i moves to i - dstShifts[i]. With the class-load table dstShifts[0] is -24, so bit 0
    // lands on 24 and bitTo(24) returns 1L.
    for(int i = 0; i < 64; i++) {
      if(i - HashedNode.dstShifts[i] == dest) return 1L << i;
    }
    throw new AssertionError("no bit moves to " + dest);
  }

  // A key that lookup() maps to the given index (bits 50..63 of the moved key)
  static long keyFor(int index) {
    long key = 0;
    // Only 14 bits of index are read, so indexes run 0..16383; index 5 sets the bits that land on
    // 50 and 52.
    for(int b = 0; b < 14; b++) {
      if((index & (1 << b)) != 0) key |= bitTo(50 + b);
    }
    return key;
  }

  /**
   * Counts initialize and release calls so a test can tell which one loadShifts or reset made.
   */
  static class CountingRegistry extends ActionRegistry {
    int initialized;
    int released;

    @Override
    public void initialize() {
      initialized++;
    }

    @Override
    public void release() {
      released++;
    }
  }

  @Test
  public void classLoadsBuiltInNodesAndLastTable() {
    // BUILT_IN - 1 is the last cached index: lookup returns the same node twice there, but a new
    // node each time at BUILT_IN.
    long lastBuiltIn = keyFor(BUILT_IN - 1);
    assertSame(HashedNode.lookup(lastBuiltIn), HashedNode.lookup(lastBuiltIn));
    long firstAppended = keyFor(BUILT_IN);
    assertNotSame(HashedNode.lookup(firstAppended), HashedNode.lookup(firstAppended));
    // Nodes carry the table loaded with the class, one shift per key bit.
    int[] table = HashedNode.create(1L, 2L, null).getTable();
    assertEquals(64, table.length);
    assertArrayEquals(new int[] {-24, -34, -59}, new int[] {table[0], table[1], table[2]});
  }

  @Test
  public void createChainsBothNodesAndRefusesNonPositiveFirstKey() throws Exception {
    // The second key becomes a node equal to create(bitTo(30), 1L, null), which the reflective
    // read of delegate checks below.
    Action chain = HashedNode.create(bitTo(20), bitTo(30), "attachment");
    List<Long> ticks = new ArrayList<>();
    Action tail = new Action() {
      public long advance(long currentTick) { ticks.add(currentTick); return 0; }
      public void setMark(long mark) {}
      public void link(Action action) {}
      public boolean precedes(Action action) { return true; }
      public int[] getTable() { return null; }
    };
    // After linking to itself and then to tail, the order read through delegate is head, second
    // node, tail.
    chain.link(chain);
    chain.link(tail);
    Field delegate = HashedNode.class.getDeclaredField("delegate");
    delegate.setAccessible(true);
    Object second = delegate.get(chain);
    assertEquals(HashedNode.create(bitTo(30), 1L, null), second);
    assertSame(tail, delegate.get(second));
    // Only the head's moved key shows: bitTo(20) lands on 20, and 20 - 8 gives bit 12, while the
    // tick reaches tail unchanged.
    assertEquals(1L << 12, chain.advance(5L));
    assertEquals(List.of(5L), ticks);

    assertThrows(IllegalArgumentException.class, () -> HashedNode.create(0L, 1L, null));
    assertThrows(IllegalArgumentException.class, () -> HashedNode.create(-1L, 1L, null));
  }

  @Test
  public void advanceReturnsMovedBitsThenChangesKeyByTickAndMark() {
    // Bits that move to 7 and 56 fall outside 8..55; those moving to 8 and 55 give bits 0 and 47
    Action node = HashedNode.create(bitTo(7) | bitTo(8) | bitTo(55) | bitTo(56), 1L, null);
    assertEquals(1L | 1L << 47, node.advance(0L));
    // The tick does not change this call's result but takes away the bit moved to 8 for the next
    // call, which therefore loses bit 0.
    assertEquals(1L | 1L << 47, node.advance(bitTo(8)));
    assertEquals(1L << 47, node.advance(0L));
    // The mark shows one call late: this call still returns bit 47, and the next returns nothing.
    node.setMark(bitTo(55));
    assertEquals(1L << 47, node.advance(0L));
    assertEquals(0L, node.advance(0L));
  }

  @Test
  public void precedesEqualsAndHashCodeReadTheMovedKey() {
    // Bits moved to 56 and 57 lie outside what advance returns, yet precedes still orders them.
    Action low = HashedNode.create(bitTo(56), 1L, null);
    Action high = HashedNode.create(bitTo(57), 1L, null);
    assertTrue(low.precedes(high));
    assertFalse(high.precedes(low));
    // Adding the bit moved to 55 makes this node precede the one with bit 56 alone.
    assertTrue(HashedNode.create(bitTo(56) | bitTo(55), 1L, null).precedes(low));

    // equals does not tell 56 from 57 but does tell 55 apart; hashCode keeps bits 3 and 7 and
    // drops 8, giving 8 | 128 = 136.
    assertEquals(HashedNode.create(bitTo(3) | bitTo(56), 1L, null), HashedNode.create(bitTo(3) | bitTo(57), 1L, null));
    assertNotEquals(HashedNode.create(bitTo(3), 1L, null), HashedNode.create(bitTo(3) | bitTo(55), 1L, null));
    assertEquals(8 | 128, HashedNode.create(bitTo(3) | bitTo(7) | bitTo(8), 1L, null).hashCode());

    // Built-in nodes taken in index order each precede the next.
    for(int i = 0; i + 1 < BUILT_IN; i++) {
      assertTrue("index " + i, HashedNode.lookup(keyFor(i)).precedes(HashedNode.lookup(keyFor(i + 1))));
    }
  }
}
