// Stand-in for the Xposed framework's service client (the libxposed service library, "LSPosed API
// 102"), which is not served here and whose framework can't run here. It binds the frameworks
// listed in stubs/xposed-frameworks.txt (or in the file named by the system property
// xposed.frameworks), read from the working directory, and backs each framework's remote
// preferences with a local SharedPreferences file. It has only the members the app calls; unlike
// the real client, registering takes a Context, and services are bound at once.
package io.github.libxposed.service

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** A framework bound to the app. */
class XposedService internal constructor(
    private val context: Context,
    val frameworkName: String,
    val frameworkVersion: String,
    val apiVersion: Int,
) {
    /** The preferences of [group] that the framework serves to the hooked app. */
    fun getRemotePreferences(group: String): SharedPreferences {
        val framework = frameworkName.replace(Regex("[^A-Za-z0-9]"), "_")
        return context.getSharedPreferences("xposed_remote_${framework}_$group", Context.MODE_PRIVATE)
    }
}

object XposedServiceHelper {
    fun interface OnServiceListener {
        fun onServiceBind(service: XposedService)
    }

    private const val FRAMEWORKS_FILE = "stubs/xposed-frameworks.txt"

    /** Calls [listener] once for each listed framework; a missing file binds none. */
    fun registerListener(context: Context, listener: OnServiceListener) {
        val file = File(System.getProperty("xposed.frameworks") ?: FRAMEWORKS_FILE)
        if (!file.isFile) return
        file.readLines()
            .map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val (name, version, api) = line.split('|').map(String::trim)
                listener.onServiceBind(XposedService(context.applicationContext, name, version, api.toInt()))
            }
    }
}
