/*
 * Robolectric tests that call CommonUtils helpers with fixed inputs. They cover version parsing
 * and comparison, web URL normalization, turning blobs or Base64 text into image bytes, and
 * trimming a permission request to what the running API level allows.
 */
package app.common

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import android.Manifest
import android.app.Activity
import android.os.Build
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// The rules that the update check, the company page and banner, the photos and the camera's permission
// request rest on.
@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @Test
    fun versionsParseTwoToFourPartsAndCompareByPart() {
        // Missing parts are padded with zeros up to four, so "1.2" becomes 1, 2, 0, 0.
        assertEquals(listOf(1, 2, 0, 0), CommonUtils.parseVersion("1.2"))
        // One part, five parts, or a part that is not a number all give null.
        assertNull(CommonUtils.parseVersion("7"))
        assertNull(CommonUtils.parseVersion("1.2.3.4.5"))
        assertNull(CommonUtils.parseVersion("1.2-beta"))
        // Parts compare as numbers: 10 beats 9 in the second part, so "1.10" is newer even though
        // it has fewer parts.
        assertEquals(1, CommonUtils.compareVersions("1.10", "1.9.9"))
        assertEquals(0, CommonUtils.compareVersions("1.1", "1.1.0.0"))
        assertEquals(-1, CommonUtils.compareVersions("1.0.0", "1.1.0"))
    }

    @Test
    fun pageUrlsGetHttpsAndOnlyWebSchemesWithoutUserInfoPass() {
        // Surrounding spaces are trimmed, and text without a scheme gets https.
        assertEquals("https://checkin.example/pagina.html", CommonUtils.normalizeHttpUrl(" checkin.example/pagina.html "))
        assertEquals("http://checkin.example/a%20b", CommonUtils.normalizeHttpUrl("http://checkin.example/a b".replace(" ", "%20")))
        // A non-web scheme, user info in the authority, or blank text is rejected with null.
        assertNull(CommonUtils.normalizeHttpUrl("ftp://checkin.example/x"))
        assertNull(CommonUtils.normalizeHttpUrl("https://user:pw@checkin.example/"))
        assertNull(CommonUtils.normalizeHttpUrl("   "))
    }

    @Test
    fun imageBytesComeFromBlobsOrBase64WithOrWithoutDataPrefix() {
        val png = byteArrayOf(-119, 80, 78, 71)
        // A non-empty blob comes back as it is; the Base64 text, with or without a data prefix,
        // must give the same bytes.
        assertArrayEquals(png, CommonUtils.toImageBytes(png))
        assertArrayEquals(png, CommonUtils.toImageBytes("iVBORw=="))
        assertArrayEquals(png, CommonUtils.toImageBytes("data:image/png;base64,iVBORw=="))
        // An empty blob, text that is not valid Base64, and a value that is neither bytes nor text
        // all give null.
        assertNull(CommonUtils.toImageBytes(ByteArray(0)))
        assertNull(CommonUtils.toImageBytes("a"))
        assertNull(CommonUtils.toImageBytes(42))
    }

    @Test
    fun notificationPermissionIsLeftOutOfTheRequestBelowApi33() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 32 and restored in finally, so later tests see the real value even
        // if the request throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            CommonUtils.requestPermissionsCompat(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), 7)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Only the camera is asked for, because the notification permission is dropped below API
        // 33.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
