/*
 * Robolectric tests for the scanner screen. Each test calls start(), which saves a server with a
 * terminal through TestSupport, builds MainActivity and polls the paused main looper until startup
 * and the first update check are done. The tests then press drawer buttons found by their text,
 * answer dialogs through Robolectric shadows, and poll the activity's public state with
 * TestSupport.idleUntil, since lookups, payment checks and image loads finish on later looper
 * turns. The @Before step resets AdminAuthDialog before every test, so no test inherits another's
 * admin state.
 */
package mx.com.nornelia.solralor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.solralor.ui.AdminAuthDialog
import app.solralor.ui.BarcodeDialog
import app.solralor.ui.ImageFit
import app.solralor.ui.TabletOptions
import app.solralor.ui.Terminal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// The scanner screen's jobs, driven through MainActivity against the stand-ins in stubs/.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The payment page address; the neutral button of both the payment dialog and the licence
     * dialog should start an activity with exactly this data string.
     */
    private val pago = "https://checkin.example/pago.html"

    /**
     * Puts the dialog flag back to closed and the authorization time back to 0L before each test,
     * so every test starts from the same admin state.
     */
    @Before
    fun freshAdminDialog() {
        // AdminAuthDialog is an object: its open flag and cached key outlive one test's activity.
        AdminAuthDialog.dialogShowing = false
        AdminAuthDialog.authorizedUntil = 0L
    }

    /** Saves the local server with the terminal (none: no server), builds the screen and waits out the startup load. */
    private fun start(terminal: Terminal? = Terminal(1, 1, -1, 1)): ActivityController<MainActivity> {
        // With terminal = null nothing is saved, so the activity starts with no server configured.
        terminal?.let { TestSupport.saveServer(terminal = it) }
        // The shown window gets focus, as the system gives it (the update dialogs need it).
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val activity = controller.get()
        // Waiting on checkingUpdate as well as startupDone means the startup update check has
        // already set actualizacionText when a test begins.
        TestSupport.idleUntil { activity.startupDone.isCompleted && !activity.checkingUpdate }
        return controller
    }

    /**
     * Depth-first, pre-order list of the view and all its descendants; a view that is not a
     * ViewGroup yields a list with only itself.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Needs an exact text match; first throws NoSuchElementException when no Button matches, so a
     * relabelled button fails the test at this call.
     */
    private fun View.button(text: String) = all().filterIsInstance<Button>().first { it.text.toString() == text }
    /**
     * Advances the paused looper's clock by the given seconds; with the default 0 it runs only the
     * tasks that are already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Returns name, price and unit in that order, so a lookup can be compared with one three-item
     * list.
     */
    private fun MainActivity.shown() = listOf(productName, productPrice, productUnit).map { it.text.toString() }
    /**
     * Unlocks the drawer first, as an admin login does, then opens it without animation.
     */
    private fun MainActivity.openMenu() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        drawer.openDrawer(Gravity.START, false)
    }
    // Robolectric draws no frames: run the drawer's settling (its computeScroll) as the clock advances.
    private fun MainActivity.settleDrawer(open: Boolean) =
        TestSupport.idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) == open }
    /**
     * A single ACTION_DOWN at (5, 5) sent through the activity, not to one view, which is enough
     * to hide the inactivity page.
     */
    private fun MainActivity.touch() =
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

    @Test
    fun startAsksForServerThenComingBackShowsReadyCompany() {
        // No server was saved, so the screen shows the default name and asks for setup, and the
        // logo and progress stay hidden.
        val controller = start(terminal = null)
        val activity = controller.get()
        assertEquals("Configura el servidor desde el menú", activity.status.text.toString())
        assertEquals("Empresa Demo", activity.companyName.text.toString())
        assertEquals(View.GONE, activity.logo.visibility)
        assertEquals(View.GONE, activity.progress.visibility)
        // The server saved in the settings screen is connected when the scanner comes back.
        TestSupport.saveServer()
        // The pause, stop, restart and resume sequence is the lifecycle of coming back from the
        // settings screen, which is when the newly saved server is read.
        controller.pause().stop().restart().resume()
        // The connection completes on later looper turns, so the test polls for the ready status.
        TestSupport.idleUntil { activity.status.text.toString() == "● Lector listo" }
        assertEquals("Abarrotes La Esperanza", activity.companyName.text.toString())
        assertEquals(View.VISIBLE, activity.logo.visibility)
    }

    @Test
    fun typedCodeMeetsThePaymentDialogAndTheLookupShowsPrices() {
        val activity = start().get()
        // Licence refused: Enter on a typed code shows the payment dialog instead of a price.
        activity.code.setText("42")
        // A single Enter key-down is enough to submit; the field is cleared even though the
        // licence refuses the price.
        activity.code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        TestSupport.idleUntil { activity.paymentDialog != null }
        assertEquals("", activity.code.text.toString())
        assertTrue(shadowOf(activity.paymentDialog).message.contains("Sin licencia vigente"))
        // idle() lets the click's posted work run before the started activity is read.
        activity.paymentDialog!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(pago, shadowOf(activity).nextStartedActivity.dataString)
        TestSupport.idleUntil { activity.paymentDialog == null }
        activity.code.setText("REF-ACEITE")
        // The search IME action submits the code the same way Enter does.
        activity.code.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.idleUntil { activity.paymentDialog != null }
        // The positive button runs a payment check; because the licence is still unconfirmed, it
        // ends with the "not yet confirmed" status.
        activity.paymentDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { activity.status.text.toString() == "Pago aún no confirmado" }

        // The lookup part, with the licence check behind it.
        fun look(code: String): List<String> = runBlocking { activity.lookupProduct(code) }.let { activity.shown() }
        // Three forms of code (plain, REF- and PROV- prefixed) each resolve to a product, with the
        // price shown as $ and two decimals.
        assertEquals(listOf("Aceite vegetal botella de 1 litro", "$99.00", "Pza"), look("42"))
        assertEquals(listOf("Arroz blanco 1 kg", "$32.50", "Kg"), look("REF-ARROZ"))
        assertEquals(listOf("Jabón de tocador", "$20.79", "Pza"), look("PROV-3003"))
        assertEquals("● Lector listo", activity.status.text.toString())
        // Unknown, blank and invalid-price codes each set their own status message and hide the
        // product panel.
        for ((code, message) in listOf(
            "nada" to "Producto no encontrado: nada",
            "   " to "Captura un código válido.",
            "99999" to "El producto no tiene un precio válido en la base de datos.",
        )) {
            runBlocking { activity.lookupProduct(code) }
            assertEquals(message, activity.status.text.toString())
            assertEquals(View.GONE, activity.screen.visibility)
        }
    }

    @Test
    fun photoOrPlaceholderAndThePhotoFitSetting() {
        val activity = start().get()
        // Returns the bitmap only when the drawable is a BitmapDrawable, and null for a
        // placeholder or an empty view.
        fun photo() = (activity.photo.drawable as? BitmapDrawable)?.bitmap
        runBlocking { activity.lookupProduct("42") }
        // The photo loads asynchronously, so the test polls for the bitmap instead of asserting
        // right after the lookup.
        TestSupport.idleUntil { photo() != null }
        assertEquals(View.GONE, activity.photoPlaceholder.visibility)
        runBlocking { activity.lookupProduct("REF-ARROZ") }
        // A product with no photo shows the placeholder and clears the image.
        TestSupport.idleUntil { activity.photoPlaceholder.visibility == View.VISIBLE }
        assertNull(photo())

        assertEquals(ImageView.ScaleType.FIT_CENTER, activity.photo.scaleType)
        activity.drawer.button("Imagen del producto").performClick()
        val dialog = latestAlert()
        // The list index is the enum ordinal, so the dialog must list the fit options in ImageFit
        // order.
        shadowOf(dialog).clickOnItem(ImageFit.FIT_XY.ordinal)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(ImageView.ScaleType.FIT_XY, activity.photo.scaleType)
        // The choice both changes the ImageView right away and is saved in the stored settings.
        assertEquals(ImageFit.FIT_XY, activity.settingsStore.loadSettings().photoMode)
    }

    @Test
    fun ownKeypadSubmitsDigitsAndTheSystemKeyboardUnpausesOnceHidden() {
        val activity = start().get()
        activity.drawer.button("Teclado").performClick()
        // Opening the keypad pauses scanning until the keypad closes.
        val keypad = ShadowDialog.getLatestDialog() as BarcodeDialog
        assertTrue(activity.scanPaused)
        val keys = keypad.window!!.decorView
        // After 7 and Limpiar the code is blank, so submitting leaves the keypad open.
        listOf("7", "Limpiar", "Consultar precio").forEach { keys.button(it).performClick() }
        assertTrue("a blank code keeps the keypad open", keypad.isShowing)
        // 4, 2, 9 and ⌫ leave "42"; submitting closes the keypad, ends the pause and sends the
        // code into the licence-refused path.
        listOf("4", "2", "9", "⌫", "Consultar precio").forEach { keys.button(it).performClick() }
        TestSupport.idleUntil { activity.paymentDialog != null }
        assertFalse(keypad.isShowing)
        assertFalse(activity.scanPaused)

        // With ownKeyboard = false, the same drawer button focuses the code field with the system
        // keyboard allowed.
        activity.settingsStore.saveSettings(activity.settingsStore.loadSettings().copy(ownKeyboard = false))
        activity.drawer.button("Teclado").performClick()
        assertTrue(activity.scanPaused && activity.code.showSoftInputOnFocus)
        // Builds insets with an IME bottom inset of the given pixels, marked visible only when it
        // is greater than 0.
        fun insets(ime: Int) = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .setVisible(WindowInsetsCompat.Type.ime(), ime > 0).build()
        // The pause ends only when the keyboard goes from shown to hidden, so a hidden inset with
        // no shown one before it changes nothing.
        ViewCompat.dispatchApplyWindowInsets(activity.drawer, insets(0))
        assertTrue("hidden before shown keeps the pause", activity.scanPaused)
        ViewCompat.dispatchApplyWindowInsets(activity.drawer, insets(300))
        // The drawer's first child takes the keyboard height, 300, as its bottom margin, so the
        // content stays above the keyboard.
        assertEquals(300, (activity.drawer.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertTrue(activity.scanPaused)
        ViewCompat.dispatchApplyWindowInsets(activity.drawer, insets(0))
        assertFalse(activity.scanPaused || activity.code.showSoftInputOnFocus)
        // A scanner typing afterwards keeps the letters of its code.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("BAR-A-002".toCharArray())
            .forEach { activity.code.dispatchKeyEvent(it) }
        assertEquals("BAR-A-002", activity.code.text.toString())
    }

    @Test
    fun cameraScanResultIsSubmittedAndACancelledOneIsNot() {
        val activity = start().get()
        // Presses Cámara, takes the intent started for a result, feeds back the given result code
        // and data, and runs the looper.
        fun scan(code: Int, result: Intent) {
            activity.drawer.button("Cámara").performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("com.google.zxing.client.android.SCAN", request.action)
            shadowOf(activity).receiveResult(request, code, result)
            idle()
        }
        // A cancelled scan submits nothing, so no payment dialog appears.
        scan(Activity.RESULT_CANCELED, Intent())
        assertNull(activity.paymentDialog)
        // An OK result carrying SCAN_RESULT is submitted like a typed code and reaches the
        // licence-refused payment dialog.
        scan(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "7501000000017"))
        TestSupport.idleUntil { activity.paymentDialog != null }
    }

    @Test
    fun adminKeyOpensTheDrawerWrongKeyIsRefusedCancelRefocuses() {
        val activity = start().get()
        fun keyDialog(): Pair<AlertDialog, EditText> {
            activity.drawer.button("Administrar").performClick()
            idle()
            val dialog = latestAlert()
            // single() fails unless the admin dialog holds exactly one EditText.
            return dialog to dialog.window!!.decorView.all().filterIsInstance<EditText>().single()
        }
        val (cancelled, _) = keyDialog()
        // Moves focus away from the code field first, so the check that the code field is focused
        // after cancelling means something.
        activity.drawer.button("Administrar").requestFocus()
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.code.isFocused)
        assertFalse(AdminAuthDialog.dialogShowing)

        val (dialog, input) = keyDialog()
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // A non-numeric key is rejected at once, before any looper run.
        input.setText("12a")
        ok.performClick()
        assertEquals("Ingresa una clave numérica válida.", input.error.toString())
        input.setText("5555")
        ok.performClick()
        // A numeric but unknown key is rejected only after an asynchronous check; the dialog stays
        // open, OK is enabled again and the drawer stays locked closed.
        TestSupport.idleUntil { input.error?.startsWith("Clave no autorizada") == true }
        assertTrue(dialog.isShowing && ok.isEnabled)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawer.getDrawerLockMode(Gravity.START))
        // An accepted key closes the dialog, unlocks the drawer and opens it.
        input.setText("4321")
        ok.performClick()
        TestSupport.idleUntil { !dialog.isShowing }
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawer.getDrawerLockMode(Gravity.START))
        activity.settleDrawer(open = true)
    }

    @Test
    fun drawerActionsOpenSettingsLicenceAndClose() {
        val activity = start().get()
        val shadow = shadowOf(activity)
        // The tablet-screen button and Configuración both open ConfigActivity; only the
        // tablet-screen button sets abrir_presentacion.
        activity.drawer.button("Pantalla de la tableta").performClick()
        shadow.nextStartedActivity.let {
            assertEquals(ConfigActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("abrir_presentacion", false))
        }
        activity.drawer.button("Configuración").performClick()
        shadow.nextStartedActivity.let {
            assertEquals(ConfigActivity::class.java.name, it.component!!.className)
            assertFalse(it.hasExtra("abrir_presentacion"))
        }
        activity.drawer.button("Licencia").performClick()
        val licence = latestAlert()
        // The licence message puts the device id on one line and the licence state on the next.
        assertTrue(shadowOf(licence).message.contains("ID: ${activity.solralorApp.apiClient.deviceId}\nSin licencia vigente"))
        licence.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(pago, shadow.nextStartedActivity.dataString)
        // A second press while a payment check runs starts no other.
        val shownBefore = ShadowDialog.getShownDialogs().size
        repeat(2) { activity.drawer.button("Actualizar pago").performClick() }
        TestSupport.idleUntil { !activity.paymentChecking }
        assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size)

        // Cerrar menú both closes the drawer and locks it closed again.
        activity.openMenu()
        activity.drawer.button("Cerrar menú").performClick()
        activity.settleDrawer(open = false)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawer.getDrawerLockMode(Gravity.START))
    }

    @Test
    fun inactivityPageShowsAfterTheIdleSecondsAndATouchOrCodeHidesIt() {
        // Saved before start() so the activity reads it on creation; 15 is the idle time in
        // seconds that the 16-second wait below goes past.
        TestSupport.app().settings.saveSettings(TabletOptions(true, 15, true, ImageFit.FIT_CENTER))
        val activity = start().get()
        idle(16)
        TestSupport.idleUntil { activity.protectorShown }
        assertEquals(View.VISIBLE, activity.protector.visibility)
        assertEquals("https://checkin.example/pagina.html", shadowOf(activity.protector.webView).lastLoadedUrl)
        // A touch hides the page synchronously, with no looper run.
        activity.touch()
        assertFalse(activity.protectorShown)
        assertEquals(View.GONE, activity.protector.visibility)
        // Hidden by hand: the checks every 15 s skip within the five minutes' back-off, then the page comes back untouched.
        idle(290)
        assertFalse(activity.protectorShown)
        idle(30)
        TestSupport.idleUntil { activity.protectorShown }
        // A page that fails to load (what MediaWebViewClient reports) is hidden as a touch hides it.
        activity.protector.notifyFinishedWithCallbacks()
        assertFalse(activity.protectorShown)
        // The failed-load hide starts the same back-off, so the test waits 320 s again.
        idle(320)
        TestSupport.idleUntil { activity.protectorShown }
        // Even an unknown code, submitted with Enter, hides the page at once.
        activity.code.setText("nada")
        activity.code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertFalse(activity.protectorShown)
        assertEquals(View.GONE, activity.protector.visibility)
    }

    @Test
    fun sideBannerOfTheBox() {
        val activity = start().get()
        assertEquals(View.VISIBLE, activity.banner.visibility)
        assertEquals("https://checkin.example/banner.html", shadowOf(activity.banner.webView).lastLoadedUrl)
        // Builds a second activity after saving a terminal whose last value is 2 instead of 1; it
        // still reaches ready, but with no banner.
        val noBanner = start(Terminal(1, 1, -1, 2)).get()
        assertEquals("● Lector listo", noBanner.status.text.toString())
        assertEquals(View.GONE, noBanner.banner.visibility)
    }

    @Test
    fun licenceTextAndThePaymentNoticeCheck() {
        val activity = start().get()
        assertEquals("Licencia: Sin licencia vigente", activity.licenseText.text.toString())
        assertEquals(View.VISIBLE, activity.paymentNotice.visibility)
        // The progress bar shows as soon as the notice is pressed and is hidden again when the
        // check ends.
        activity.paymentNotice.performClick()
        assertEquals(View.VISIBLE, activity.progress.visibility)
        TestSupport.idleUntil { !activity.paymentChecking }
        assertEquals("Pago aún no confirmado", activity.status.text.toString())
        assertTrue(shadowOf(latestAlert()).message.startsWith("El pago aún no aparece confirmado."))
        assertEquals(View.GONE, activity.progress.visibility)
    }

    @Test
    fun updateCheckOffersTheApkOrSaysUpToDate() {
        val activity = start().get()
        // The startup check, which start() waits out, has already found version 1.1.0.
        assertEquals("Nueva versión disponible: 1.1.0", activity.actualizacionText.text.toString())
        activity.openMenu()
        fun check() {
            activity.drawer.button("Buscar actualización").performClick()
            TestSupport.idleUntil { !activity.checkingUpdate }
        }
        check()
        val offer = latestAlert()
        assertEquals("Lector de Precios 1.1.0", shadowOf(offer).title.toString())
        // Accepting the offer opens the APK address with ACTION_VIEW.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://updates.example/descargas/solralor_precios-1.1.0.apk", it.dataString)
        }
        // Setting the installed versionName to the published version makes the next check report
        // that the app is up to date.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "1.1.0"
        check()
        assertEquals("La aplicación está actualizada", activity.actualizacionText.text.toString())
        assertEquals("Ya tienes la versión publicada del solralor.", shadowOf(latestAlert()).message.toString())
    }
}
