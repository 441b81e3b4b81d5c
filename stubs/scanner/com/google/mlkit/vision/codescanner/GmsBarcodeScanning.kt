/*
 * Device stand-in for the camera barcode scanner (it needs Google Play services and a camera, which
 * the Robolectric host lacks). Only the members the app calls. The code the "camera" sees is the
 * system property obtavio.scan; unset, the scan fails because there is no camera. Listeners run on
 * the main thread, after the caller has added them.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.os.Handler
import android.os.Looper

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): ScanTask {
        val task = ScanTask()
        val seen = System.getProperty("obtavio.scan")
        Handler(Looper.getMainLooper()).post {
            if (seen != null) task.success.forEach { it(Barcode(seen)) }
            else task.failure.forEach { it(IllegalStateException("No camera on this device (set obtavio.scan)")) }
        }
        return task
    }
}

class Barcode(val rawValue: String?)

class ScanTask internal constructor() {
    internal val success = mutableListOf<(Barcode) -> Unit>()
    internal val failure = mutableListOf<(Exception) -> Unit>()

    fun addOnSuccessListener(listener: (Barcode) -> Unit): ScanTask = apply { success += listener }

    fun addOnFailureListener(listener: (Exception) -> Unit): ScanTask = apply { failure += listener }
}
