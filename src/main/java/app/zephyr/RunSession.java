package app.zephyr;

/**
 * Handle returned by SessionFactory.begin: end() closes the selection (a second end() does nothing).
 */
public interface RunSession {
   void end();
}
