/*
 * Drives the signed-in app through settings screens with Compose test actions and checks each
 * outcome outside the UI: in the test server's stored account, in the package manager, in app
 * files, in power settings or in the server's request lists. openSettings and openProfile navigate
 * from the settings tab as a user would. stored reads or writes the signed-in user's UserAccount
 * under the store's lock, so a test can set server state directly and later assert on what the app
 * saved. premium builds on stored and must run before a premium screen is opened. The streaming
 * test launches its own activity by intent and checks the cache and the logs that activity writes.
 */
package ru.selnenor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.api.DevicesApi
import ru.selnenor.data.api.FamilyApi
import ru.selnenor.data.api.GenerateCodeRequest
import ru.selnenor.data.api.SetUsernameRequest
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.debug.MediaStreamingTestActivity
import ru.selnenor.stub.backend.UserAccount
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.settings.shouldSuppressAutoDownloadForPower

/**
 * Profile, premium, appearance, device and family jobs from the start, each opened from the
 * settings tab as a user opens it, and the media streaming tester, the
 * activity Android starts by its intent. Premium is granted by the test, in the stand-in's state:
 * the billing stand-in answers unpaid.
 */
class SettingsJobsFromStartTest : AppFromStart() {
    /**
     * Both clicks take the last matching node, so a label shown more than once does not make a
     * single-node finder fail. The waitFor between them lets the hub render before its row is
     * looked up.
     */
    private fun openSettings(row: Int) {
        compose.onAllNodesWithText(text(Screen.Settings.titleRes)).onLast().performClick()
        waitFor(text(row))
        compose.onAllNodesWithText(text(row)).onLast().performScrollTo().performClick()
    }

    /**
     * Profile rows take two steps: the profile entry of the settings hub, then the row on that
     * screen. The row is scrolled into view first because it may sit below the visible part of the
     * list.
     */
    private fun openProfile(row: Int) {
        openSettings(R.string.settings_hub_profile_title)
        waitFor(text(row))
        compose.onNodeWithText(text(row)).performScrollTo().performClick()
    }

    /**
     * Holds the store's lock while read runs, so assertions and direct writes see the user's
     * account consistently. getValue throws when the signed-in user has no account, so signedIn
     * must come first.
     */
    private fun <T> stored(read: (UserAccount) -> T): T =
        synchronized(server.context.store.lock) { read(server.context.store.users.getValue(myUserId())) }

    /** The test grants premium in the stand-in, then the app refreshes it as its cold start does. */
    private fun premium() {
        // Sets the expiry 30 days ahead: 30 × 86 400 s = 2 592 000 s from now.
        stored { it.premiumUntil = Instant.now().plusSeconds(30L * 86_400) }
        // The refresh comes after the write so the app's premium state reflects the new expiry
        // before a premium screen opens.
        runBlocking {
            EntryPointAccessors.fromApplication(compose.activity, SelnenorApp.PremiumEntryPoint::class.java).premiumRepository().refresh()
        }
    }

    @Test
    fun profileEditIsSavedAndATakenUsernameIsRefused() {
        signedIn()
        // Another account claims this username first, so typing it later must hit the taken check.
        runBlocking { otherUser("vera@example.org").api(AuthApi::class.java).setUsername(SetUsernameRequest("vera_s")) }
        openSettings(R.string.settings_hub_profile_title)
        waitFor(text(R.string.profile_about))
        compose.onNodeWithText(text(R.string.profile_about)).performTextInput("Люблю походы")
        compose.onNodeWithText(text(R.string.action_save)).performScrollTo().performClick()
        // eventually polls until the saved text reaches the server's stored account.
        eventually { stored { it.about } == "Люблю походы" }

        // No save is pressed after the replacement, so the taken error must appear while the field
        // is edited.
        compose.onNodeWithText(text(R.string.profile_username_label)).performTextReplacement("vera_s")
        waitFor(text(R.string.profile_err_username_taken))
    }

    @Test
    fun emojiStatusIsSetForEightHoursAndRemoved() {
        signedIn()
        premium()
        openProfile(R.string.screen_emoji_status_title)
        waitFor(text(R.string.emoji_status_duration_eight_hours))
        compose.onNodeWithText(text(R.string.emoji_status_duration_eight_hours)).performClick()
        compose.onNodeWithText("🔥").performClick()
        eventually { stored { it.emojiStatus } == "🔥" }
        // Seconds left on the status are the expiry minus now. A status set a few seconds earlier
        // for eight hours leaves about 28 795 s, inside 25 200..28 800. The lower bound leaves
        // room for time spent polling.
        val left = stored { it.emojiStatusExpiresAt!!.epochSecond } - Instant.now().epochSecond
        assertTrue(left in 7 * 3600..8 * 3600)

        waitFor(text(R.string.remove))
        compose.onNodeWithText(text(R.string.remove)).performClick()
        // Remove must clear the status stored on the server.
        eventually { stored { it.emojiStatus }.isEmpty() }
    }

    @Test
    fun premiumShowsTheServersStatusAndOffersNoPurchaseWhileBillingIsUnpaid() {
        signedIn()
        // The expiry is written straight into the server's account with no app refresh, so the
        // premium screen must read the status from the server itself.
        stored { it.premiumUntil = Instant.parse("2031-05-04T00:00:00Z") }
        openProfile(R.string.screen_premium_title)
        waitFor(text(R.string.premium_hero_active_title))
        waitFor(compose.activity.getString(R.string.premium_hero_until, "2031-05-04"))
        // The substring match counts any node whose label contains the buy text, and none may be
        // shown.
        assertTrue(compose.onAllNodesWithText(text(R.string.premium_buy), substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aWallpaperPresetBecomesTheChatsWallpaper() {
        signedIn()
        openSettings(R.string.settings_hub_chats_title)
        waitFor(text(R.string.settings_chats_wallpaper_title))
        compose.onNodeWithText(text(R.string.settings_chats_wallpaper_title)).performScrollTo().performClick()
        val ocean = compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_wallpaper_preset_ocean)
        waitFor(ocean)
        compose.onNodeWithText(ocean).performScrollTo().performClick()
        // The chosen preset must be saved to the server under its key.
        eventually { stored { it.wallpaperPreset } == "solid_ocean" }
    }

    @Test
    fun thePremiumAppIconSwitchesTheLauncherAlias() {
        signedIn()
        premium()
        openProfile(R.string.settings_chats_appicon_title)
        waitFor(text(R.string.appicon_name_dark))
        compose.onNodeWithText(text(R.string.appicon_name_dark)).performClick()
        compose.onNodeWithText(text(R.string.action_apply)).performClick()
        val pm = compose.activity.packageManager
        // Reads the enabled state of a launcher alias, addressed by its class name inside the
        // package.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(compose.activity, "ru.selnenor.$alias"))
        eventually { state("LauncherDark") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        // Applying the dark icon must also disable the default alias, so the default entry is not
        // left beside the dark one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherDefault"))
    }

    @Test
    fun theLanguageSwitchesTheInterface() {
        signedIn()
        openSettings(R.string.settings_hub_language_title)
        waitFor(text(R.string.language_native_ru))
        // This copy of the configuration is built before the click. It resolves the title under a
        // fixed Russian locale, whatever the activity's resources hold at that moment.
        val russian = Configuration(compose.activity.resources.configuration).apply { setLocale(Locale("ru")) }
        compose.onNodeWithText(text(R.string.language_native_ru)).performClick()
        waitFor(compose.activity.createConfigurationContext(russian).getString(R.string.language_screen_title))
        compose.onNodeWithText(text(R.string.language_native_en)).performClick()
        // Switching back must show the title in the original language again.
        waitFor(text(R.string.language_screen_title))
    }

    @Test
    fun anotherDeviceIsSignedOut() {
        signedIn()
        val anna = otherUser("anna@example.org")
        // The announce request registers a second device for the account behind this token, under
        // its own device id header, so the devices screen lists it.
        val announce = """{"device_model":"Pixel Tablet","app_version":"1.2.0"}""".toRequestBody("application/json".toMediaType())
        // The response is closed at once because only the registration matters, not the body.
        OkHttpClient().newCall(
            Request.Builder().url(server.url("devices/announce")).post(announce)
                .header("Authorization", "Bearer ${anna.token}").header("X-Device-Id", "tablet-1").build(),
        ).execute().close()
        openSettings(R.string.settings_hub_devices_title)
        waitFor("Pixel Tablet")
        compose.onNodeWithText("Pixel Tablet").performClick()
        compose.onNodeWithText(text(R.string.settings_devices_revoke_confirm)).performClick()
        // Afterwards the revoked device must be missing from the list that account sees.
        eventually { runBlocking { anna.api(DevicesApi::class.java).listDevices().body()!!.devices.none { it.device_id == "tablet-1" } } }
    }

    @Test
    fun chatMediaIsClearedAndPowerSavingStopsAutoDownloadUnlessTurnedOff() {
        signedIn()
        // Creates a chat media file of 3 × 1024 × 1024 bytes, which the data screen should report
        // as 3.0 with its MB unit.
        val media = File(compose.activity.filesDir, "chat_media").apply { mkdirs() }.resolve("photo.jpg")
        media.writeBytes(ByteArray(3 * 1024 * 1024))
        openSettings(R.string.settings_hub_data_title)
        val size = "3.0 " + text(R.string.settings_data_size_mb)
        waitFor(size)
        compose.onNodeWithText(text(R.string.settings_data_storage_chat_media)).performClick()
        // The size label disappearing means the folder was cleared and the total was recomputed.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodesWithText(size).fetchSemanticsNodes().isEmpty() }
        assertFalse(media.exists())

        // The back dispatcher is called on the UI thread.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openSettings(R.string.settings_hub_power_title)
        waitFor(text(R.string.settings_power_disable_autodownload_title))
        // The power slider is set through its SetProgress action. The screen must then show the
        // active-now note, and suppression must report true.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        waitFor(text(R.string.settings_power_active_now))
        assertTrue(shouldSuppressAutoDownloadForPower(compose.activity))
        compose.onNodeWithText(text(R.string.settings_power_disable_autodownload_title)).performScrollTo().performClick()
        // Turning the option off makes suppression report false while power saving is still
        // active.
        assertFalse(shouldSuppressAutoDownloadForPower(compose.activity))
    }

    @Test
    fun aGuardianApprovesOneRequestOfAChildAndDeclinesAnother() {
        signedIn()
        val code = runBlocking {
            otherUser("anna@example.org").api(FamilyApi::class.java).generateLinkingCode(GenerateCodeRequest("")).body()!!.code
        }
        // linkChild returns the child's user id, which is the target of both contact requests.
        val child = linkChild(code, "Миша")
        runBlocking {
            otherUser("gleb@example.org").api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(child))
            otherUser("boris@example.org").api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(child))
        }
        // Sorting the child's request states keeps the checks independent of the store's map
        // order.
        fun states() = synchronized(server.context.store.lock) {
            server.context.store.contactRequests.values.filter { it.targetId == child }.map { it.state }.sorted()
        }
        openSettings(R.string.guardian_approvals_title)
        // Waits until both requests show an approve button before acting on the first.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodesWithText(text(R.string.chats_request_approve)).fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText(text(R.string.chats_request_approve))[0].performClick()
        // After approval, one request goes to pending and the other stays pending_guardian.
        // Declining that other one then gives declined and pending.
        eventually { states() == listOf("pending", "pending_guardian") }
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodesWithText(text(R.string.chats_request_decline)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text(R.string.chats_request_decline)).performClick()
        eventually { states() == listOf("declined", "pending") }
    }

    @Test
    fun theMediaStreamingTesterStreamsAMessagesMediaWithItsTokenIntoTheCache() {
        signedIn()
        val vera = otherUser("vera@example.org")
        // The raw tone file is uploaded as an attachment, and its byte count becomes the expected
        // cache total.
        val tone = compose.activity.resources.openRawResource(ru.selnenor.call.ui.R.raw.call_ringback).use { it.readBytes() }
        val message = runBlocking {
            val room = vera.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            val file = MultipartBody.Part.createFormData("file", "tone.wav", tone.toRequestBody("audio/wav".toMediaType()))
            vera.chat.sendAttachment(room.id, "".toRequestBody(), file = file).body()!!
        }
        val cache = File(compose.activity.cacheDir, "exo_video_cache")
        // The activity gets the message's media URL and the sender's token as intent extras.
        val intent = Intent(compose.activity, MediaStreamingTestActivity::class.java)
            .putExtra("url", server.url("chat/messages/${message.id}/media"))
            .putExtra("token", vera.token)
        ActivityScenario.launch<MediaStreamingTestActivity>(intent).use {
            // Sums only the .exo cache files. The total matches the upload size once the whole
            // file is cached.
            eventually { cache.walk().filter { it.isFile && it.extension == "exo" }.sumOf { it.length() } == tone.size.toLong() }
        }
        // Its transfer timings are what the tester is for.
        val timings = ShadowLog.getLogsForTag("MediaStreamTest").map { it.msg }
        // The logged messages are used as the failure message, so a failed check shows what was
        // logged.
        assertTrue(timings.toString(), timings.any { "FIRST BYTE" in it } && timings.any { "onTransferEnd network=true" in it })
    }
}
