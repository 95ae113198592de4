/*
 * Connects a Compose gamepad screen to a BleGamepadService that the activity owns for its whole
 * lifetime. onCreate builds the service and shows the service's device name through Compose state,
 * which a name callback keeps current. The screen's packets go to the service, and the screen
 * registers the function that applies the circle colours the service pushes. The service starts
 * only when all three Bluetooth permissions are held, either at launch or after the request dialog
 * grants every one. onResume refreshes connection detection, and onDestroy stops the service.
 */
package com.obrovik.stackrpad

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

/**
 * Joins the gamepad screen to the BLE service: the screen's packets go to the service, the
 * service's circle colours and device name come back to the screen.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"

        // The permissions that BleGamepadService checks before it starts and detects connections
        private val BLUETOOTH_PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
    }

    /**
     * Assigned first in onCreate. The permission callback and the later lifecycle methods all
     * assume it is already set.
     */
    private lateinit var bleService: BleGamepadService
    /**
     * Compose state, so a name written from the callback recomposes the screen that reads it as
     * its title.
     */
    private val screenTitle = mutableStateOf("Unknown")

    // Starts the service once every permission is granted; a refusal leaves it stopped.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) bleService.start()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bleService = BleGamepadService(this)
        screenTitle.value = bleService.getDeviceName()
        bleService.setDeviceNameCallback(object : BleGamepadService.DeviceNameCallback {
            override fun onDeviceNameChanged(deviceName: String) {
                screenTitle.value = deviceName
            }
        })

        setContent {
            GamepadScreen(
                onGamepadStateChanged = { buttons, joysticks -> bleService.updateGamepadData(buttons, joysticks) },
                onCircleColorChanged = { updateCircleColor ->
                    bleService.setCircleColorCallback(object : BleGamepadService.CircleColorCallback {
                        // The screen hands over updateCircleColor once. Every colour the service
                        // reports for a circle index is then passed straight to it.
                        override fun onCircleColorChanged(circleIndex: Int, colorHex: String) {
                            updateCircleColor(circleIndex, colorHex)
                        }
                    })
                },
                title = screenTitle.value
            )
        }

        if (BLUETOOTH_PERMISSIONS.all {
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            }) {
            bleService.start()
        } else {
            // The launcher was registered as a field before the activity started, so it can be
            // launched here. Its callback calls start only if every result is a grant.
            permissionLauncher.launch(BLUETOOTH_PERMISSIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Detection runs before the status update, so the update and the log below see any devices
        // found while the activity was away.
        bleService.forceConnectionDetection()
        bleService.updateConnectionStatus()
        if (bleService.isConnected()) {
            Log.d(TAG, "Connected to ${bleService.getConnectedDeviceInfo()}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bleService.stop()
    }
}
