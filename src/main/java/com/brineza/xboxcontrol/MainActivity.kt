/*
 * Lists USB and input devices on screen and tries to open one USB device picked by the vid/pid
 * below. The first button walks UsbManager.deviceList and prints each device's name, vid and pid.
 * For each match it goes through requestPermission, then connectUsb if permission is already held.
 * The second button prints the id, vid and pid of every InputDevice. usbManager is set in
 * onCreate, so the USB methods rely on onCreate having run first.
 */
package com.brineza.xboxcontrol

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.widget.Button
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textview.MaterialTextView

class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate. Reading it before then throws an
     * UninitializedPropertyAccessException.
     */
    lateinit var usbManager: UsbManager

    // 目标设备的 vid/pid
    val vid = 13623
    val pid = 4114
    val ACTION_USB_PERMISSION = "com.example.usbcontrol.USB_PERMISSION"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system bar insets so content is not hidden under the bars
        // after enableEdgeToEdge. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        var textView = findViewById<MaterialTextView>(R.id.text)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        findViewById<Button>(R.id.button).setOnClickListener {
            textView.text="Wait"
            var sb=StringBuilder()
            val deviceList = usbManager.deviceList
            if (deviceList != null) {
                for (entry in deviceList.entries) {
                    val deviceName = entry.value.deviceName
                    val vendorId = entry.value.vendorId
                    val productId = entry.value.productId
                    Log.d("USB", "设备ID：${deviceName} , 设备vid:${vendorId} , 设备pid:${productId}")
                    sb.append("设备ID：${entry.value.deviceName} , 设备vid:${entry.value.vendorId} , 设备pid:${entry.value.productId}\n")
                    // Both ids must match. A device with vid 13623 but another pid is only listed.
                    // Each matching device triggers its own permission request during the loop.
                    if ((entry.value.productId == pid) && (entry.value.vendorId == vid)) {
                        requestPermission(entry.value)
                    }
                }
            }
            // With no USB devices attached, the text becomes empty.
            textView.text=sb.toString()
        }

        var btn2 = findViewById<Button>(R.id.button2)
        btn2.setOnClickListener {
            textView.text="Wait"
            val deviceIds = InputDevice.getDeviceIds()
            var sb=StringBuilder()
            deviceIds.forEach { deviceId ->
                val device = InputDevice.getDevice(deviceId)
                // getDevice returns null for an id that is no longer valid, and such ids are
                // skipped.
                device?.let {
                    val id = it.id
                    val vendorId = it.vendorId
                    val productId = it.productId
                    Log.e("USB", "设备ID：${id} , 设备vid:${vendorId} , 设备pid:${productId}")
                    sb.append("设备ID：${it.id} , 设备vid:${it.vendorId} , 设备pid:${it.productId}\n")
                }
            }
            textView.text=sb.toString()
        }
    }

    fun requestPermission(device: UsbDevice) {
        // FLAG_MUTABLE lets the system add the device and grant result as extras. setPackage
        // limits delivery to this app.
        val permissionIntent =
            PendingIntent.getBroadcast(
                this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE
            )
        if (usbManager.hasPermission(device)) {
            connectUsb(device)
        } else {
            // Shows the system dialog. The answer arrives later, as a broadcast with
            // ACTION_USB_PERMISSION.
            usbManager.requestPermission(device, permissionIntent)
        }
    }

    fun connectUsb(device: UsbDevice) {
        // openDevice returns null when the device cannot be opened. The connection is closed at
        // once, so this only checks that opening works.
        val connection: UsbDeviceConnection? = usbManager.openDevice(device)
        if (connection == null) {
            Log.e("USB", "连接失败")
            return
        }
        connection.close()
    }
}
