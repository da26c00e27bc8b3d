/*
 * A numeric keypad dialog that edits a digits-only code and passes it to a callback. The buffer
 * starts from the caller's text with non-digits removed and is capped at 250 characters. On-screen
 * buttons and hardware keys both go through onKeyPressed, which edits the buffer and then repaints
 * the display. submit checks the buffer and returns early if it is invalid; otherwise it dismisses
 * the dialog and only then calls onSubmit.
 */
package app.solralor.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout

class BarcodeDialog(
    context: Context,
    currentCode: String,
    private val onSubmit: (String) -> Unit,
) : Dialog(context) {
    /**
     * Example: "12-ab34" becomes "1234". onKeyPressed and submit apply the same 250-character cap.
     */
    private val code = StringBuilder(currentCode.filter { it in '0'..'9' }.take(250))
    private val display = ViewFactory.createTextView(context, "", 30f, true).apply {
        gravity = Gravity.END
        setSingleLine(true)
        setPadding(18, 12, 18, 12)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = ViewFactory.createCard(context)
        root.addView(ViewFactory.createTextView(context, "Código de barras", 23f, true))
        root.addView(display)

        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("Limpiar", "0", "⌫"),
        )
        for (row in keys) {
            val line = LinearLayout(context)
            for (key in row) {
                // Each button passes its own label to onKeyPressed, so "Limpiar" and "⌫" also
                // serve as command names there, and renaming a label changes what the key does.
                val button = ViewFactory.createButton(context, key, true, { onKeyPressed(key) })
                button.textSize = 26f
                line.addView(
                    button,
                    LinearLayout.LayoutParams(0, ViewFactory.dp(context, 74), 1f).apply {
                        setMargins(3, 3, 3, 3)
                    },
                )
            }
            root.addView(line)
        }
        val actions = LinearLayout(context)
        actions.addView(
            ViewFactory.createButton(context, "Cerrar", true, { dismiss() }),
            LinearLayout.LayoutParams(0, ViewFactory.dp(context, 60), 1f),
        )
        actions.addView(
            ViewFactory.createButton(context, "Consultar precio", false, { submit() }),
            LinearLayout.LayoutParams(0, ViewFactory.dp(context, 60), 1.4f),
        )
        root.addView(actions)
        setContentView(root)
        // This runs once at setup, so an empty starting code shows the grey placeholder instead of
        // a blank field.
        refreshDisplay()

        // Only key releases are handled, so each physical press counts once. Listed keys return
        // true and are consumed; any other key returns false and keeps its default handling.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> onKeyPressed("0")
                KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> onKeyPressed("1")
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> onKeyPressed("2")
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> onKeyPressed("3")
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> onKeyPressed("4")
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> onKeyPressed("5")
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> onKeyPressed("6")
                KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> onKeyPressed("7")
                KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> onKeyPressed("8")
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> onKeyPressed("9")
                KeyEvent.KEYCODE_DEL -> onKeyPressed("⌫")
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> submit()
                else -> return@setOnKeyListener false
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // The width is 560dp, capped at the screen width minus 24dp. Example: at density 2 on a
        // 1080px-wide screen, min(1120, 1080 - 48) = 1032px.
        window?.setLayout(
            (560 * context.resources.displayMetrics.density).toInt().coerceAtMost(context.resources.displayMetrics.widthPixels - (24 * context.resources.displayMetrics.density).toInt()),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }

    fun onKeyPressed(key: String) {
        // Any key other than the two commands is appended as given. A key pressed at length 250 is
        // ignored silently.
        when (key) {
            "Limpiar" -> code.clear()
            "⌫" -> if (code.isNotEmpty()) code.deleteCharAt(code.lastIndex)
            else -> if (code.length < 250) code.append(key)
        }
        refreshDisplay()
    }

    private fun refreshDisplay() {
        display.text = code.toString().ifEmpty { "Escribe el código" }
        // Grey is used for the placeholder and dark green for an entered code; both values are
        // opaque ARGB.
        display.setTextColor(if (code.isEmpty()) 0xFF888888.toInt() else 0xFF173C2A.toInt())
    }

    fun submit() {
        val result = code.toString()
        // onKeyPressed is public and appends any other string it receives, so this digit check is
        // what keeps non-digits out of onSubmit. An invalid code leaves the dialog open.
        if (result.isEmpty() || result.length > 250 || result.any { it !in '0'..'9' }) return
        // The dialog closes before the callback runs.
        dismiss()
        onSubmit(result)
    }
}
