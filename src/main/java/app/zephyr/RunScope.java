/*
 * Two run scopes a caller can choose: SPLIT or ALL.
 */
package app.zephyr;

public enum RunScope {
   SPLIT,
   ALL;
}
