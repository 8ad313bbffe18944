package app.zephyr;

import java.util.Set;

public interface SessionFactory {
   /**
    * Project keys arrive as a Set, so a key listed twice still counts once.
    */
   RunSession begin(Set<String> jiraProjects);
}
