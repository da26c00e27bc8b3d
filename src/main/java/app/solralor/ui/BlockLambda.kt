/*
 * Wraps a plain block as a suspend function of CoroutineScope that ignores its scope.
 */
package app.solralor.ui

import kotlinx.coroutines.CoroutineScope

class BlockLambda(
    private val block: () -> Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
