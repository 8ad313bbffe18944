/*
 * Holds one fixed help string for the Zephyr reporting options and commands, reached only through
 * a single shared instance.
 */
package app.zephyr;

// Help text for the Zephyr reporting options and commands.
public final class ZephyrHelp {
   /**
    * Built eagerly when the class loads; the private constructor keeps it the only instance.
    */
   public static final ZephyrHelp INSTANCE = new ZephyrHelp();
   /**
    * Four newline-separated paragraphs: the --zephyr flag, the cycle and dry-run options, the push
    * command and the check command; braced words are cycle-name template placeholders.
    */
   private static final String helpText = "--zephyr reports each scenario's result to Zephyr Scale after the run (needs --artifact-root; results come from run.json there). Settings come from the project's test-management.json (also inside a bundle); the token from DS_ZEPHYR_TOKEN. A problem reporting is printed as a warning and leaves the exit code as the run set it; with --zephyr-strict it exits 1.\n--zephyr-cycle KEY sends every project's results to cycle KEY; PROJ=KEY (repeatable) picks the cycle per Jira project, other projects use the settings. --zephyr-cycle-name TEMPLATE names auto cycles instead of the settings' template ({project}, {module}, {date}, {source}, {branch}). --zephyr-dry-run prints what would be sent and sends nothing.\ndevscenario zephyr push <artifact-root> reports a finished run again from its run.json: cases already sent to the same cycle are not sent twice (zephyr-ledger.json), the report goes to zephyr-push.json. --project names the project folder or bundle when run.json's input isn't there.\ndevscenario zephyr check checks the settings and the token: lists the execution statuses of each Jira project the project's linked scenarios use. Exits 1 when something is missing.";

   private ZephyrHelp() {
   }

   /**
    * Returns the same constant string on every call.
    */
   public final String getHelpText() {
      return helpText;
   }
}
