/*
 * Handles the runtime permission flow: hasPermissions checks, requestPermissions asks, and an
 * activity forwards its onRequestPermissionsResult here with itself as receiver. Results are split
 * into granted and denied lists and reported through PermissionCallbacks. On a full grant,
 * annotated methods are called by reflection, so the code passed when asking must equal the one in
 * @AfterPermissionGranted.
 */
package com.evmevia.photolab.easypermissions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object EasyPermissions {

    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: List<String?>?)

        fun onPermissionsDenied(requestCode: Int, perms: List<String?>?)
    }

    /**
     * Returns true for an empty perms array, since all() holds on nothing.
     */
    fun hasPermissions(context: Context, vararg perms: String): Boolean {
        return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks for perms, first showing the rationale in a dialog when Android says it should be shown.
     */
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        // One permission wanting a rationale is enough to show the dialog for the whole set.
        // Cancel only dismisses it, so no request is sent and no result arrives.
        if (perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        ActivityCompat.requestPermissions(activity, perms, requestCode)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode)
        }
    }

    /**
     * Reports the result to each receiver that is a PermissionCallbacks. When all were granted,
     * also calls the receivers' methods annotated @AfterPermissionGranted(requestCode).
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, vararg receivers: Any) {
        // Pairs each permission with the result at the same index; grantResults shorter than
        // permissions makes this loop throw.
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i])
            } else {
                denied.add(permissions[i])
            }
        }

        for (receiver in receivers) {
            if (receiver is PermissionCallbacks) {
                // Both callbacks can fire for one result. For example, three asked and two granted
                // gives onPermissionsGranted with two names, then onPermissionsDenied with one.
                if (granted.isNotEmpty()) {
                    receiver.onPermissionsGranted(requestCode, granted)
                }
                if (denied.isNotEmpty()) {
                    receiver.onPermissionsDenied(requestCode, denied)
                }
            }
            // Annotated methods run only when nothing was denied and something was granted, so an
            // empty result runs none. This step does not need the receiver to implement
            // PermissionCallbacks.
            if (granted.isNotEmpty() && denied.isEmpty()) {
                // declaredMethods lists the receiver's own class only, so inherited annotated
                // methods are not found.
                for (method in receiver.javaClass.declaredMethods) {
                    val annotation = method.getAnnotation(AfterPermissionGranted::class.java)
                    if (annotation != null && annotation.value == requestCode) {
                        // Lets private annotated methods be invoked. invoke passes no arguments,
                        // so an annotated method with parameters throws IllegalArgumentException.
                        method.isAccessible = true
                        method.invoke(receiver)
                    }
                }
            }
        }
    }
}
