/*
 * The price scanner screen builds its whole view tree in code. It queues scanned or typed codes on
 * a channel and looks each one up off the main thread once the licence is active. onCreate starts
 * two coroutines, StartupLoadLambda and LifecycleCollectLambda, plus an update check, and
 * startupDone holds back the code queue until the startup load ends. Numbered MainActivityAction
 * instances carry the button and menu actions. Each lookup and each inactivity round takes a fresh
 * counter value that is handed to its photo or check task, and restartRefresh re-arms the
 * inactivity page after every lookup, touch and state load.
 */
package mx.com.nornelia.solralor

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.solralor.ui.BytesCoroutine
import app.solralor.ui.CompanyInfo
import app.solralor.ui.CompanyLoadCoroutine
import app.solralor.ui.CompanyRepository
import app.solralor.ui.ConnectionState
import app.solralor.ui.LifecycleCollectLambda
import app.solralor.ui.LoadingActivity
import app.solralor.ui.MainActivityAction
import app.solralor.ui.MainActivityListener
import app.solralor.ui.MainActivityLoadTask
import app.solralor.ui.MainClickListener
import app.solralor.ui.MainDismissListener
import app.solralor.ui.MainEditorActionListener
import app.solralor.ui.MediaView
import app.solralor.ui.ModeClickListener
import app.solralor.ui.PaymentRefreshCoroutine
import app.solralor.ui.PeriodicCheck
import app.solralor.ui.PhotoDisplayTask
import app.solralor.ui.ProductLookup
import app.solralor.ui.StartupLoadLambda
import app.solralor.ui.TabletSettingsStore
import app.solralor.ui.UpdateNotifier
import app.solralor.ui.ViewFactory
import com.journeyapps.barcodescanner.ScanContract
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The launcher: the price scanner screen. Its actions and tasks live in the classes it hands on to.
class MainActivity : LoadingActivity() {

    /** Registered as a property initializer, like ConfigActivity's, so it exists before the start. */
    val scanLauncher = registerForActivityResult(ScanContract(), MainActivityListener(this))

    /** Completed when the startup load ends; the code queue waits for it. */
    val startupDone = CompletableDeferred<Unit>()
    /**
     * Unlimited capacity means trySend in submitCode never has to wait or drop a code for lack of
     * room while a lookup is still running.
     */
    val channel = Channel<String>(Channel.UNLIMITED)
    /**
     * Built on first read by running action 1 and casting its result. lazy runs that action only
     * once and reuses the same repository afterwards.
     */
    internal val companyRepository by lazy { MainActivityAction(this, 1)() as CompanyRepository }
    /**
     * Built the same way from action 17. It is read on every restartRefresh and updatePhotoScale,
     * so settings changes take effect at the next call.
     */
    val settingsStore by lazy { MainActivityAction(this, 17)() as TabletSettingsStore }

    /**
     * Advanced once per lookup; the new value travels to PhotoDisplayTask together with that
     * lookup's product.
     */
    var searchCounter = 0L
    /**
     * Advanced on every restartRefresh; the value goes to each PeriodicCheck of that round.
     */
    var refreshCounter = 0L
    // Time of the last hidden or failed inactivity page, for PeriodicCheck's back-off.
    var pageHiddenAt = 0L
    @JvmField
    var scanPaused = false
    var pendingUnlock = false
    // Set once the startup load has ended; from then on, coming back reloads the configuration.
    var autoRefresh = false
    /**
     * Set by checkPayment. While it stays true, further checkPayment calls return at once.
     */
    var paymentChecking = false
    /**
     * Set by checkForUpdate. While it stays true, a second update check is not started.
     */
    var checkingUpdate = false
    /**
     * True while the inactivity page covers the screen. dispatchTouchEvent then hides the page
     * instead of passing the touch on, and restartRefresh arms no new check.
     */
    var protectorShown = false
    /**
     * Non-null while a payment dialog exists. searchProduct builds a new dialog only when this is
     * null, and isReadyForScan treats any dialog as not ready.
     */
    @JvmField
    var paymentDialog: AlertDialog? = null
    // The pending inactivity check.
    var inactivityCheck: Job? = null
    /**
     * The company website from the last handled state. restartRefresh arms no inactivity check
     * while it is null.
     */
    private var website: String? = null

    /**
     * All the lateinit views below are assigned in onCreate. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawer: DrawerLayout
    lateinit var code: EditText
    lateinit var status: TextView
    lateinit var paymentNotice: TextView
    lateinit var companyName: TextView
    lateinit var logo: ImageView
    lateinit var screen: LinearLayout
    lateinit var productName: TextView
    lateinit var productPrice: TextView
    lateinit var productUnit: TextView
    lateinit var photo: ImageView
    lateinit var photoPlaceholder: TextView
    /**
     * The right-hand media pane. handleScanState gives it the banner URL, and a null URL comes
     * through when no banner was found.
     */
    internal lateinit var banner: MediaView
    internal lateinit var protector: MediaView
    lateinit var licenseText: TextView
    lateinit var actualizacionText: TextView

    /**
     * Builds the scanner column from top to bottom: logo, company name, progress bar, code field,
     * button row, status, licence notice and product card. It then sets that column beside the
     * banner, under the inactivity page and inside a drawer that holds the admin menu. Last, it
     * applies stored settings and starts the startup tasks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // body and progress are inherited from LoadingActivity. They are assigned here, before
        // anything else in this screen uses them.
        body = ViewFactory.createVerticalLayout(this)
        body.setPadding(ViewFactory.dp(this, 18), ViewFactory.dp(this, 12), ViewFactory.dp(this, 18), ViewFactory.dp(this, 12))
        // Hidden until handleScanState produces a bitmap. adjustViewBounds makes the width follow
        // the image's aspect inside the fixed height set next.
        logo = ImageView(this).apply { visibility = View.GONE; adjustViewBounds = true }
        body.addView(logo, LinearLayout.LayoutParams(WRAP_CONTENT, ViewFactory.dp(this, 64)))
        companyName = ViewFactory.createTextView(this, "Lector de precios", 26f, true)
        body.addView(companyName)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progress.isIndeterminate = true
        progress.visibility = View.GONE
        body.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, ViewFactory.dp(this, 4)))
        // A hardware scanner types into this field and ends with Enter; the soft keyboard only
        // shows through the manual entry button.
        code = ViewFactory.createEditText(this, "Escanea o escribe el código")
        code.imeOptions = EditorInfo.IME_ACTION_SEARCH
        code.showSoftInputOnFocus = false
        // Handles Enter from the hardware scanner or keyboard, passing the field along with the
        // activity.
        code.setOnEditorActionListener(MainEditorActionListener(this, code))
        body.addView(code)
        val buttons = LinearLayout(this)
        // Each pair is a label and a MainActivityAction number. Only the price button (15) passes
        // false as createButton's third argument.
        listOf("Teclado" to 13, "Cámara" to 14, "Consultar precio" to 15, "Administrar" to 0).forEach { (text, id) ->
            val button = ViewFactory.createButton(this, text, id != 15) {}
            button.setOnClickListener(ModeClickListener(MainActivityAction(this, id), 0))
            buttons.addView(button, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        body.addView(buttons)
        status = ViewFactory.createTextView(this, "Cargando configuración\u2026", 18f, true)
        body.addView(status)
        paymentNotice = ViewFactory.createTextViewDefaultSize(this, "Sin licencia vigente · toca aquí para actualizar el pago")
        // In Kotlin this ARGB literal is a Long, so it is converted to Int for setTextColor.
        paymentNotice.setTextColor(0xFFB00020.toInt())
        paymentNotice.visibility = View.GONE
        // Tapping the notice runs action 4. The notice shows only while the licence is inactive.
        paymentNotice.setOnClickListener(ModeClickListener(MainActivityAction(this, 4), 0))
        body.addView(paymentNotice)

        productName = ViewFactory.createTextView(this, "", 28f, true)
        productPrice = ViewFactory.createTextView(this, "", 48f, true)
        productUnit = ViewFactory.createTextViewDefaultSize(this, "", 18f)
        photo = ImageView(this)
        photoPlaceholder = ViewFactory.createTextViewDefaultSize(this, "Sin foto", 20f)
        photoPlaceholder.gravity = Gravity.CENTER
        val photoFrame = FrameLayout(this)
        photoFrame.addView(photo, MATCH_PARENT, MATCH_PARENT)
        photoFrame.addView(photoPlaceholder, MATCH_PARENT, MATCH_PARENT)
        screen = ViewFactory.createCard(this)
        // The product card stays hidden until a lookup finds a product, and it is hidden again on
        // not-found or error.
        screen.visibility = View.GONE
        arrayOf(productName, productPrice, productUnit).forEach(screen::addView)
        // Zero height with weight 1 makes the photo frame take whatever height the three text
        // lines leave in the card.
        screen.addView(photoFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The card takes the body's remaining height below the status and notice lines.
        body.addView(screen, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        banner = MediaView(this)
        val row = LinearLayout(this)
        row.setBackgroundColor(-919565)
        // With weights 2 and 1, the scanner column gets two thirds of the width and the banner one
        // third.
        row.addView(body, LinearLayout.LayoutParams(0, MATCH_PARENT, 2f))
        row.addView(banner, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        // The inactivity page covers the whole screen above the scanner.
        protector = MediaView(this)
        // When the inactivity page fails to show its media, action 16 runs. This is the same
        // action a touch uses to dismiss the page.
        protector.alError = { MainActivityAction(this, 16)() }
        val content = FrameLayout(this)
        content.addView(row, MATCH_PARENT, MATCH_PARENT)
        // Added after the row, so the inactivity page draws on top of the scanner and the banner.
        content.addView(protector, MATCH_PARENT, MATCH_PARENT)

        licenseText = ViewFactory.createTextViewDefaultSize(this, "Licencia: \u2026")
        actualizacionText = ViewFactory.createTextViewDefaultSize(this, "Buscando actualizaciones\u2026")
        val menu = ViewFactory.createVerticalLayout(this)
        menu.setPadding(ViewFactory.dp(this, 18), ViewFactory.dp(this, 12), ViewFactory.dp(this, 18), ViewFactory.dp(this, 12))
        menu.addView(ViewFactory.createTextView(this, "Menú", 22f, true))
        menu.addView(licenseText)
        menu.addView(actualizacionText)
        // Menu entries map to actions 5 to 11. Each button is built with the action as its click
        // handler.
        listOf(
            "Imagen del producto" to 5, "Pantalla de la tableta" to 6, "Configuración" to 7, "Actualizar pago" to 8,
            "Licencia" to 9, "Buscar actualización" to 10, "Cerrar menú" to 11,
        ).forEach { (text, id) -> menu.addView(ViewFactory.createButton(this, text, true, MainActivityAction(this, id))) }
        val panel = ScrollView(this)
        panel.setBackgroundColor(Color.WHITE)
        panel.addView(menu)

        drawer = DrawerLayout(this)
        drawer.addView(content, DrawerLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The START gravity makes DrawerLayout treat this 320 dp panel as the sliding drawer, not
        // as content.
        drawer.addView(panel, DrawerLayout.LayoutParams(ViewFactory.dp(this, 320), MATCH_PARENT, Gravity.START))
        // The menu opens only through the admin key (MainActivityAction 2) and locks again once closed.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) = drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        })
        setContentView(drawer)
        // MainActivityListener receives window insets. requestApplyInsets asks for a first
        // dispatch, so the listener runs even if no inset change follows.
        ViewCompat.setOnApplyWindowInsetsListener(drawer, MainActivityListener(this))
        ViewCompat.requestApplyInsets(drawer)

        // Stored photo scaling and licence state are applied before any data loads, so the first
        // frame already reflects them.
        updatePhotoScale()
        updatePaymentNotice()
        // Both coroutines run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch(block = StartupLoadLambda(this))
        lifecycleScope.launch(block = LifecycleCollectLambda(this))
        // The startup update check runs with manual left false.
        checkForUpdate()
    }

    // Back from the settings (or any other screen): reload the configuration once startup is done.
    override fun onRestart() {
        super.onRestart()
        // autoRefresh stays false until the startup load ends, so returning during startup does
        // not start a second load beside it.
        if (autoRefresh) lifecycleScope.launch { MainActivityLoadTask(this@MainActivity)() }
    }

    // A touch hides the inactivity page (action 16) or, otherwise, starts the idle time again.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only a first finger down counts; moves, lifts and other events pass through untouched.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (protectorShown) {
                MainActivityAction(this, 16)()
                // Returning true keeps the down event that hides the page from reaching any view
                // beneath it.
                return true
            }
            // Outside the inactivity page, each touch down restarts the idle time.
            restartRefresh()
        }
        return super.dispatchTouchEvent(event)
    }

    /** Queues a scanned or typed code; ChannelReceiveLambda hands each one to searchProduct. */
    fun submitCode(value: String) {
        // The field is cleared first so the next scan starts empty, even before this code has been
        // looked up.
        code.text.clear()
        // A new code also hides the inactivity page.
        hideProtector()
        channel.trySend(value)
    }

    suspend fun searchProduct(value: String) {
        // The licence state is read fresh on every search, so a payment confirmed meanwhile takes
        // effect at the next code.
        val license = solralorApp.apiClient
        // Lookups stand behind the licence: without one, the payment dialog shows instead.
        if (!license.isActive()) {
            // At most one payment dialog exists at a time. A code scanned while it is open only
            // returns, with no lookup.
            if (paymentDialog == null) {
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Pago pendiente")
                    .setMessage("ID: ${license.deviceId}\n${license.getStatusText()}\n\nActiva este ID para consultar precios.")
                    .setPositiveButton("Ya pagué · Actualizar pago", MainClickListener(this, 0))
                    .setNegativeButton("Cerrar", null)
                if (license.getPaymentLink().startsWith("https://")) {
                    dialog.setNeutralButton("Abrir pago", MainClickListener(this, 1))
                }
                // The dismiss listener is attached before show, so every way of closing the dialog
                // reaches it.
                paymentDialog = dialog.create().apply { setOnDismissListener(MainDismissListener(this@MainActivity, 1)) }
                paymentDialog?.show()
            }
            return
        }
        lookupProduct(value)
    }

    /** The lookup part of searchProduct, run once the licence check has passed. */
    suspend fun lookupProduct(value: String) {
        // The request number is taken before any suspension. PhotoDisplayTask gets it together
        // with the product it belongs to.
        val request = ++searchCounter
        status.text = "Consultando\u2026"
        try {
            // The database lookup runs on the IO dispatcher. withContext returns to the caller's
            // dispatcher, where the views are updated.
            val product = withContext(Dispatchers.IO) { ProductLookup(this@MainActivity, value).lookup() }
            // null means no matching product. That is shown as a message, not as an error.
            if (product == null) {
                screen.visibility = View.GONE
                status.text = "Producto no encontrado: ${value.trim()}"
            } else {
                productName.text = product.name
                // The price is rounded half up to two decimals: 12.345 gives "$12.35" and 7 gives
                // "$7.00". toPlainString keeps large or small values out of exponent notation.
                productPrice.text = "$" + product.price.setScale(2, RoundingMode.HALF_UP).toPlainString()
                productUnit.text = product.unit
                // The previous product's photo is cleared before the new card shows, so it never
                // appears under the new name.
                photo.setImageBitmap(null)
                screen.visibility = View.VISIBLE
                status.text = "● Lector listo"
                lifecycleScope.launch { PhotoDisplayTask(this@MainActivity, request, product)() }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            screen.visibility = View.GONE
            // An exception without a message falls back to a generic text.
            status.text = error.message ?: "No se pudo consultar el precio."
        }
        // Runs after a found product, a product not found and an error alike, so each lookup
        // starts a fresh idle time.
        restartRefresh()
    }

    /** Applies a loaded ConnectionState: company name and logo, banner, licence notice, status. */
    suspend fun handleScanState(state: Any) {
        // Any argument that is not a ConnectionState throws ClassCastException here.
        val source = state as ConnectionState
        // CompanyLoadCoroutine puts a CompanyInfo second in both of its branches, so the cast on
        // the next line holds. The first value is a banner URL or null.
        val (bannerUrl, info) = withContext(Dispatchers.IO, CompanyLoadCoroutine(source, this))
        val company = info as CompanyInfo
        companyName.text = company.name
        val logoBytes = company.logo
        // BytesCoroutine decodes the logo on the IO dispatcher only when logo bytes exist. Without
        // bytes the bitmap stays null.
        val bitmap = if (logoBytes == null) null else withContext(Dispatchers.IO, BytesCoroutine(this, logoBytes))
        logo.setImageBitmap(bitmap)
        // A null bitmap hides the logo row entirely instead of leaving an empty 64 dp gap.
        logo.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        // Set before restartRefresh below, which needs the website to arm the inactivity page.
        website = company.website
        banner.load(bannerUrl as String?)
        updatePaymentNotice()
        updatePhotoScale()
        val current = source.findCurrent()
        // The status reads ready only when the saved current server is the one the app is
        // connected to. Otherwise it points to the menu.
        status.text = if (current != null && current.id == solralorApp.activeServerId) "● Lector listo"
            else "Configura el servidor desde el menú"
        restartRefresh()
    }

    fun focusCodeInput() {
        code.requestFocus()
    }

    /** Replaces the pending inactivity checks with new ones, each after the idle seconds, when the page is enabled and known. */
    fun restartRefresh() {
        // The previous check is always cancelled first, so at most one inactivity loop runs, even
        // when none is armed again below.
        inactivityCheck?.cancel()
        inactivityCheck = null
        // The counter advances even when the method returns early below.
        val seen = ++refreshCounter
        val options = settingsStore.loadSettings()
        val url = website
        // No check is armed when the page is turned off in the settings, no website is known, or
        // the page is already showing.
        if (!options.protector || url == null || protectorShown) return
        // Nothing inside the loop ends it. It stops when inactivityCheck is cancelled, when
        // lifecycleScope ends, or when run throws.
        inactivityCheck = lifecycleScope.launch { while (true) PeriodicCheck(options, seen, this@MainActivity, url).run() }
    }

    fun hideProtector() {
        // Returns early when the page is not showing, so submitCode can call this on every code
        // without extra work.
        if (!protectorShown) return
        protectorShown = false
        // Loading null empties the page's media.
        protector.load(null)
        // Shows the status and navigation bars again.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /** True while the scanner screen stands idle in front: nothing open, paused or loading. */
    fun isReadyForScan(): Boolean =
        startupDone.isCompleted && !scanPaused && !busy && !protectorShown && paymentDialog == null &&
            !drawer.isDrawerOpen(Gravity.START) && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun checkPayment() {
        // Repeated taps during a payment check return here, so only one refresh coroutine runs at
        // a time.
        if (paymentChecking) return
        paymentChecking = true
        // The progress bar shows before the coroutine starts, so the wait is visible at once.
        progress.visibility = View.VISIBLE
        lifecycleScope.launch(block = PaymentRefreshCoroutine(this))
    }

    fun checkForUpdate(manual: Boolean = false) {
        if (checkingUpdate) return
        checkingUpdate = true
        // The launched coroutine's own scope is handed to notifyUpdate.
        lifecycleScope.launch { UpdateNotifier(this@MainActivity, manual).notifyUpdate(this) }
    }

    fun updatePaymentNotice() {
        val license = solralorApp.apiClient
        licenseText.text = "Licencia: ${license.getStatusText()}"
        // The notice is visible exactly when the licence is not active.
        paymentNotice.visibility = if (license.isActive()) View.GONE else View.VISIBLE
    }

    fun updatePhotoScale() {
        // valueOf looks the mode up by name, so each photoMode name must match an
        // ImageView.ScaleType constant such as FIT_CENTER. Any other name throws
        // IllegalArgumentException.
        photo.scaleType = ImageView.ScaleType.valueOf(settingsStore.loadSettings().photoMode.name)
    }

    /** Decodes a photo or logo scaled down by powers of two to at most 1024 px a side; null if unreadable. */
    fun decodeScaledBitmap(bytes: ByteArray): Bitmap? {
        // The first pass reads only the image size, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Returns null when the bytes yield no size.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // For a 3000 x 2000 image, sample goes 1, then 2 (1500 is still above 1024), then 4 (750 x
        // 500), where it stops. Powers of two match what the decoder uses for inSampleSize.
        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        // The second pass decodes the pixels at that reduced size.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
