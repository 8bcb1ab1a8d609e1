/*
 * Checks CallModule's reach beyond the call screen: listing and launching installed messaging
 * packages, bringing the app forward or sending it back, the clipboard, and the device and SIM
 * summary. Each assertion pairs the promise outcome with the activity the script saw started,
 * which shows the intent the module built.
 */
package com.privilio

import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 16 to 19: other apps, the app window, the clipboard, device and SIM info. */
class DeviceTest : PhoneCase() {
    @Test
    fun installedMessagingAppsAndOpeningThem() {
        run("install com.whatsapp", "install org.telegram.messenger", "install com.example.notes")
        val apps = run("CallModule.getInstalledMessagingApps")[0]
        // Only the two messaging packages are listed, each with a display name; the unrelated
        // notes package is left out.
        assertEquals(listOf("WhatsApp/com.whatsapp", "Telegram/org.telegram.messenger"),
            Regex("\"name\":\"([^\"]*)\",\"packageName\":\"([^\"]*)\"").findAll(apps).map { "${it.groupValues[1]}/${it.groupValues[2]}" }.toList())
        // Each entry also carries its icon as Base64 text.
        assertTrue(apps.contains("\"iconBase64\":\"iVBORw0KGgo"))
        assertEquals(listOf("resolve \"App launched\"", "activity started android.intent.action.MAIN android.intent.category.LAUNCHER com.whatsapp/.MainActivity"), run("CallModule.openAppPackage \"com.whatsapp\""))
        assertEquals(listOf("reject APP_NOT_FOUND Cannot launch app directly"), run("CallModule.openAppPackage \"com.viber.voip\""))
        assertEquals(listOf("resolve \"Opened successfully\"", "activity started android.intent.action.VIEW tg://resolve?domain=ann"),
            run("CallModule.openExternalApp \"tg://resolve?domain=ann\""))
        // The number goes into a send link that is aimed at the business package alone.
        assertEquals(listOf("resolve \"WA Business opened\"", "activity started android.intent.action.VIEW https://api.whatsapp.com/send?phone=+15550101 package com.whatsapp.w4b"),
            run("CallModule.openWhatsAppBusiness \"+15550101\""))
    }

    @Test
    fun bringToFrontAndMinimize() {
        assertEquals(listOf("resolve \"Opened\"", "activity started android.intent.action.MAIN android.intent.category.LAUNCHER com.privilio/.MainActivity"), run("CallModule.bringToFront"))
        // While the activity is alive, minimizing starts no activity.
        assertEquals(listOf("resolve \"Minimized\""), run("CallModule.minimizeApp"))
        phone.activity.pause().stop().destroy()
        // With no activity left, minimizing goes to the home screen.
        assertEquals(listOf("resolve \"Minimized\"", "activity started android.intent.action.MAIN android.intent.category.HOME"), run("CallModule.minimizeApp"))
    }

    @Test
    fun copyToClipboard() {
        assertEquals(listOf("resolve \"Copied\"", "clipboard +15550101"), run("CallModule.copyToClipboard \"+15550101\""))
        assertEquals("Distill Phone Number", app.getSystemService(ClipboardManager::class.java).primaryClip!!.description.label)
    }

    @Test
    fun deviceAndSimInfo() {
        // The device fields come from Robolectric's build values; only simCards differs between
        // the two reads below.
        val device = "resolve {\"manufacturer\":\"ROBOLECTRIC\",\"model\":\"robolectric\",\"brand\":\"Robolectric\",\"device\":\"robolectric\"," +
            "\"hardware\":\"robolectric\",\"osVersion\":\"Android 15\",\"apiLevel\":\"API 35\",\"simCards\":"
        run("sim 0 11 Acme +15550001", "sim 1 22 Beta \"\"")
        // Before READ_PHONE_STATE is granted the SIM list is empty, though the device fields are
        // filled.
        assertEquals(listOf("$device[]}"), run("CallModule.getDeviceAndSimInfo"))
        run("grant READ_PHONE_STATE")
        // With the permission both SIMs appear; the country reads N/A, and the empty SIM number
        // becomes Not Stored on SIM.
        assertEquals(listOf("$device[{\"carrierName\":\"Acme\",\"countryIso\":\"N\\/A\",\"slotIndex\":0,\"subscriptionId\":11,\"phoneNumber\":\"+15550001\"}," +
            "{\"carrierName\":\"Beta\",\"countryIso\":\"N\\/A\",\"slotIndex\":1,\"subscriptionId\":22,\"phoneNumber\":\"Not Stored on SIM\"}]}"),
            run("CallModule.getDeviceAndSimInfo"))
    }
}
