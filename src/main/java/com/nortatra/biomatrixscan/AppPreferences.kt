/*
 * Keeps the app's settings in one private SharedPreferences file: the UI language, a remembered
 * scanner, a generated device id, and either a wellness center or a personal license activation.
 * Each activation's device token is encrypted with SecureTokenStorage before it is written and
 * decrypted when read. If decryption fails or a required field is missing, the reader returns
 * null. Each activation save removes the other activation's keys in the same editor commit, so
 * only one activation's data remains after either save. Every write uses apply(), which updates
 * the in-memory values at once and writes to disk in the background.
 */
package com.nortatra.biomatrixscan

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation
import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation
import java.util.Locale
import java.util.UUID

class AppPreferences(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val secureTokenStorage = SecureTokenStorage()

    /**
     * The getter returns the stored value as is, but the setter normalizes it first, so an
     * unsupported tag such as "fr" is stored as "en".
     */
    var languageTag: String
        get() = preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        set(value) {
            preferences.edit().putString(KEY_LANGUAGE, normalizeLanguage(value)).apply()
        }

    /**
     * The address is required, and a missing or blank address gives null. A blank name falls back
     * to the address.
     */
    fun savedScanner(): SavedScanner? {
        val address = preferences.getString(KEY_SCANNER_ADDRESS, null).nullableText() ?: return null
        val name = preferences.getString(KEY_SCANNER_NAME, null).nullableText() ?: address
        return SavedScanner(name = name, address = address)
    }

    /**
     * A null or blank name is stored as the address, so savedScanner always finds a non-blank name
     * next to the address written here.
     */
    fun saveScanner(name: String?, address: String) {
        preferences.edit().apply {
            putString(KEY_SCANNER_NAME, name.nullableText() ?: address)
            putString(KEY_SCANNER_ADDRESS, address)
            apply()
        }
    }

    fun forgetScanner() {
        preferences.edit()
            .remove(KEY_SCANNER_NAME)
            .remove(KEY_SCANNER_ADDRESS)
            .apply()
    }

    /**
     * The id is created on the first call and stored. Later calls return the same value until the
     * preferences file is cleared.
     */
    fun deviceId(): String {
        preferences.getString(KEY_DEVICE_ID, null).nullableText()?.let { return it }

        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    /**
     * The token is decrypted before the other fields are checked. A blank id or name gives null,
     * while address, telephone and email default to empty strings.
     */
    fun wellnessCenterActivation(): WellnessCenterActivation? {
        val encryptedToken = preferences.getString(KEY_CENTER_TOKEN, null) ?: return null
        val deviceToken = secureTokenStorage.decrypt(encryptedToken) ?: return null
        return WellnessCenterActivation(
            id = preferences.getString(KEY_CENTER_ID, null).nullableText() ?: return null,
            name = preferences.getString(KEY_CENTER_NAME, null).nullableText() ?: return null,
            address = preferences.getString(KEY_CENTER_ADDRESS, "").orEmpty(),
            telephone = preferences.getString(KEY_CENTER_TELEPHONE, "").orEmpty(),
            email = preferences.getString(KEY_CENTER_EMAIL, "").orEmpty(),
            deviceToken = deviceToken,
        )
    }

    fun saveWellnessCenterActivation(
        activation: WellnessCenterActivation,
        modeEnabled: Boolean = true,
    ) {
        preferences.edit().apply {
            // Saving a Wellness Center activation removes any personal license.
            remove(KEY_LICENSE_ID)
            remove(KEY_LICENSE_FULL_NAME)
            remove(KEY_LICENSE_ACTIVATED_AT)
            remove(KEY_LICENSE_EXPIRES_AT)
            remove(KEY_LICENSE_TOKEN)
            putString(KEY_CENTER_ID, activation.id)
            putString(KEY_CENTER_NAME, activation.name)
            putString(KEY_CENTER_ADDRESS, activation.address)
            putString(KEY_CENTER_TELEPHONE, activation.telephone)
            putString(KEY_CENTER_EMAIL, activation.email)
            // The mode flag comes from the caller and defaults to true. The
            // wellnessCenterModeEnabled getter still reports false unless this activation can be
            // read back.
            putString(KEY_CENTER_TOKEN, secureTokenStorage.encrypt(activation.deviceToken))
            putBoolean(KEY_CENTER_MODE, modeEnabled)
            apply()
        }
    }

    /**
     * Both timestamps must be positive. A missing key reads as -1, so an absent or zero time gives
     * null. The expiry is not compared with the current time here.
     */
    fun personalLicenseActivation(): PersonalLicenseActivation? {
        val encryptedToken = preferences.getString(KEY_LICENSE_TOKEN, null) ?: return null
        val deviceToken = secureTokenStorage.decrypt(encryptedToken) ?: return null
        return PersonalLicenseActivation(
            id = preferences.getString(KEY_LICENSE_ID, null).nullableText() ?: return null,
            fullName = preferences.getString(KEY_LICENSE_FULL_NAME, null).nullableText() ?: return null,
            activatedAtEpochMs = preferences.getLong(KEY_LICENSE_ACTIVATED_AT, -1L)
                .takeIf { it > 0L } ?: return null,
            expiresAtEpochMs = preferences.getLong(KEY_LICENSE_EXPIRES_AT, -1L)
                .takeIf { it > 0L } ?: return null,
            deviceToken = deviceToken,
        )
    }

    fun savePersonalLicenseActivation(activation: PersonalLicenseActivation) {
        preferences.edit().apply {
            // Activating a personal license removes any previous Wellness Center account.
            remove(KEY_CENTER_ID)
            remove(KEY_CENTER_NAME)
            remove(KEY_CENTER_ADDRESS)
            remove(KEY_CENTER_TELEPHONE)
            remove(KEY_CENTER_EMAIL)
            remove(KEY_CENTER_TOKEN)
            // The mode flag is set to false rather than removed, because the getter treats a
            // missing flag as true.
            putBoolean(KEY_CENTER_MODE, false)
            putString(KEY_LICENSE_ID, activation.id)
            putString(KEY_LICENSE_FULL_NAME, activation.fullName)
            putLong(KEY_LICENSE_ACTIVATED_AT, activation.activatedAtEpochMs)
            putLong(KEY_LICENSE_EXPIRES_AT, activation.expiresAtEpochMs)
            putString(KEY_LICENSE_TOKEN, secureTokenStorage.encrypt(activation.deviceToken))
            apply()
        }
    }

    /**
     * Only the license keys are removed; the center keys and the mode flag are left as they are.
     */
    fun clearPersonalLicenseActivation() {
        preferences.edit()
            .remove(KEY_LICENSE_ID)
            .remove(KEY_LICENSE_FULL_NAME)
            .remove(KEY_LICENSE_ACTIVATED_AT)
            .remove(KEY_LICENSE_EXPIRES_AT)
            .remove(KEY_LICENSE_TOKEN)
            .apply()
    }

    /**
     * This is true only when a center activation decrypts and loads and the stored flag is true,
     * or unset. The setter stores false whenever no activation exists, so turning the mode on
     * before activation does not stick. Both getter and setter decrypt the token on each access.
     */
    var wellnessCenterModeEnabled: Boolean
        get() = wellnessCenterActivation() != null &&
                preferences.getBoolean(KEY_CENTER_MODE, true)
        set(value) {
            preferences.edit()
                .putBoolean(KEY_CENTER_MODE, value && wellnessCenterActivation() != null)
                .apply()
        }

    /**
     * The mode flag is written as false instead of removed, for the same reason as in
     * savePersonalLicenseActivation.
     */
    fun clearWellnessCenterActivation() {
        preferences.edit().apply {
            remove(KEY_CENTER_ID)
            remove(KEY_CENTER_NAME)
            remove(KEY_CENTER_ADDRESS)
            remove(KEY_CENTER_TELEPHONE)
            remove(KEY_CENTER_EMAIL)
            remove(KEY_CENTER_TOKEN)
            putBoolean(KEY_CENTER_MODE, false)
            apply()
        }
    }

    /**
     * Treats null, empty and whitespace-only values as absent.
     */
    private fun String?.nullableText(): String? =
        this?.takeIf { it.isNotBlank() }

    companion object {
        const val DEFAULT_LANGUAGE = "en"

        private const val FILE_NAME = "bio_matrix_settings"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_SCANNER_NAME = "scanner_name"
        private const val KEY_SCANNER_ADDRESS = "scanner_address"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CENTER_ID = "wellness_center_id"
        private const val KEY_CENTER_NAME = "wellness_center_name"
        private const val KEY_CENTER_ADDRESS = "wellness_center_address"
        private const val KEY_CENTER_TELEPHONE = "wellness_center_telephone"
        private const val KEY_CENTER_EMAIL = "wellness_center_email"
        private const val KEY_CENTER_TOKEN = "wellness_center_token"
        private const val KEY_CENTER_MODE = "wellness_center_mode"
        private const val KEY_LICENSE_ID = "personal_license_id"
        private const val KEY_LICENSE_FULL_NAME = "personal_license_full_name"
        private const val KEY_LICENSE_ACTIVATED_AT = "personal_license_activated_at"
        private const val KEY_LICENSE_EXPIRES_AT = "personal_license_expires_at"
        private const val KEY_LICENSE_TOKEN = "personal_license_token"

        /**
         * Matching is exact and case-sensitive, so "zh-cn" is not in the list and normalizes to
         * "en".
         */
        val SUPPORTED_LANGUAGES = listOf(
            "en",
            "th",
            "zh-CN",
            "ja",
            "ar-EG",
            "ru",
        )

        /**
         * Reads the stored language on each call. It also changes the JVM default locale as a side
         * effect, then returns a new context built from a copy of the configuration, leaving the
         * passed context unchanged.
         */
        fun localizedContext(context: Context): Context {
            val language = AppPreferences(context).languageTag
            val locale = localeForLanguageTag(language)
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return context.createConfigurationContext(configuration)
        }

        /**
         * For example, "ar-EG" becomes the tag "ar-EG-u-nu-latn", "th" stays "th", and an
         * unsupported "de" is first replaced by "en".
         */
        internal fun localeForLanguageTag(value: String): Locale {
            val language = normalizeLanguage(value)
            val tag = if (language == "ar-EG") {
                // Request Latin digits for the Arabic locale.
                "$language-u-nu-latn"
            } else {
                language
            }
            return Locale.forLanguageTag(tag)
        }

        private fun normalizeLanguage(value: String): String =
            value.takeIf { it in SUPPORTED_LANGUAGES } ?: DEFAULT_LANGUAGE
    }
}
