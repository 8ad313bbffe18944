/*
 * Pairs the unit results of a scenario with its ReportBuilder.
 */
package app.zephyr

data class ScenarioMeasurement(
    val units: List<UnitResult>,
    val scenario: ReportBuilder,
)
