/*
 * Declares a run session handle whose single operation is end().
 */
package app.zephyr;

public interface RunSession {
   void end();
}
