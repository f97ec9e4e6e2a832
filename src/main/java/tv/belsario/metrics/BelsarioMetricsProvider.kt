package tv.belsario.metrics

object BelsarioMetricsProvider {

    private val metrics: IMetrics by lazy { LogMetrics() }

    fun getBelsarioMetrics(): IMetrics = metrics
}
