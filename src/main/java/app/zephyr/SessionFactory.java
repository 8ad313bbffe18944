package app.zephyr;

import java.util.Set;

public interface SessionFactory {
   /**
    * Mock group names arrive as a Set, so a group listed twice still counts once.
    */
   RunSession begin(Set<String> groups);
}
