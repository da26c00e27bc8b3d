/*
 * Runs SQL through SqlService and wraps the outcome in ResultadoConsultaMovil. execute turns
 * failures into a user-facing SqlErrorInfo instead of throwing, and query unwraps that result,
 * throwing SqlException with the error's description.
 */
package app.solralor.ui

import mx.com.nornelia.solralor.sql.ValueMapper
import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException

class QueryExecutor(private val service: SqlService) {
    fun query(sql: String, params: List<Any?>): List<Map<String, Any?>> {
        val result = execute(sql, params)
        result.error?.let { throw SqlException(it.description) }
        return result.datos
    }

    fun execute(sql: String, params: List<Any?>): ResultadoConsultaMovil = try {
        ResultadoConsultaMovil(service.query(sql, params))
    } catch (exception: Exception) {
        // Walks from the exception through the throwables that ValueMapper(2) yields; a timeout
        // anywhere along the way selects the timeout message.
        val timeout = generateSequence<Throwable>(exception, ValueMapper(2)).any {
            it is SocketTimeoutException || it is SQLTimeoutException
        }
        ResultadoConsultaMovil(
            error = SqlErrorInfo(
                title = if (timeout) "Tiempo agotado" else "Error de conexión",
                description = if (timeout) "El servidor tardó demasiado. Comprueba la red y vuelve a intentar." else "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.",
                isTimeout = timeout
            )
        )
    } catch (_: LinkageError) {
        // LinkageError is not an Exception, so it needs its own catch; other Errors still
        // propagate.
        ResultadoConsultaMovil(
            error = SqlErrorInfo(
                "Conexión no compatible",
                "El servidor utiliza un componente de conexión no disponible en Android.",
                false
            )
        )
    }
}
