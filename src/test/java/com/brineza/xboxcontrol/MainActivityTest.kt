/*
 * Robolectric tests that drive MainActivity through its two buttons and its system-bar inset
 * handling, then check the text view, whether a USB permission broadcast was registered, and the
 * "USB" log. The shadow UsbManager returns null from openDevice, so a permitted target device ends
 * on the failed-open path. The field initializers build a fresh activity for each test.
 */
package com.brineza.xboxcontrol

import android.app.PendingIntent
import android.content.Intent
import android.hardware.input.InputManager
import android.hardware.usb.*
import android.view.View
import android.widget.*
import androidx.core.graphics.Insets
import androidx.core.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.NoOpenUsbManager::class])
class MainActivityTest {
    @Implements(UsbManager::class)
    class NoOpenUsbManager : ShadowUsbManager() {
        /**
         * Returns null for every device, which gives the test at 61 its logged open failure.
         */
        @Implementation
        override fun openDevice(device: UsbDevice?): UsbDeviceConnection? = null
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val usb = shadowOf(activity.usbManager)
    fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    fun text() = activity.findViewById<TextView>(R.id.text).text.toString()
    fun usbDevice(vid: Int, pid: Int) = UsbDevice.Builder("/dev/$vid", vid, pid, 0, 0, 0, null, null,
        "1", arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    /**
     * With FLAG_NO_CREATE this yields null unless a matching broadcast already exists, so it
     * reports whether the activity asked for permission without creating one itself.
     */
    fun asked() = PendingIntent.getBroadcast(activity, 0, Intent(activity.ACTION_USB_PERMISSION)
        .setPackage(activity.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) != null
    fun failedOpen() = ShadowLog.getLogsForTag("USB").any { it.msg == "连接失败" }

    @Test
    fun startPadsRootWithSystemBarInsets() {
        val main = activity.findViewById<View>(R.id.main)
        ViewCompat.dispatchApplyWindowInsets(main, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        // Insets.of takes left, top, right, bottom, so the padding must match in that order.
        assertEquals(listOf(1, 2, 3, 4), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }

    @Test
    fun usbListsDevicesAndAsksPermissionForTargetOnly() {
        // The false flag leaves permission ungranted; vid 1133 is listed but triggers no request,
        // unlike 13623 below.
        usb.addOrUpdateUsbDevice(usbDevice(1133, 4114), false)
        click(R.id.button)
        assertEquals("设备ID：/dev/1133 , 设备vid:1133 , 设备pid:4114\n", text())
        assertFalse(asked())
        usb.addOrUpdateUsbDevice(usbDevice(13623, 4114), false)
        click(R.id.button)
        assertTrue(text().contains("设备ID：/dev/13623 , 设备vid:13623 , 设备pid:4114\n"))
        assertTrue(asked())
        assertFalse(failedOpen())
    }

    @Test
    fun usbOpensTargetWithPermissionAndLogsFailedOpen() {
        // The true flag grants permission, so the activity tries to open the device, and the
        // shadow makes that fail.
        usb.addOrUpdateUsbDevice(usbDevice(13623, 4114), true)
        click(R.id.button)
        assertTrue(failedOpen())
    }

    @Test
    fun inputListsEachDevice() {
        for (id in 7..8) {
            val device = ShadowInputDevice.makeInputDeviceNamed("pad")
            // The listed ID comes from the device's mId, set here by reflection; id 7 gives vid 70
            // and pid 700.
            ReflectionHelpers.setField(device, "mId", id)
            shadowOf(device).run { setVendorId(id * 10); setProductId(id * 100) }
            shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(device)
        }
        click(R.id.button2)
        assertTrue(text().contains("设备ID：7 , 设备vid:70 , 设备pid:700\n设备ID：8 , 设备vid:80 , 设备pid:800\n"))
    }
}
