/*
 * Fetches a product's stored photo from fotosmercancia and decodes it with the activity's scaling
 * decoder. It returns null when there is no row, no foto column or no convertible bytes.
 */
package app.solralor.ui

import android.graphics.Bitmap
import app.common.CommonUtils
import mx.com.nornelia.solralor.MainActivity

class ProductPhotoLoader(private val activity: MainActivity, private val request: Product) {
    suspend operator fun invoke(): Bitmap? {

    val holder = activity.solralorApp.sqlHolder.value as SqlHolder

    // Short product codes are stored left-padded to five characters
    val code = request.code.trim().let { normalized ->

        if (normalized.isNotEmpty() && normalized.length < 5) {

            // For example "42" becomes "00042". Empty codes and codes of five or more characters
            // pass unchanged.
            normalized.padStart(5, '0')

        } else {

            normalized

        }

    }

    val map = holder.sql.execute("SELECT foto FROM fotosmercancia WHERE codigo=%s AND foto IS NOT NULL LIMIT 1", listOf(code)).datos.firstOrNull()

    // The column key is matched ignoring case.
    val data = map?.entries?.firstOrNull { it.key.equals("foto", ignoreCase = true) }?.value

    val bytes = CommonUtils.toImageBytes(data)

    return if (bytes != null) {

        activity.decodeScaledBitmap(bytes)

    } else {

        null

    }



}
}
