/*
 * Resolves a typed or scanned code to one Product with its final price for the terminal's company
 * and warehouse. It connects to the current saved server, reads the warehouse's local-price switch
 * and the company's default price list, and folds both into one price SQL expression. It then
 * searches almacen by code, reference code or supplier code. It returns null when no row matches
 * and throws when no server is configured, the code is invalid, or the price is not numeric.
 */
package app.solralor.ui

import app.common.CommonUtils
import mx.com.nornelia.solralor.MainActivity

class ProductLookup(
    private val activity: MainActivity,
    private val codigo: String
) {
    suspend fun lookup(): Product? {
        val app = activity.solralorApp
        val state = app.connectionStore.load()
        val servidor = state.findCurrent()
            ?: throw IllegalStateException("Configura el servidor desde el menú.")
        app.connectServer(servidor)
        val sqlHolder = app.sqlHolder.value as SqlHolder
        val terminal = state.terminal
        terminal.validate()
        val codigoOriginal = codigo.trim()
        // Códigos cortos se completan a 5 caracteres
        val codigoPadded = if (codigoOriginal.length in 1..4) {
            // For example, "42" becomes "00042". Both the original form and the padded form are
            // searched below.
            codigoOriginal.padStart(5, '0')
        } else {
            codigoOriginal
        }
        // An empty trimmed code skips the padding and stays empty, so blank input is rejected
        // here.
        if (codigoPadded.isEmpty() || codigoPadded.length > 250) {
            throw IllegalArgumentException("Captura un código válido.")
        }
        val idEmpresa = terminal.companyId
        val idBodega = terminal.warehouseId
        val sqlExecutor = sqlHolder.sql
        val bodegaResultado = sqlExecutor.query(
            "SELECT usapreciolocal FROM generalesbodega WHERE idempresa=%s AND idbodega=%s LIMIT 1",
            listOf(idEmpresa, idBodega)
        ).firstOrNull()
        val generalesResultado = sqlExecutor.query(
            "SELECT listaprecios FROM generales WHERE id=%s LIMIT 1",
            listOf(idEmpresa)
        ).firstOrNull()
        // Local prices apply only when the warehouse row exists and usapreciolocal parses as a
        // number whose integer part is 1. A missing or non-numeric value counts as 0.
        val usaPrecioLocal = bodegaResultado != null && (CommonUtils.getIgnoreCaseValue(bodegaResultado, "usapreciolocal").toBigDecimalOrNull()?.toInt() ?: 0) == 1
        val listaRaw = terminal.listId
        // A terminal list id of 0 or more is used as is. A negative id falls back to the company's
        // listaprecios, clamped to 0..5, or to 0 when there is no generales row. Product receives
        // this unclamped listaId, while the query uses listaIndex.
        val listaId = if (listaRaw >= 0) {
            listaRaw
        } else {
            if (generalesResultado != null) {
                (CommonUtils.getIgnoreCaseValue(generalesResultado, "listaprecios").toBigDecimalOrNull()?.toInt() ?: 0).coerceIn(0, 5)
            } else {
                0
            }
        }
        terminal.validate()
        // With local prices, a positive precios.precio overrides almacen.precio. A null or zero
        // value falls back to the warehouse price.
        val precioSql = if (usaPrecioLocal) {
            "IF(precios.precio IS NOT NULL AND precios.precio > 0, precios.precio, almacen.precio)"
        } else {
            "almacen.precio"
        }
        val listaIndex = listaId.coerceIn(0, 5)
        // Las listas 1..5 aplican el porcentaje de la columna almacen.precioN sobre el precio base
        val precioBase = if (listaIndex != 0) {
            // List N reads column precio(N+1). For example, list 2 with precio3 = 10 and a base of
            // 50 gives 50 + 50*(10/100) = 55. A blank or NULL percentage becomes 0 and leaves the
            // base unchanged.
            val pct = "IFNULL(NULLIF(TRIM(almacen.precio${listaIndex + 1}),''),0)"
            "IF((" + pct + ")=0,${precioSql},${precioSql}+(${precioSql}*((${pct})/100)))"
        } else {
            precioSql
        }
        // The LEFT JOIN keeps products that have no precios row, and those fall back to
        // almacen.precio through the IF above.
        val joinSql = if (usaPrecioLocal) {
            " LEFT JOIN precios ON (precios.codigo = almacen.codigo AND precios.idempresa = $idEmpresa AND precios.idbodega = $idBodega)"
        } else {
            ""
        }
        // Ten values fill the %s slots in order: six for the IN lists, then four for the ranking.
        // Ranking puts an exact codigo match on the original text first, then a match on the
        // padded text, then reference, then supplier code, with ties broken by almacen.id.
        // Reference and supplier ranks compare only the original text. Nombre appends
        // descripcionlarga, with the name removed from it, only when it is longer than the name.
        val row = sqlExecutor.query(
            "SELECT almacen.codigo AS Codigo,CAST(IF(CHAR_LENGTH(almacen.descripcionlarga) > CHAR_LENGTH(almacen.nombre), CONCAT(almacen.nombre,' ',REPLACE(almacen.descripcionlarga,almacen.nombre,'')), almacen.nombre) AS CHAR) AS Nombre,ROUND(${precioBase},2) AS PrecioFinal,IFNULL(almacen.kgmpza,'Pza') AS Unidad FROM almacen$joinSql WHERE (almacen.codigo IN (%s,%s) OR almacen.codigoreferencia IN (%s,%s) OR almacen.codigo_proveedor IN (%s,%s)) ORDER BY CASE WHEN almacen.codigo=%s THEN 0 WHEN almacen.codigo=%s THEN 1 WHEN almacen.codigoreferencia=%s THEN 2 WHEN almacen.codigo_proveedor=%s THEN 3 ELSE 4 END,almacen.id LIMIT 1",
            listOf<Any?>(codigoOriginal, codigoPadded, codigoOriginal, codigoPadded, codigoOriginal, codigoPadded, codigoOriginal, codigoPadded, codigoOriginal, codigoOriginal)
        ).firstOrNull() ?: return null
        // A PrecioFinal that does not parse as BigDecimal raises SqlException instead of returning
        // null, so "not found" and "bad price" stay distinct.
        val precio = CommonUtils.getIgnoreCaseValue(row, "PrecioFinal").toBigDecimalOrNull()
            ?: throw SqlException("El producto no tiene un precio válido en la base de datos.")
        return Product(
            CommonUtils.getIgnoreCaseValue(row, "Codigo"),
            CommonUtils.getIgnoreCaseValue(row, "Nombre"),
            precio,
            CommonUtils.getIgnoreCaseValue(row, "Unidad"),
            listaId,
            usaPrecioLocal
        )
    }
}
