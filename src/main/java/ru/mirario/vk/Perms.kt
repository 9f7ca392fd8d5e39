/*
 * Requests, in one dialog with request code 7, whichever of camera, microphone and, from API 33,
 * notification permissions are not yet granted; when all are granted nothing happens.
 */
package ru.mirario.vk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Разрешения экранов: камера, микрофон, уведомления. */
object Perms {
    fun ask(a: Activity) {
        val want = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) +
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val need = want.filter { ContextCompat.checkSelfPermission(a, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isNotEmpty()) ActivityCompat.requestPermissions(a, need.toTypedArray(), 7)
    }
}
