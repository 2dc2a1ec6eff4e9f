/*
 * Shows the library in use from outside its package. It builds a two-key chain, marks it and
 * advances it over three ticks, then links another chain behind it and advances once more. It
 * prints the table, compares the two chains and holds the shared lock. Last, it shows that a zero
 * first key is refused.
 */
import com.jetbrains.rdserver.actions.Action;
import com.jetbrains.rdserver.actions.HashedNode;
import java.util.Arrays;

// Uses the library through its public calls; run after the build:
// java -cp target/classes example/Example.java
public class Example {

  public static void main(String[] args) {
    Action chain = HashedNode.create(0x1234_5678_9ABC_DEF0L, 0x0FED_CBA9_8765_4321L, "attachment");
    chain.setMark(0x55L);
    for(long tick = 0; tick < 3; tick++) {
      System.out.println("tick " + tick + ": " + chain.advance(tick));
    }

    Action other = HashedNode.create(42L, 7L, null);
    chain.link(other);
    System.out.println("after link: " + chain.advance(3));
    System.out.println("table: " + Arrays.toString(chain.getTable()));

    System.out.println("equals: " + chain.equals(other) + ", hashCodes: " + chain.hashCode() + " " + other.hashCode());
    System.out.println("precedes: " + chain.precedes(other) + " " + other.precedes(chain));

    synchronized(HashedNode.getLock()) {
      System.out.println("holding lock " + HashedNode.getLock());
    }

    try {
      // A negative first key is refused with the same exception.
      HashedNode.create(0L, 1L, null);
    } catch(IllegalArgumentException e) {
      System.out.println("create(0, ...) refused: " + e);
    }
  }
}
