package app.solralor.ui

import kotlinx.coroutines.CoroutineScope
import mx.com.nornelia.solralor.MainActivity

class CompanyLoadCoroutine(
    private val source: ConnectionState,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Pair<Any?, Any?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Any?, Any?> {
        val current = source.findCurrent()
        // A failed connection is ignored, so the remote lookups below still run.
        current?.let { runCatching { activity.solralorApp.connectServer(it) } }
        // Remote data is only loaded for the registered terminal when credentials are present.
        return if (current != null && activity.solralorApp.activeServerId == current.id &&
            activity.solralorApp.sqlService.activeConfig != null
        ) {
            // Each lookup fails independently: the banner becomes null and the company info falls
            // back to defaults, so no error leaves this block.
            runCatching { activity.companyRepository.getBannerUrl(source.terminal) }.getOrNull() to
                runCatching { activity.companyRepository.getCompanyInfo(source.terminal) }.getOrElse { CompanyInfo() }
        } else null to CompanyInfo()
    }
}
