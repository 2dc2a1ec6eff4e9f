package com.jetbrains.rdserver.actions;

import java.util.ArrayList;
import java.util.Vector;

public class HashedNode implements Action {

  private static long[] BIT_MASKS;
  static int[] dstShifts;
  private static ArrayList entries;
  private static Vector retained;
  private static int liveCount;
  private static Object lock;
  // First bit of the key that selects a cached entry in lookup()
  private static int indexStartBit = 50;
  // Number of new entries after which the shift table is copied
  private static int cloneInterval;
  private static int maxDepth = 17;
  static {
    cloneInterval = 128;
    BIT_MASKS = new long[64];
    long mask = 0x01;
    for(int i = 0; i < 64; i++) {
      BIT_MASKS[i] = mask;
      mask = mask << 0x01;
    }
    lock = new Object();
    retained = new Vector<>();
    entries = new ArrayList<>();
    populate();
    populateEntries();
    liveCount = entries.size();
    sortInstances();
  }

  public static Object getLock() {
    return lock;
  }

  public static Action create(long firstKey, long secondKey, Object attachment) {
    ActionRegistry.checkArgument(firstKey > 0L);
    Action action = ActionRegistry.combine(newNode(firstKey), newNode(secondKey));
    if(attachment != null) {
      retained.add(attachment);
    }
    return action;
  }

  static Action lookup(long key) {
    int index = (int)extractBits(key, indexStartBit, 63, dstShifts, BIT_MASKS);
    if(index < liveCount) {
      return (Action)entries.get(index);
    }
    if(entries.size() % cloneInterval == 0) {
      dstShifts = (int[])dstShifts.clone();
    }
    HashedNode node = new HashedNode(key);
    entries.add(node);
    return node;
  }

  private static Action newNode(long key) {
    return new HashedNode(key);
  }

  static void reset(ActionRegistry actionRegistry) {
    liveCount = entries.size();
    sortInstances();
    actionRegistry.release();
  }

  static void loadShifts(ActionRegistry actionRegistry) {
    sortInstances();
    int[] shifts = new int[64];
    dstShifts = shifts;
    shifts[0] = -6;
    shifts[1] = -53;
    shifts[2] = -35;
    shifts[3] = -46;
    shifts[4] = -44;
    shifts[5] = -57;
    shifts[6] = 6;
    shifts[7] = -34;
    shifts[8] = -51;
    shifts[9] = -17;
    shifts[10] = -45;
    shifts[11] = -16;
    shifts[12] = -8;
    shifts[13] = -33;
    shifts[14] = -24;
    shifts[15] = -30;
    shifts[16] = -42;
    shifts[17] = -15;
    shifts[18] = -13;
    shifts[19] = -4;
    shifts[20] = 8;
    shifts[21] = -35;
    shifts[22] = -39;
    shifts[23] = 4;
    shifts[24] = -16;
    shifts[25] = -25;
    shifts[26] = 17;
    shifts[27] = 16;
    shifts[28] = -11;
    shifts[29] = -34;
    shifts[30] = -6;
    shifts[31] = 13;
    shifts[32] = 15;
    shifts[33] = -1;
    shifts[34] = 1;
    shifts[35] = -18;
    shifts[36] = 6;
    shifts[37] = 35;
    shifts[38] = 24;
    shifts[39] = 11;
    shifts[40] = 16;
    shifts[41] = 34;
    shifts[42] = -15;
    shifts[43] = -1;
    shifts[44] = 1;
    shifts[45] = 30;
    shifts[46] = 33;
    shifts[47] = -4;
    shifts[48] = 44;
    shifts[49] = 46;
    shifts[50] = 25;
    shifts[51] = 4;
    shifts[52] = -8;
    shifts[53] = 18;
    shifts[54] = 53;
    shifts[55] = 45;
    shifts[56] = 35;
    shifts[57] = 15;
    shifts[58] = 42;
    shifts[59] = 51;
    shifts[60] = 8;
    shifts[61] = 39;
    shifts[62] = 57;
    shifts[63] = 34;
    actionRegistry.initialize();
  }

  private long key;
  private int[] table;
  private Action delegate;
  private long mark;
  private long[] srcMasks;

  private HashedNode(long key) {
    this.key = key;
    this.table = dstShifts;
    this.srcMasks = BIT_MASKS;
  }

  @Override
  public long advance(long currentTick) {
    long insts = this.extract(8, 55);
    this.key ^= currentTick ^ this.mark;
    if(this.delegate != null) {
      this.delegate.advance(currentTick);
    }
    return insts;
  }

  @Override
  public void setMark(long mark) {
    this.mark = mark;
  }

  @Override
  public void link(Action action) {
    if(this == action) return;
    if(this.delegate == null) {
      this.delegate = action;
    } else {
      this.delegate.link(action);
    }
  }

  @Override
  public int hashCode() {
    int high = (int)this.sample(8);
    return high;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj instanceof HashedNode) {
      HashedNode entry = (HashedNode)obj;
      if(this.sample(56) == entry.sample(56)) return true;
    }
    return false;
  }

  @Override
  public boolean precedes(Action pEntry) {
    if(this == pEntry) return true;
    if(pEntry instanceof HashedNode) {
      HashedNode entry = (HashedNode)pEntry;
      if(this.extract(56, 63) - entry.extract(56, 63) <= 0)
        return true;
      return false;
    }
    return true;
  }

  @Override
  public int[] getTable() {
    return this.table;
  }

  private long sample(int start) {
    return this.extract(0, start - 1);
  }

  private long extract(int start, int end) {
    return extractBits(this.key, start, end, this.table, this.srcMasks);
  }

  // Moves every set bit of l by its shift, then keeps only bits start..end
  private static long extractBits(long l, int start, int end, int[] shifts, long[] masks) {
    long r = 0;
    int length = shifts.length;
    for(int i = 0; i < length; i++) {
      long extractedBit = l & BIT_MASKS[i];
      int shift = shifts[i];
      if(extractedBit != 0) {
        if(shift > 0) {
          extractedBit = extractedBit >>> shift;
        } else if(shift < 0) {
          extractedBit = extractedBit << ((~shift) + 0x01);
        }
        r = r | extractedBit;
      }
    }
    int size = 64;
    int left = (size - 0x01) - end;
    if(left > 0) {
      r = r << left;
    }

    int right = (start + size - 0x01) - end;
    if(right > 0) {
      r = r >>> right;
    }
    return r;
  }

  private static void sortInstances() {
    mergeSort(0, entries.size() - 1, entries, new ArrayList(entries), 0);
  }

  private static void mergeSort(int left, int right, ArrayList items, ArrayList scratch, int depth) {
    if(left < right) {
      int middle = left + ((right - left) / 2);
      if(++depth < maxDepth) {
        mergeSort(left, middle, items, scratch, depth);
        mergeSort(middle + 0x01, right, items, scratch, depth);
      }
      merge(left, middle, right, items, scratch);
    }
  }

  private static void merge(int left, int middle, int right, ArrayList items, ArrayList scratch) {
    int i = left;
    int j = middle + 0x01;
    for(int k = left; k <= right; k++) {
      scratch.set(k, items.get(k));
    }

    while(i <= middle && j <= right) {
      Action next;
      if(((Action)scratch.get(i)).precedes((Action)scratch.get(j))) {
        next = (Action)scratch.get(i++);
      } else {
        next = (Action)scratch.get(j++);
      }
      items.set(left, next);
      left++;
    }
    // Remaining right-hand entries are already in place
    for(; i <= middle; i++) {
      items.set(left, scratch.get(i));
      left++;
    }
  }
}
