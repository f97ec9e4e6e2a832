/*
 * Hands out one shared LogMetrics instance, created with the object, as IMetrics.
 */
package tv.belsario.metrics

object BelsarioMetricsProvider {

    private val metrics: IMetrics = LogMetrics()

    fun getBelsarioMetrics(): IMetrics = metrics
}
