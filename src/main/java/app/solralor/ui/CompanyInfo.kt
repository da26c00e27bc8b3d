/*
 * Carries a company's display name, optional website and optional logo bytes.
 */
package app.solralor.ui

internal data class CompanyInfo(
    val name: String = "Empresa Demo",
    val website: String? = null,
    val logo: ByteArray? = null,
) {
    override fun hashCode(): Int {
        var result = name.hashCode()
        // The logo is hashed by its byte contents, so arrays with equal bytes hash alike.
        result = 31 * result + (logo?.contentHashCode() ?: 0)
        result = 31 * result + (website?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "EmpresaSolralor(nombre=$name, logo=${logo.contentToString()}, pagina=$website)"
}
