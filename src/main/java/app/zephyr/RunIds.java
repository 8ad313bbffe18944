package app.zephyr;

// Fresh run ids taken from the clock in milliseconds.
public final class RunIds {
   /**
    * Ids differ only by the millisecond clock, so two calls within the same millisecond return the
    * same "run-" string.
    */
   private static String stamp() {
      return "run-" + System.currentTimeMillis();
   }

   public static String create() {
      return stamp();
   }
}
