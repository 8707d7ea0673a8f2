/*
 * Stateless helpers over WebView storage, the connectivity service and Build.
 */
package com.ralriro.platform_native_feature

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebStorage

/** Web storage, VPN state and hardware name. */
object SystemUtil {

    fun clearWebStorage() {
        // Clears what web pages stored through the WebStorage API, for every origin this process's
        // WebViews used.
        WebStorage.getInstance().deleteAllData()
    }

    fun isVpnActive(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as no VPN.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    fun getHardwareName(): String = Build.HARDWARE
}
