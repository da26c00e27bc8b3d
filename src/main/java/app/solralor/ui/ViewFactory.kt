/*
 * Builds the app's styled views in code and performs JSON requests over HTTPS. The view builders
 * share dp to turn density-independent sizes into pixels, and createCard and
 * createTextViewDefaultSize build on createVerticalLayout and createTextView. requestJson sends a
 * GET when no body is given and a POST otherwise, and it reports HTTP error statuses, missing
 * bodies and unparsable JSON as SqlException.
 */
package app.solralor.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ViewFactory {
    fun createVerticalLayout(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun createCard(context: Context) = createVerticalLayout(context).apply {
        background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = dp(context, 18).toFloat()
        }
        setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16))
        // Full width, height fits content.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(context, 8), 0, dp(context, 8)) }
    }

    fun createTextViewDefaultSize(context: Context, text: String, size: Float = 16f) = createTextView(context, text, size, false)

    fun createTextView(context: Context, text: String, size: Float, bold: Boolean) = TextView(context).apply {
        this.text = text; textSize = size; setTextColor(0xFF173C2A.toInt())
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(context, 5), 0, dp(context, 5))
    }

    fun createEditText(
        context: Context,
        label: String,
        value: String = "",
        numeric: Boolean = false,
        password: Boolean = false
    ) = EditText(context).apply {
        hint = label; setText(value); isSingleLine = true
        minHeight = dp(context, 54); textSize = 17f
        inputType = when {
            // Password takes precedence over numeric when both flags are set, so such a field is
            // hidden text rather than a number field.
            password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            numeric -> InputType.TYPE_CLASS_NUMBER
            else -> InputType.TYPE_CLASS_TEXT
        }
        contentDescription = label
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    fun createButton(context: Context, text: String, primary: Boolean, onClick: () -> Any?) = Button(context).apply {
        this.text = text; isAllCaps = false; textSize = 16f
        minHeight = dp(context, 52)
        // Primary buttons are the lighter variant, with dark green text on a pale tint, while the
        // others are white on dark green.
        setTextColor(if (primary) 0xFF126B40.toInt() else Color.WHITE)
        backgroundTintList = ColorStateList.valueOf(if (primary) 0xFFE3F1E8.toInt() else 0xFF126B40.toInt())
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * The result is rounded toward zero: at density 2.75, dp(context, 18) is 49.5, which gives 49
     * pixels.
     */
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun requestJson(url: String, body: JSONObject?, readTimeout: Int): JSONObject {
        // Any non-HTTPS URL is rejected before a connection is opened; a malformed URL throws from
        // the URL constructor instead.
        require(URL(url).protocol == "https") { "Las API remotas requieren HTTPS." }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 10_000
            this.readTimeout = readTimeout
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and ends as an
            // HTTP error below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "PriceScanApp/2.0 (+Android; Kotlin)")
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // doOutput and the content type must be set before outputStream is opened, since
                // opening it connects the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx replies expose their body only through errorStream, which may be null; that
            // stream is closed unread before the status is reported.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            if (status !in 200..299) {
                stream?.close()
                throw SqlException("El servidor respondió HTTP $status.")
            }
            // A missing stream is reported as an empty response.
            val content = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw SqlException("Respuesta vacía del servidor.")
            return try {
                // Strip a leading byte order mark and whitespace before parsing.
                JSONObject(content.trimStart('\uFEFF', ' ', '\r', '\n', '\t'))
            } catch (exception: Exception) {
                // Parse errors are wrapped so callers only have to handle SqlException.
                throw SqlException("La respuesta del servidor no es JSON válido.", exception)
            }
        } finally {
            // Disconnect runs on every path, including thrown exceptions, and releases the
            // connection.
            connection.disconnect()
        }
    }
}
