/*
 * Reads a terminal's banner URL and its company's name, website and logo through the given
 * QueryExecutor, calling the terminal's validate before each query.
 */
package app.solralor.ui

import app.common.CommonUtils

internal class CompanyRepository(private val sql: QueryExecutor) {
    fun getBannerUrl(terminal: Terminal): String? {
        terminal.validate()
        // Only the first row is used, and no row gives null. A NULL column arrives as an empty
        // string before normalizeHttpUrl sees it.
        return sql.execute(
            "SELECT IFNULL(url_banner_publicidad,'') AS url_banner_publicidad FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            listOf(terminal.companyId, terminal.warehouseId, terminal.boxId),
        ).datos.firstOrNull()?.let { CommonUtils.normalizeHttpUrl(CommonUtils.getIgnoreCaseValue(it, "url_banner_publicidad")) }
    }

    fun getCompanyInfo(terminal: Terminal): CompanyInfo {
        terminal.validate()
        val row = sql.execute(
            "SELECT empresa,logo,paginaweb FROM generales WHERE id=%s LIMIT 1",
            listOf(terminal.companyId),
        ).datos.firstOrNull() ?: return CompanyInfo()
        // A blank name falls back to the same default the data class uses.
        val name = CommonUtils.getIgnoreCaseValue(row, "empresa").trim().ifEmpty { "Empresa Demo" }
        return CompanyInfo(
            name = name,
            website = CommonUtils.normalizeHttpUrl(CommonUtils.getIgnoreCaseValue(row, "paginaweb")),
            logo = CommonUtils.toImageBytes(row.entries.firstOrNull { it.key.equals("logo", ignoreCase = true) }?.value),
        )
    }
}
