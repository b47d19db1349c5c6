/*
 * Talks to a JSON cloud API over HTTPS for wellness-center activation, personal licenses, and
 * uploading, fetching and deleting results. Every public method goes through request, which joins
 * the path to baseUrl, adds a bearer token when one is given, gzip-compresses any body and returns
 * the parsed object only when the status is 2xx and the body has ok set to true. Inside request,
 * failures become CloudApiException: server and parse errors keep the HTTP status, while other
 * exceptions become status 0 with network_error. The device token read from an activation response
 * is what the session and delete calls later send as their bearer token.
 */
package com.nortatra.biomatrixscan.cloud

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class CloudApiClient(
    private val baseUrl: String = "https://cloud.example/api/v1"
) {
    /**
     * Sent without a token; a missing wellness_center field or device_token makes getString throw
     * a JSONException, which is not converted into a CloudApiException.
     */
    fun activate(code: String, deviceId: String, appVersion: String): WellnessCenterActivation {
        val response = request(
            method = "POST",
            path = "activate",
            token = null,
            body = JSONObject()
                .put("activation_code", code.trim())
                .put("device_id", deviceId)
                .put("app_version", appVersion)
                .toString()
        )
        val center = response.getJSONObject("wellness_center")
        return WellnessCenterActivation(
            id = center.getString("id"),
            name = center.getString("name"),
            address = center.getString("address"),
            telephone = center.getString("telephone"),
            email = center.getString("email"),
            deviceToken = response.getString("device_token")
        )
    }

    fun deactivate(deviceToken: String) {
        request("POST", "deactivate", deviceToken, "{}")
    }

    /**
     * The session response carries no token, so the existing device token is copied into the
     * refreshed center details unchanged.
     */
    fun validateActivation(activation: WellnessCenterActivation): WellnessCenterActivation {
        val center = request("GET", "session", activation.deviceToken, null)
            .getJSONObject("wellness_center")

        return WellnessCenterActivation(
            id = center.getString("id"),
            name = center.getString("name"),
            address = center.getString("address"),
            telephone = center.getString("telephone"),
            email = center.getString("email"),
            deviceToken = activation.deviceToken
        )
    }

    fun activatePersonalLicense(
        code: String,
        deviceId: String,
        appVersion: String
    ): PersonalLicenseActivation {
        val response = request(
            method = "POST",
            path = "license/activate",
            token = null,
            body = JSONObject()
                .put("activation_code", code.trim())
                .put("device_id", deviceId)
                .put("app_version", appVersion)
                .toString()
        )

        // The license fields come from the nested license object, and the token comes from the top
        // level of the same response.
        return response.personalLicense(deviceToken = response.getString("device_token"))
    }

    fun validatePersonalLicense(
        activation: PersonalLicenseActivation
    ): PersonalLicenseActivation {
        // Follows the same pattern as validateActivation: details are refreshed from the server
        // while the caller's token is kept.
        val response = request("GET", "license/session", activation.deviceToken, null)
        return response.personalLicense(activation.deviceToken)
    }

    fun deactivatePersonalLicense(deviceToken: String) {
        request("POST", "license/deactivate", deviceToken, "{}")
    }

    fun upload(deviceToken: String, payload: String): CloudUploadReceipt {
        // The payload string is posted as given, and request gzip-compresses it.
        val response = request("POST", "results", deviceToken, payload)
        // Picks the upload time: a positive uploaded_at_epoch_ms wins, so 0 or a missing field
        // falls through. Next, uploaded_at is parsed as UTC after a space is swapped for T and Z
        // is appended. If that string is blank or fails to parse, for example because it already
        // ends in Z, the device clock is used.
        val uploadedAtEpochMs = response.optLong("uploaded_at_epoch_ms", 0L)
            .takeIf { it > 0L }
            ?: response.optString("uploaded_at")
                .takeIf { it.isNotBlank() }
                ?.let { value ->
                    runCatching {
                        Instant.parse(value.replace(' ', 'T') + "Z").toEpochMilli()
                    }.getOrNull()
                } ?: System.currentTimeMillis()
        return CloudUploadReceipt(
            cloudId = response.getString("cloud_id"),
            deleteToken = response.getString("delete_token"),
            uploadedAtEpochMs = uploadedAtEpochMs
        )
    }

    fun retrieve(
        deviceToken: String,
        centerId: String,
        cloudId: String
    ): ImportedCloudResult {
        val response = request("GET", "results/$cloudId", deviceToken, null)
        // The full response, including its ok flag, is passed to CloudPayloadCodec.decode together
        // with centerId.
        return CloudPayloadCodec.decode(response, centerId)
    }

    /**
     * A null token means no Authorization header is sent, and delete_token is included only when
     * the reference has one.
     */
    fun delete(deviceToken: String?, reference: CloudDeleteReference) {
        request(
            method = "POST",
            path = "results/delete",
            token = deviceToken,
            body = JSONObject()
                .put("cloud_id", reference.cloudId)
                .also { body ->
                    reference.deleteToken?.let { body.put("delete_token", it) }
                }
                .toString()
        )
    }

    fun deleteBatch(
        deviceToken: String?,
        references: List<CloudDeleteReference>
    ) {
        // An empty list returns before any connection is opened.
        if (references.isEmpty()) return

        val payloadReferences = JSONArray()
        references.forEach { reference ->
            payloadReferences.put(
                JSONObject()
                    .put("cloud_id", reference.cloudId)
                    .also { item ->
                        reference.deleteToken?.let { item.put("delete_token", it) }
                    }
            )
        }

        request(
            method = "POST",
            path = "results/delete-batch",
            token = deviceToken,
            body = JSONObject().put("results", payloadReferences).toString()
        )
    }

    private fun request(
        method: String,
        path: String,
        token: String?,
        body: String?
    ): JSONObject {
        // Leading slashes on path are stripped, so "results" and "/results" join to baseUrl with a
        // single slash. A failing https check throws IllegalArgumentException before the try
        // block, so it is not wrapped.
        val url = URL(baseUrl + "/" + path.trimStart('/'))
        require(url.protocol == "https")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "BioMatrixScan-Android")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            if (body != null) {
                // Request bodies are sent gzip-compressed.
                val bytes = body.toByteArray(Charsets.UTF_8)
                val compressed = gzip(bytes)
                connection.doOutput = true
                // The compressed size becomes the Content-Length, so the body is streamed rather
                // than buffered. This must be set before outputStream is opened.
                connection.setFixedLengthStreamingMode(compressed.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Content-Encoding", "gzip")
                connection.outputStream.use { output -> output.write(compressed) }
            }

            // For a non-2xx status the body is read from errorStream, which can be null and then
            // leaves text empty.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparsable body, including an empty one, becomes invalid_response with the real
            // HTTP status.
            val json = try {
                JSONObject(text)
            } catch (exception: Throwable) {
                throw CloudApiException(status, "invalid_response", "The cloud server returned an invalid response.", exception)
            }
            // A successful response needs both a 2xx status and "ok": true.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                // A 2xx response with ok false or no ok field is still an error. A blank or
                // missing code or message falls back to server_error and a generic message.
                val error = json.optJSONObject("error")
                throw CloudApiException(
                    statusCode = status,
                    errorCode = error?.optString("code").orEmpty().ifBlank { "server_error" },
                    message = error?.optString("message").orEmpty().ifBlank { "The cloud request failed." }
                )
            }
            return json
        } catch (exception: CloudApiException) {
            // Rethrown unchanged so the handler below does not relabel server and parse errors as
            // network_error.
            throw exception
        } catch (exception: Exception) {
            throw CloudApiException(0, "network_error", "Unable to reach the cloud server.", exception)
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect()
        }
    }

    /**
     * The gzip stream is closed before toByteArray so its trailer is written into output.
     */
    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().use { output ->
            GZIPOutputStream(output).use { it.write(bytes) }
            output.toByteArray()
        }

    /**
     * getLong throws JSONException when either epoch field is missing or not numeric.
     */
    private fun JSONObject.personalLicense(deviceToken: String): PersonalLicenseActivation {
        val license = getJSONObject("license")
        return PersonalLicenseActivation(
            id = license.getString("id"),
            fullName = license.getString("full_name"),
            activatedAtEpochMs = license.getLong("activated_at_epoch_ms"),
            expiresAtEpochMs = license.getLong("expires_at_epoch_ms"),
            deviceToken = deviceToken
        )
    }

    private companion object {
        /**
         * Milliseconds: 20 seconds to connect and 45 seconds for each read.
         */
        const val CONNECT_TIMEOUT_MS = 20_000
        const val READ_TIMEOUT_MS = 45_000
    }
}
