/*
 * Exercises CloudApiClient against HostsStandIn, which offers version 3.2 and accepts one center
 * token. The tests cover refused activations and sessions with their status codes; the upload,
 * retrieval and deletion of a result built from Synthetic RR data and PrimaryReportAnalyzer; the
 * update check; and isMeasurementAuthorized. A new server is created for each test instance and
 * closed in @After. refusal returns the thrown CloudApiException so that each check can read its
 * statusCode and errorCode.
 */
package com.nortatra.biomatrixscan.cloud

import com.nortatra.biomatrixscan.Synthetic
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.PrimaryReportAnalyzer
import com.nortatra.biomatrixscan.standin.HostsStandIn
import com.nortatra.biomatrixscan.update.AppUpdate
import com.nortatra.biomatrixscan.update.AppUpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostsTest {
    private val server = HostsStandIn(availableVersion = "3.2", centerTokens = mapOf(TOKEN to "Test Center"))
    private val client = CloudApiClient()

    @After
    fun stop() = server.close()

    private fun refusal(call: () -> Unit) = assertThrows(CloudApiException::class.java) { call() }

    @Test
    fun activationOfEitherKindIsRefused() {
        // A center activation code is refused with status 422 and error code
        // invalid_activation_code; a personal licence code gets the same error code.
        val center = refusal { client.activate("ABCD-1234", "device", "3.1") }
        assertEquals(422 to "invalid_activation_code", center.statusCode to center.errorCode)
        val license = refusal { client.activatePersonalLicense("ABCD-1234", "device", "3.1") }
        assertEquals("invalid_activation_code", license.errorCode)
        val session = refusal {
            client.validatePersonalLicense(PersonalLicenseActivation("id", "Name", 1L, Long.MAX_VALUE, "made-up"))
        }
        // A session token the server never issued is refused with 401, for a personal licence and
        // for a center activation alike.
        assertEquals(401, session.statusCode)
        assertEquals(401, refusal { client.validateActivation(center("made-up")) }.statusCode)
    }

    private fun center(token: String) = WellnessCenterActivation("center-0", "Test Center", "", "", "", token)

    /**
     * Builds one complete result: the RR series is analyzed at 95 % reliability, every HRV and
     * core index is copied into the entity, and the entity is encoded with its user, report and
     * forecast snapshots, then uploaded with the center token. It returns the receipt and the
     * entity so that callers can compare the stored values.
     */
    private fun upload(): Pair<CloudUploadReceipt, MeasurementEntity> {
        val rr = Synthetic.rr()
        val evidence = PrimaryReportAnalyzer.analyze(rr, 95.0, 40)
        val hrv = evidence.hrv
        val core = evidence.report.core
        val measurement = MeasurementEntity(
            userId = 1, startedAtEpochMs = 1_700_000_000_000, durationMs = rr.sum().toLong(), sampleRateHz = 250,
            rawEcg = MeasurementCodec.encodeSamples(List(8) { 512.toShort() }), rrIntervals = MeasurementCodec.encodeRr(rr),
            totalRr = hrv.totalRr, acceptedRr = hrv.acceptedRr, heartRateBpm = hrv.heartRateBpm, meanRrMs = hrv.meanRrMs,
            minRrMs = hrv.minRrMs, maxRrMs = hrv.maxRrMs, sdnnMs = hrv.sdnnMs, rmssdMs = hrv.rmssdMs, pnn50Percent = hrv.pnn50Percent,
            modeMs = hrv.modeMs, amplitudeOfModePercent = hrv.amplitudeOfModePercent, variationRangeMs = hrv.variationRangeMs,
            vegetativeBalanceIndex = hrv.vegetativeBalanceIndex, vegetativeHeartRhythmIndex = hrv.vegetativeHeartRhythmIndex,
            regulationAdequacyIndicator = hrv.regulationAdequacyIndicator, tensionIndex = hrv.tensionIndex,
            vlfPower = hrv.vlfPower, lfPower = hrv.lfPower, hfPower = hrv.hfPower, totalPower = hrv.totalPower,
            lfHfRatio = hrv.lfHfRatio, reliabilityPercent = 95.0, vri = core.vri.toDouble(), nri = core.nri.toDouble(),
            fsi = core.fsi.toDouble(), psi = core.psi.toDouble(), api = core.api.toDouble(),
            biologicalAge = evidence.report.biologicalAge, cloudRecordUuid = "result-1",
        )
        val user = UserEntity(fullName = "Ada", birthYear = 1985, cloudUuid = "user-1")
        val payload = CloudPayloadCodec.encode(
            user, measurement, ReportSnapshotCodec.encodeAnalysis(evidence.report),
            ReportSnapshotCodec.encodeForecast(listOf(50.0)), "3.1", 31,
        )
        return client.upload(TOKEN, payload) to measurement
    }

    @Test
    fun uploadedResultsAreRetrievedAndDeleted() {
        val (receipt, measurement) = upload()
        // The receipt's cloud id is exactly six digits.
        assertTrue(Regex("\\d{6}").matches(receipt.cloudId))
        val imported = client.retrieve(TOKEN, "center-0", receipt.cloudId)
        assertEquals("Ada", imported.user.fullName)
        assertEquals(measurement.sdnnMs, imported.measurement.sdnnMs, 0.0)
        assertEquals(receipt.deleteToken, imported.measurement.cloudDeleteToken)
        // The RR intervals come back unchanged, since Synthetic.rr() with its defaults gives the
        // same series every time.
        assertEquals(Synthetic.rr(), MeasurementCodec.decodeRr(imported.measurement.rrIntervals).toList())

        // A result goes with its own delete token even without the center's.
        client.delete(null, CloudDeleteReference(receipt.cloudId, receipt.deleteToken))
        // After the delete, retrieving that result gives 404.
        assertEquals(404, refusal { client.retrieve(TOKEN, "center-0", receipt.cloudId) }.statusCode)

        val (first, _) = upload()
        val (second, _) = upload()
        // Without the center token, a batch with a wrong per-result token is refused with 403.
        assertEquals(403, refusal { client.deleteBatch(null, listOf(CloudDeleteReference(first.cloudId, "wrong"))) }.statusCode)
        // With the center token, results are deleted even though their per-result tokens are null.
        client.deleteBatch(TOKEN, listOf(CloudDeleteReference(first.cloudId, null), CloudDeleteReference(second.cloudId, null)))
        assertEquals(404, refusal { client.retrieve(TOKEN, "center-0", second.cloudId) }.statusCode)
        // An unknown center token is refused with 401, before the body is used.
        assertEquals(401, refusal { client.upload("made-up", "{}") }.statusCode)
    }

    @Test
    fun updateCheckReportsOnlyANewerVersion() {
        // Against a server offering 3.2, "3.1" yields an update naming both versions, while an
        // equal version yields null.
        assertEquals(AppUpdate("3.1", "3.2"), AppUpdateService.check("3.1"))
        assertNull(AppUpdateService.check("3.2"))
        // "3.1.0" does not count as newer than "3.1".
        assertFalse(AppUpdateService.isNewerVersion("3.1.0", "3.1"))
    }

    @Test
    fun measurementIsAuthorizedByACenterOrALicenceStillValid() {
        val license = PersonalLicenseActivation("id", "Name", 1L, 1_000L, "token")
        // Expiry is exclusive: a licence ending at 1 000 authorizes at 999 but not at 1 000.
        assertTrue(isMeasurementAuthorized(null, license, 999L))
        assertFalse(isMeasurementAuthorized(null, license, 1_000L))
        assertFalse(isMeasurementAuthorized(null, null, 0L))
        // A center activation authorizes on its own, whatever the time, while having neither
        // activation never authorizes.
        assertTrue(isMeasurementAuthorized(center("token"), null, 0L))
    }

    private companion object {
        const val TOKEN = "test-center-token"
    }
}
