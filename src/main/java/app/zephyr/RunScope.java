package app.zephyr;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunScope {
   SPLIT,
   ALL;

   /**
    * Built once from values(), so entries keep declaration order: SPLIT, then ALL.
    */
   private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());
}
