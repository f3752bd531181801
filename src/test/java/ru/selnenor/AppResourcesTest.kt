/*
 * Checks under Robolectric that the app's resources and manifest are what the app needs. One test
 * reads every resource id declared in three R classes by reflection, each in Russian and English
 * configuration contexts built by localized. The others resolve the splash theme's attributes and
 * ask the package manager for declared components. The tests share only the application context.
 */
package ru.selnenor

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest and resources: every id of the app's R classes resolves in Russian and English. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Copies the current configuration, so the returned context differs only in its locale.
     */
    private fun localized(tag: String): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale(tag)) })

    @Test
    fun everyStringAndPluralResolvesInRussianAndEnglish() {
        val rClasses = listOf(R::class.java, ru.selnenor.chat.ui.R::class.java, ru.selnenor.call.ui.R::class.java)
        val ru = localized("ru").resources
        val en = localized("en").resources
        for (r in rClasses) {
            for (type in r.declaredClasses) {
                for (field in type.fields) {
                    // Resource ids are static fields, so getInt(null) reads them without an
                    // instance.
                    val id = field.getInt(null)
                    when (type.simpleName) {
                        "string" -> {
                            // Each string must be non-empty in both locales.
                            assertTrue(field.name, ru.getString(id).isNotEmpty() && en.getString(id).isNotEmpty())
                        }
                        "plurals" -> assertTrue(field.name, ru.getQuantityString(id, 5, 5).contains("5") && en.getQuantityString(id, 1, 1).contains("1"))
                        else -> assertEquals(field.name, type.simpleName, ru.getResourceTypeName(id))
                    }
                }
            }
        }
        assertEquals("Отмена", ru.getString(R.string.cancel))
        assertEquals("Cancel", en.getString(R.string.cancel))
    }

    @Test
    fun splashThemeHandsOverToTheMainTheme() {
        val themed = ContextThemeWrapper(context, R.style.Theme_Selnenor_SplashScreen)
        val value = TypedValue()
        // With resolveRefs true, value.resourceId ends up holding the style the attribute points
        // to.
        assertTrue(themed.theme.resolveAttribute(androidx.core.splashscreen.R.attr.postSplashScreenTheme, value, true))
        assertEquals(R.style.Theme_Selnenor_Main, value.resourceId)
        assertTrue(themed.theme.resolveAttribute(androidx.core.splashscreen.R.attr.windowSplashScreenBackground, value, true))
        // The background resolves to a color, whose packed ARGB int is in value.data.
        assertEquals(context.getColor(R.color.splash_background), value.data)
    }

    @Test
    fun manifestDeclaresTheLauncherAliasesAndFileProvider() {
        val pm = context.packageManager
        // The combined flags let one call fill the activities, services and providers arrays.
        val info = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS)
        assertTrue(info.activities!!.any { it.name == "ru.selnenor.call.ui.IncomingCallActivity" })
        assertTrue(info.services!!.any { it.name == "ru.selnenor.push.core.websocket.WebSocketPushForegroundService" })
        assertTrue(info.providers!!.any { it.authority == "ru.selnenor.fileprovider" })
        // MATCH_DISABLED_COMPONENTS lets the lookup find the alias while it is disabled.
        assertFalse(pm.getActivityInfo(ComponentName(context, "ru.selnenor.LauncherDark"), PackageManager.MATCH_DISABLED_COMPONENTS).enabled)
        assertTrue(pm.getActivityInfo(ComponentName(context, "ru.selnenor.LauncherDefault"), 0).enabled)
    }
}
