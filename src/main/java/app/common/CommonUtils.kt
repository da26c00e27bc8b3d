/*
 * Gathers static helpers for an Android app: choosing a camera and requesting permissions,
 * counting combinations and ranking number sequences, sampling a BitMatrix through a perspective
 * transform, decoding image payloads, parsing and comparing versions, rewriting SQL placeholders,
 * reading JSON rows and normalising URLs. Most helpers stand alone. countPatterns builds on
 * binomialCoefficient and sumValues, parseSqlParameters hands each placeholder to appendParameter,
 * and compareVersions relies on parseVersion. The helpers keep no state between calls and do not
 * touch the two companion fields.
 */
package app.common

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import app.solralor.ui.PreparedQuery
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Method
import java.net.URI
import java.util.Arrays
import java.util.Base64
import java.util.TreeMap
import kotlin.math.sqrt

abstract class CommonUtils {
    abstract fun onStart()
    abstract fun onStop()
    abstract fun onToggle(value: Boolean)
    abstract fun onReset()

    companion object {

        @JvmField
        var methodFetched: Boolean = false

        @JvmField
        var cachedMethod: Method? = null

        // A non-negative request is kept if it is below the camera count and otherwise becomes -1.
        // A negative request picks the first back-facing camera. With 2 cameras, request 1 gives
        // 1, request 5 gives -1 and request -1 gives the back camera's index.
        @JvmStatic
        fun findCameraId(requestedCameraId: Int): Int {
            val numberOfCameras = Camera.getNumberOfCameras()
            if (numberOfCameras == 0) {
                Log.w("a.a", "No cameras!")
                return -1
            }
            val explicitRequest = requestedCameraId >= 0
            var cameraId = if (explicitRequest) {
                // Нужно еще проверить его существование
                requestedCameraId
            } else {
                // Без объяснений? Вернемся к камере сзади, или хоть к какой-то...
                val index = 0 until numberOfCameras
                // Defaults to 0, so a device with only front cameras still gets a valid index.
                var back = 0
                for (i in index) {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(i, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        back = i
                        break
                    }
                }
                back
            }
            // The search result is always within range, so only an explicit request can fail this
            // test.
            if (cameraId < numberOfCameras) {
                return cameraId
            }
            if (explicitRequest) {
                cameraId = -1
            }
            return cameraId
        }

        // Any empty entry is rejected with IllegalArgumentException. Below API 33 the
        // POST_NOTIFICATIONS entries are dropped, and if nothing else remains the method returns
        // without asking. Example on API 32: [CAMERA, POST_NOTIFICATIONS] is sent as [CAMERA].
        @JvmStatic
        fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
            val notificationIndices: MutableSet<Int?> = HashSet()
            for (i in permissions.indices) {
                require(!TextUtils.isEmpty(permissions[i])) {
                    "Permission request for permissions " + Arrays.toString(permissions) +
                            " must not contain null or empty values"
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(
                        permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
                    notificationIndices.add(i)
                }
            }
            val size = notificationIndices.size
            var requestedPermissions: Array<String?> = arrayOf(*permissions)
            if (size > 0) {
                requestedPermissions = if (size == permissions.size) {
                    return
                } else {
                    // Sized for the remaining entries, which the next loop packs in their original
                    // order.
                    arrayOfNulls<String>(permissions.size - size)
                }
                var index = 0
                for (i in permissions.indices) {
                    if (!notificationIndices.contains(i)) {
                        requestedPermissions[index++] = permissions[i]
                    }
                }
            }
            activity.requestPermissions(requestedPermissions, requestCode)
        }

        // Computes C(n, k) by multiplying the larger-tail factors and dividing by 1, 2, ... after
        // each multiply. The running value stays an exact binomial and stays small.
        @JvmStatic
        fun binomialCoefficient(n: Int, k: Int): Int {
            var n = n
            var k = k
            var limit: Int
            // After the swap below, limit holds min(k, n - k) and k holds the other value, since
            // C(n, k) equals C(n, n - k).
            var count = (n - k).also { limit = it }
            if (limit > k) {
                run { count = k; k = limit }
                limit = count
            }
            var count2 = 1
            var denominator = 1
            // After j factors the value is a product of j consecutive integers divided by j!, so
            // each division is exact. Example C(5, 2): limit 2, k 3, 5 / 1 = 5, then 20 / 2 = 10.
            while (n > k) {
                count2 *= n
                if (denominator <= limit) {
                    count2 /= denominator++
                }
                n--
            }
            while (denominator <= limit) {
                count2 /= denominator++
            }
            return count2
        }

        /**
         * Samples [image] through [transform] into a new matrix of [dimensionX] by [dimensionY],
         * clamping points that fall one pixel outside the image.
         */
        @JvmStatic
        @Throws(NotFoundException::class)
        fun renderTransformed(
            image: BitMatrix,
            dimensionX: Int,
            dimensionY: Int,
            transform: PerspectiveTransform
        ): BitMatrix {
            // A zero or negative size throws NotFoundException before any sampling.
            if (dimensionX <= 0 || dimensionY <= 0) {
                throw NotFoundException.getNotFoundInstance()
            }

            val result = BitMatrix(dimensionX, dimensionY)
            // Points hold interleaved x, y pairs, so a row of dimensionX samples needs twice as
            // many floats, and the buffer is refilled for each row.
            val max = 2 * dimensionX
            val points = FloatArray(max)

            for (row in 0 until dimensionY) {
                val rowCenter = row.toFloat() + 0.5f
                for (index in 0 until max step 2) {
                    // Samples pixel centres: for dimensionX 3 the x values are 0.5, 1.5 and 2.5,
                    // each paired with the row centre.
                    points[index] = (index / 2).toFloat() + 0.5f
                    points[index + 1] = rowCenter
                }

                // Map every point pair through the perspective transform
                val last = max - 1
                transform.transformPoints(points)

                // transformPoints rewrote the array in place, so each pair now holds a position in
                // image coordinates.
                val width = image.width
                var nudged = true
                var entry = 0
                var height: Int
                // Only the two ends of a row are range-checked. This pass walks in from the left
                // and stops at the first point that needed no clamping. A point more than one
                // pixel outside the image throws NotFoundException, and a point exactly one pixel outside is
                // pulled onto the edge.
                while (true) {
                    // Reading the height inside the loop ensures it is assigned before the
                    // right-hand pass uses it.
                    height = image.height
                    if (entry >= last || !nudged) {
                        break
                    }
                    // toInt truncates toward zero, so any x in (-2, -1] gives -1 and is clamped,
                    // while -0.5 gives 0 and passes unchanged.
                    val x: Int = points[entry].toInt()
                    val y: Int = points[entry + 1].toInt()

                    if (x < -1 || x > width || y < -1 || y > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    if (x == -1) {
                        points[entry] = 0.0f
                        nudged = true
                    } else if (x != width) {
                        nudged = false
                    } else {
                        // With width 100, an x of 100.4 truncates to 100 and is pulled back to 99.
                        points[entry] = (width - 1).toFloat()
                        nudged = true
                    }

                    // A y clamp sets nudged again even when x was in range, so the walk moves on
                    // to the next pair.
                    if (y == -1) {
                        points[entry + 1] = 0.0f
                        nudged = true
                    } else if (y == height) {
                        points[entry + 1] = (height - 1).toFloat()
                        nudged = true
                    }

                    entry += 2
                }

                // Same check from the right end. Any interior point still out of range is caught
                // below as an ArrayIndexOutOfBoundsException and also becomes NotFoundException.
                entry = max - 2
                nudged = true
                while (entry >= 0 && nudged) {
                    val x = points[entry].toInt()
                    val y = points[entry + 1].toInt()
                    if (x < -1 || x > width || y < -1 || y > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    if (x == -1) {
                        points[entry] = 0.0f
                        nudged = true
                    } else if (x != width) {
                        nudged = false
                    } else {
                        points[entry] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (y == -1) {
                        points[entry + 1] = 0.0f
                        nudged = true
                    } else if (y == height) {
                        points[entry + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    entry -= 2
                }

                // Output column index / 2 of this row takes the image bit at the sampled point.
                for (index in 0 until max step 2) {
                    try {
                        if (image.get(points[index].toInt(), points[index + 1].toInt())) {
                            result.set(index / 2, row)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                }
            }

            return result
        }

        // check throws IllegalStateException when the current looper is not the main one, which
        // includes threads that have no looper.
        @JvmStatic
        fun assertMainThread() {
            check(Looper.getMainLooper() == Looper.myLooper()) { "Must be called from the main thread." }
        }

        // Returns the lexicographic rank of divisors among sequences of equal length and sum. At
        // each position except the last, it adds the sequences that match the earlier values but
        // hold a smaller value there. Example with total 10 and allowRepeats false: [1, 2] ranks 0
        // and [2, 1] ranks 1.
        @JvmStatic
        fun countPatterns(divisors: IntArray, total: Int, allowRepeats: Boolean): Int {
            var x = total
            // n is the sum still to share out and drops by each element's value as the walk moves
            // right.
            var n = sumValues(divisors)
            val arrLen = divisors.size
            // mask is bit i. m keeps that bit set only while position i's candidate is 1, and it
            // stays set for any earlier position whose value was 1, because such a position tries
            // no smaller candidate.
            var mask = 1
            var res = 0
            var i = 0
            var m = 0
            while (i < arrLen - 1) {
                m = m or mask
                var denominator = 1
                while (true) {
                    if (denominator < divisors[i]) {
                        // Counts the compositions of n - denominator into the arrLen - i - 1 later
                        // positions, each at least 1: C(remainder - 1, parts - 1).
                        var value: Int =
                            binomialCoefficient(n - denominator - 1, arrLen - i - 2)
                        // When allowRepeats is set and m is 0, meaning no 1 so far including this
                        // candidate, removes the compositions whose later parts are all at least
                        // 2. The guard needs a remainder of at least twice the part count.
                        if (allowRepeats && m == 0 && n - denominator - (arrLen - i - 1) >= arrLen - i - 1) {
                            value -= binomialCoefficient(
                                n - denominator - (arrLen - i),
                                arrLen - i - 2
                            )
                        }
                        // With two or more later parts, removes the compositions where one part
                        // exceeds total. For each such value, C(rest - 1, parts - 2) ways fill the
                        // other parts, and the sum is multiplied by the number of positions that
                        // part could take.
                        if (arrLen - i - 1 > 1) {
                            var num = 0
                            // Starts at the largest value one part can take while every other part
                            // is 1.
                            var left = n - denominator - (arrLen - i - 2)

                            while (left > x) {
                                num += binomialCoefficient(
                                    n - denominator - left - 1,
                                    arrLen - i - 2 - 1
                                )
                                --left
                            }

                            value -= num * (arrLen - 1 - i)
                        } else {
                            // A single later part is forced to the whole remainder, so that one
                            // composition is dropped if it exceeds total.
                            if (n - denominator > x) {
                                --value
                            }
                        }

                        res += value
                        ++denominator
                        m = m and mask.inv()
                    } else {
                        // Position i is now fixed at its real value, which leaves the remaining
                        // sum.
                        n -= denominator
                        ++i
                        mask = mask shl 1
                        break
                    }
                }
            }
            return res
        }

        // Returns null for any other type, an empty result or one over 12 MiB, or a string over 17
        // MiB of characters. It also returns null for Base64 the decoder rejects, because
        // runCatching turns that exception into null.
        @JvmStatic
        fun toImageBytes(payload: Any?): ByteArray? {
            return runCatching {
                when (payload) {
                    is ByteArray -> payload.takeIf { it.isNotEmpty() && it.size <= 12 * 1024 * 1024 }
                    is String -> {
                        // For a data:image URI only the text after the first comma is decoded. Any
                        // other string is decoded whole after trimming.
                        val source = payload.trim().substringAfter("data:image")
                            .takeIf { it != payload.trim() && payload.trim().startsWith("data:image") }
                            ?.substringAfter(',') ?: payload.trim()
                        // 17 MiB of Base64 characters decode to about 12.75 MiB, so the byte cap
                        // still applies afterwards. The MIME decoder skips line breaks, so wrapped
                        // input decodes.
                        if (source.length > 17 * 1024 * 1024) null else
                        Base64.getMimeDecoder().decode(source)
                            .takeIf { it.isNotEmpty() && it.size <= 12 * 1024 * 1024 }
                    }
                    else -> null
                }
            }.getOrNull()
        }

        // The squares are taken in double before narrowing, so (0, 0) to (3, 4) gives 5.0.
        @JvmStatic
        fun floatDistance(aX: Float, aY: Float, bX: Float, bY: Float): Float {
            val xDiff = (aX - bX).toDouble()
            val yDiff = (aY - bY).toDouble()
            return sqrt(yDiff * yDiff + xDiff * xDiff).toFloat()
        }

        // Accepts two to four dot-separated numbers of one to six digits and pads them with zeros
        // to four parts, so "1.2" becomes [1, 2, 0, 0]. "7", a fifth part or any other character
        // gives null, and six digits always fit in Int.
        @JvmStatic
        fun parseVersion(version: String): List<Int>? {
            if (Regex("[0-9]{1,6}(\\.[0-9]{1,6}){1,3}").matches(version)) {
                var parts = version.split('.').map { it.toInt() }
                parts = parts + List(4 - parts.size) { 0 }
                return parts
            }
            return null
        }

        @JvmStatic
        fun compareVersions(a: String, b: String): Int {
            val parsed1 = requireNotNull(parseVersion(a))
            val parsed2 = requireNotNull(parseVersion(b))

            for (i in 0 until 4) {
                val v1 = parsed1[i]
                val v2 = parsed2[i]

                if (v1 != v2) {
                    return v1 compareTo v2
                }
            }

            return 0
        }

        @JvmStatic
        fun intDistance(aX: Int, aY: Int, bX: Int, bY: Int): Float {
            val xDiff = (aX - bX).toDouble()
            val yDiff = (aY - bY).toDouble()
            return sqrt((yDiff * yDiff + xDiff * xDiff)).toFloat()
        }

        // Adds 0.5 toward the value's sign and truncates toward zero, so halves round away from
        // zero: 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
        @JvmStatic
        fun roundHalfUp(value: Float): Int =
            (value + if (value < 0) -0.5f else 0.5f).toInt()

        /**
         * Rewrites `%s`, `?` and `@pN` placeholders outside quotes and comments into `?`
         * and collects the matching values from [parametros].
         */
        @JvmStatic
        fun parseSqlParameters(sql: String, parametros: List<Any?>): PreparedQuery {
            val parsed = StringBuilder()
            // Holds the distinct indices consumed, so a repeated @pN counts once.
            val used = linkedSetOf<Int>()
            val values = ArrayList<Any?>()
            // Sequential slot shared by %s and ?. @pN names its own zero-based slot and leaves
            // this counter alone.
            var index = 0
            var position = 0
            var quote: Char? = null
            var mode = 0
            while (position < sql.length) {
                val current = sql[position]
                val next = sql.getOrNull(position + 1)
                when {
                    mode == 1 -> {
                        parsed.append(current)
                        if (current == '\n') mode = 0
                    }
                    mode == 2 -> {
                        parsed.append(current)
                        if (current == '*' && next == '/') {
                            parsed.append('/')
                            position += 2
                            mode = 0
                            continue
                        }
                    }
                    quote != null -> {
                        parsed.append(current)
                        // A backslash copies the next character as well, so an escaped quote does
                        // not close the literal.
                        if (current == '\\' && next != null) {
                            parsed.append(next)
                            position += 2
                            continue
                        }
                        if (current == quote) {
                            // A doubled quote, as in 'it''s', is kept and the literal stays open.
                            if (next == quote) {
                                parsed.append(next)
                                position += 2
                                continue
                            }
                            quote = null
                        }
                    }
                    current == '\'' || current == '"' || current == '`' -> {
                        quote = current
                        parsed.append(current)
                    }
                    current == '#' -> {
                        parsed.append(current)
                        mode = 1
                    }
                    // -- opens a comment only when whitespace follows, so a--1 stays SQL.
                    current == '-' && next == '-' && sql.getOrNull(position + 2)?.isWhitespace() == true -> {
                        parsed.append(current)
                        mode = 1
                    }
                    current == '/' && next == '*' -> {
                        parsed.append("/*")
                        position += 2
                        mode = 2
                        continue
                    }
                    // Neither neighbour may be a letter or digit, so text such as 5%size is left
                    // as it is.
                    current == '%' && next == 's' && sql.getOrNull(position - 1)?.isLetterOrDigit() != true && sql.getOrNull(position + 2)?.isLetterOrDigit() != true -> {
                        appendParameter(parametros, used, values, parsed, index)
                        index++
                        position += 2
                        continue
                    }
                    // && binds tighter than ||, so this matches any ? or an @p followed by a
                    // digit.
                    current == '?' || current == '@' && next == 'p' && sql.getOrNull(position + 2)?.isDigit() == true -> {
                        if (current == '@') {
                            // Reads every digit after @p, so @p12 uses parameter 12 and scanning
                            // resumes after the 2.
                            var end = position + 2
                            while (end < sql.length && sql[end].isDigit()) end++
                            appendParameter(parametros, used, values, parsed, sql.substring(position + 2, end).toInt())
                            position = end
                            continue
                        }
                        appendParameter(parametros, used, values, parsed, index)
                        index++
                    }
                    else -> parsed.append(current)
                }
                position++
            }
            // Every index is range-checked on use, so equal sizes mean each parameter was
            // consumed. Example: "a = ? AND b = @p0" with one value gives "a = ? AND b = ?" and
            // lists that value twice.
            require(used.size == parametros.size) { "La cantidad de parámetros SQL no coincide con la consulta." }
            return PreparedQuery(parsed.toString(), values)
        }

        // An index outside parametros throws IllegalArgumentException. Otherwise the value is
        // appended in placeholder order and ? is written to parsed.
        @JvmStatic
        fun appendParameter(parametros: List<Any?>, used: LinkedHashSet<Int>, values: ArrayList<Any?>, parsed: StringBuilder, index: Int) {
            require(index in parametros.indices) { "La cantidad de parámetros SQL no coincide con la consulta." }
            used.add(index)
            values.add(parametros[index])
            parsed.append('?')
        }

        @JvmStatic
        fun sumValues(array: IntArray): Int {
            val s = array
            var t = 0
            for (v in s) t += v
            return t
        }

        // Returns the toString of the first entry whose key matches, ignoring case. A missing key
        // or a null value gives an empty string.
        @JvmStatic
        fun getIgnoreCaseValue(row: Map<String, *>, key: String): String {
            return row.entries.find { it.key.equals(key, ignoreCase = true) }?.value?.toString() ?: ""
        }

        // A missing or non-array "data" gives an empty list. An element that is not an object
        // makes getJSONObject throw JSONException.
        @JvmStatic
        @Throws(JSONException::class)
        fun getDataRows(json: JSONObject): List<Map<String, Any?>> {
            val array = json.optJSONArray("data") ?: return emptyList()
            return (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // The case-insensitive order makes lookups ignore case. Keys that differ only in
                // case share one entry, and the later put replaces its value.
                val map = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                val itemNode = item.keys()
                while (itemNode.hasNext()) {
                    val key = itemNode.next()
                    val value = item.get(key)
                    map[key] = if (value == JSONObject.NULL) null else value
                }
                map
            }
        }

        // Blank input, a URI that fails to parse, a scheme other than http or https, a missing
        // host or embedded user info all give null.
        @JvmStatic
        fun normalizeHttpUrl(raw: String): String? =
            raw.trim().takeIf { it.isNotEmpty() }
                ?.let { value ->
                    runCatching {
                        val normalized = if (value.contains("://")) value else "https://$value"
                        val uri = URI(normalized)
                        val scheme = uri.scheme?.lowercase()
                        if (scheme !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
                            null
                        } else {
                            // toASCIIString percent-encodes any non-ASCII characters.
                            uri.toASCIIString()
                        }
                    }.getOrNull()
                }
    }
}
