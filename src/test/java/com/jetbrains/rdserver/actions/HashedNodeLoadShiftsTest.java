/*
 * Checks that loadShifts gives a new shift table to nodes created afterwards, while a node created
 * before keeps the table loaded with the class. It also checks that loadShifts calls initialize
 * once and release not at all.
 */
package com.jetbrains.rdserver.actions;

import static org.junit.Assert.*;

import org.junit.Test;

// Replaces the shared shift table: surefire runs each test class in its own JVM
public class HashedNodeLoadShiftsTest {

  @Test
  public void loadShiftsGivesNewNodesItsTableAndCallsInitialize() {
    Action before = HashedNode.create(1L, 2L, null);
    HashedNodeTest.CountingRegistry registry = new HashedNodeTest.CountingRegistry();
    HashedNode.loadShifts(registry);
    assertEquals(1, registry.initialized);
    assertEquals(0, registry.released);
    int[] after = HashedNode.create(1L, 2L, null).getTable();
    assertArrayEquals(new int[] {-6, -53, -35}, new int[] {after[0], after[1], after[2]});
    // The earlier node still reads -24, -34, -59.
    assertArrayEquals(new int[] {-24, -34, -59}, new int[] {before.getTable()[0], before.getTable()[1], before.getTable()[2]});
  }
}
