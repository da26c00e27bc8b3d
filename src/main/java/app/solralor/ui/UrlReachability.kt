/*
 * Reports whether a URL serves a non-empty HTML page, following redirects by hand so each hop is
 * normalized and counted. Each attempt sends a GET with 4-second connect and read timeouts. A 3xx
 * replaces the URL with the resolved Location and tries again. A 2xx with an HTML or missing
 * content type succeeds only if at least one body byte can be read. Any other status, any
 * exception or a missing Location yields false.
 */
package app.solralor.ui

import app.common.CommonUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class UrlReachability(
    private val url: String?
) {
    suspend fun check(): Boolean {
        var actual = url?.let { CommonUtils.normalizeHttpUrl(it) } ?: return false
        // Sigue como máximo 5 redirecciones de forma manual
        repeat(5) {
            val conexion = try {
                URL(actual).openConnection() as HttpURLConnection
            } catch (e: Exception) {
                return false
            }
            try {
                conexion.connectTimeout = 4_000
                conexion.readTimeout = 4_000
                conexion.instanceFollowRedirects = false
                conexion.requestMethod = "GET"
                val codigo = conexion.responseCode
                when (codigo) {
                    in 300..399 -> {
                        // A relative Location such as /inicio is resolved against the current URL
                        // before it is normalized.
                        val location = conexion.getHeaderField("Location")
                            ?.let { URL(URL(actual), it).toString() }
                            ?.let { CommonUtils.normalizeHttpUrl(it) }
                            ?: return false
                        actual = location
                    }

                    in 200..299 -> {
                        // No Content and Reset Content carry no page body.
                        if (codigo == HttpURLConnection.HTTP_NO_CONTENT || codigo == HttpURLConnection.HTTP_RESET) {
                            return false
                        }
                        val contentType = conexion.contentType
                            ?.substringBefore(';')
                            ?.trim()
                            ?.lowercase(Locale.ROOT)
                            .orEmpty()
                        // A missing content type is accepted. Any type other than HTML or XHTML
                        // counts as unreachable.
                        if (contentType.isNotEmpty() &&
                            contentType != "text/html" &&
                            contentType != "application/xhtml+xml"
                        ) {
                            return false
                        }
                        return conexion.inputStream.use { stream -> stream.read() != -1 }
                    }

                    else -> return false
                }
            } catch (e: Exception) {
                return false
            } finally {
                // Runs on every hop, including the early returns inside the try.
                conexion.disconnect()
            }
        }
        // Reached when all five requests answered with redirects. A chain of four redirects is
        // still checked, but a chain of five is reported as unreachable.
        return false
    }
}
