/*
 * Declares adding, removing and looking up port mappings, keyed by serial and app port.
 */
package app.zephyr;

public interface ResultStore {
   Object mapPort(String serial, int appPort, int serverPort);

   void removeMapping(String serial, int appPort);

   Integer mappedPort(String serial, int appPort);
}
