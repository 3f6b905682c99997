/*
 * Flow wrapper that routes collection through BannerFilterCollector, so collectors never receive
 * -1 from the source.
 */
package io.github.dortalor.coui.kmp.basic

import kotlinx.coroutines.flow.Flow

internal class BannerFilterFlow(
    private val flow: Flow<Int>
) : Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        flow.collect(BannerFilterCollector(collector))
    }
}
