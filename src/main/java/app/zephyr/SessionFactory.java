package app.zephyr;

import java.util.Set;

/** Opens a mock selection: while its session is open, the given mock groups answer. */
public interface SessionFactory {
   /**
    * Group ids arrive as a Set, so a group listed twice still counts once.
    */
   RunSession begin(Set<String> groups);
}
