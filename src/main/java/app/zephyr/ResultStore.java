package app.zephyr;

public interface ResultStore {
   Object load(String cycle, int info, int status);

   void record(String cycle, int info);

   /**
    * The result is a boxed Integer, so unboxing a null result throws NullPointerException.
    */
   Integer count(String cycle, int status);
}
