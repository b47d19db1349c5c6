package com.nortatra.biomatrixscan

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation
import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation
import com.nortatra.biomatrixscan.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    init {
        AndroidKeyStoreStandIn.install()
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val preferences = AppPreferences(context)
    private val stored get() = context.getSharedPreferences("bio_matrix_settings", Context.MODE_PRIVATE).all

    @Test
    fun activationsAreStoredWithEncryptedTokensAndExcludeEachOther() {
        val center = WellnessCenterActivation("c1", "Center", "Street 1", "123", "a@b.c", "center-token")
        preferences.saveWellnessCenterActivation(center)
        assertEquals(center, preferences.wellnessCenterActivation())
        assertFalse(stored.values.contains("center-token"))

        val license = PersonalLicenseActivation("l1", "Ada", 1L, 2L, "license-token")
        preferences.savePersonalLicenseActivation(license)
        assertEquals(license, preferences.personalLicenseActivation())
        assertNull(preferences.wellnessCenterActivation())
    }

    @Test
    fun aTokenThatCannotBeDecryptedReadsAsNoActivation() {
        preferences.saveWellnessCenterActivation(WellnessCenterActivation("c1", "Center", "", "", "", "token"))
        val key = stored.entries.single { it.value is String && (it.value as String).length > 30 && it.key != "device_id" }.key
        context.getSharedPreferences("bio_matrix_settings", Context.MODE_PRIVATE).edit().putString(key, "bm90IGEgdG9rZW4=").commit()
        assertNull(preferences.wellnessCenterActivation())
        assertNull(SecureTokenStorage().decrypt("not base64"))
    }
}
