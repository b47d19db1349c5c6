/*
 * Hosts the Compose UI. It wraps the base context with AppPreferences.localizedContext, applies
 * the app theme and transparent light system bars, then renders BioMatrixApp with an
 * activity-scoped view model.
 */
package com.nortatra.biomatrixscan

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.nortatra.biomatrixscan.ui.BioMatrixApp
import com.nortatra.biomatrixscan.ui.theme.BioMatrixScanTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and is
     * passed into the composed UI.
     */
    private val viewModel: BioMatrixViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppPreferences.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the theme is applied before the window is set up.
        setTheme(R.style.Theme_BioMatrixScan)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            BioMatrixScanTheme {
                BioMatrixApp(viewModel)
            }
        }
    }
}
