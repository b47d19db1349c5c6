/*
 * Holds the app's shared screen state as StateFlows and runs a live ECG measurement from the start
 * command to a stored result, alongside user and measurement storage, comparison reports, report
 * export and two kinds of cloud activation. A measurement goes through several steps.
 * startMeasurement resets the per-session counters and buffers. collectCalibrationPacket then has
 * to report a stable signal before RR capture begins. acceptPacket and acceptRrIntervalPacket
 * apply live updates while provisional analysis runs in the background. Finally stopMeasurement
 * leads to finishMeasurement, which analyses and inserts the result, or abortMeasurement drops it.
 * Background jobs compare a session token or the recording start time before writing, so results
 * that belong to an older session are dropped. Comparison loads and exports use their own counters
 * in the same way, and cloud and personal-licence operations block each other through
 * startCloudOperation and startPersonalLicenseOperation.
 */
package com.nortatra.biomatrixscan

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudApiClient
import com.nortatra.biomatrixscan.cloud.CloudApiException
import com.nortatra.biomatrixscan.cloud.CloudErrorKind
import com.nortatra.biomatrixscan.cloud.CloudNotice
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseErrorKind
import com.nortatra.biomatrixscan.cloud.PersonalLicenseNotice
import com.nortatra.biomatrixscan.cloud.PersonalLicenseOperation
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import com.nortatra.biomatrixscan.cloud.isMeasurementAuthorized
import com.nortatra.biomatrixscan.data.local.BioMatrixDao
import com.nortatra.biomatrixscan.data.local.BioMatrixDatabase
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.data.local.toHrvResult
import com.nortatra.biomatrixscan.device.BiosignalPacket
import com.nortatra.biomatrixscan.device.BleConnectionState
import com.nortatra.biomatrixscan.device.BleDeviceInfo
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.device.BleEcgProtocol
import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.device.RrIntervalPacket
import com.nortatra.biomatrixscan.device.isCleanEcgSample
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.EcgCalibration
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import com.nortatra.biomatrixscan.ui.DailyForecastObservation
import com.nortatra.biomatrixscan.ui.NortaTraForecastAnalyzer
import java.io.File
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Spacing of RR prefix sizes in rebuildPhysiologicalDynamics. With 18 intervals, the prefixes are
 * 8, 12, 16 and then 18.
 */
private const val HISTORICAL_DYNAMICS_STEP = 4
private const val MANDALA_SCAN_RR_TIMEBASE_SCALE = 1.0052

/**
 * Counts how many packets the 16-bit sequence number moved forward since the previous packet. null
 * means the packet repeats the previous sequence and should be dropped. A result of 1 is also used
 * to resynchronise after an implausible jump.
 */
fun boundedEcgSequenceAdvance(
    current: Int,
    previous: Int?,
    maximumForwardAdvance: Int = 500,
): Int? {
    // The first packet of a session counts as exactly one expected packet.
    if (previous == null) return 1
    // Masking to 16 bits handles wraparound: previous 65534 and current 1 give (1 - 65534) and
    // 0xFFFF = 3.
    val advance = (current - previous) and 0xFFFF
    return when {
        advance == 0 -> null
        // A backward step becomes a huge forward distance (previous 10, current 9 gives 65535), so
        // it lands here and is counted as a single packet rather than as thousands of missing
        // ones.
        advance > maximumForwardAdvance -> 1
        else -> advance
    }
}

/** True for non-empty ASCII text (printable or whitespace) that contains an 'R', 'G' or 'B'. */
internal fun ByteArray.isLegacyStatus(): Boolean =
    isNotEmpty() &&
        all { byte -> byte in 0x09..0x0D || byte in 0x20..0x7E } &&
        any { byte -> byte.toInt().toChar() in setOf('R', 'G', 'B') }

/**
 * Copies the five core indices that ReportAnalyzer derives from an HRV result into the live
 * ProvisionalIndices shape.
 */
private fun estimateLiveIndices(result: HrvResult): ProvisionalIndices {
    val core = ReportAnalyzer.coreIndices(result)
    return ProvisionalIndices(core.vri, core.nri, core.fsi, core.psi, core.api)
}

/**
 * Rebuilds dynamics points from cumulative RR prefixes.
 */
fun rebuildPhysiologicalDynamics(
    rrIntervalsMs: List<Int>,
    reliabilityPercent: Double,
    rrClassifications: List<Int> = emptyList(),
): List<PhysiologicalDynamicsPoint> {
    // With fewer than 8 accepted intervals in the whole list, not even the first prefix could
    // qualify, so no points are built.
    if (HrvAnalyzer.acceptedIntervals(
            rrIntervalsMs,
            rrClassifications,
        ).size < 8
    ) return emptyList()
    // Prefix sizes start at 8 and grow by HISTORICAL_DYNAMICS_STEP while they are below the list
    // size. The full size is appended when the last step missed it. With 20 intervals this gives
    // 8, 12, 16, 20, and with exactly 8 intervals it gives only 8.
    val prefixSizes = buildList {
        var size = 8
        while (size < rrIntervalsMs.size) {
            add(size)
            size += HISTORICAL_DYNAMICS_STEP
        }
        if (lastOrNull() != rrIntervalsMs.size) add(rrIntervalsMs.size)
    }
    return prefixSizes.mapNotNull { size ->
        val prefix = rrIntervalsMs.take(size)
        // Classifications are cut to the same prefix length so each flag stays aligned with its
        // interval. An empty list stays empty rather than being taken from.
        val prefixFlags = if (rrClassifications.isEmpty()) emptyList() else rrClassifications.take(size)
        // The prefix size counts rejected intervals too, so the accepted count is checked again
        // per prefix and short prefixes are skipped instead of producing a point.
        val acceptedAtPoint = HrvAnalyzer.acceptedIntervals(prefix, prefixFlags).size
        if (acceptedAtPoint < 8) null else PhysiologicalDynamicsPoint(
            acceptedRrCount = acceptedAtPoint,
            indices = estimateLiveIndices(HrvAnalyzer.analyze(prefix, reliabilityPercent, prefixFlags)),
        )
    }
}

/**
 * Receives the Application so it can open the database, preferences and Bluetooth client itself.
 * Every coroutine it starts runs in viewModelScope and is cancelled with it.
 */
class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    internal val dao = BioMatrixDatabase.get(application).dao()
    internal val appPreferences = AppPreferences(application)
    internal val cloudApiClient = CloudApiClient()
    private val bleClient = BleEcgClient(application)
    /**
     * The parser and detector keep state across packets. startMeasurement resets both before each
     * session.
     */
    internal val parser = BleEcgProtocol.Parser()
    /**
     * Starts at the default rate. It is reset to a packet's rate only while no RR interval has
     * been captured yet.
     */
    private val detector = RPeakDetector(DEFAULT_SAMPLE_RATE_HZ)

    /**
     * Internal and writable so the user collector and loadMeasurement can change the selection
     * directly. selectUser also discards comparison data.
     */
    internal val _selectedUserId = MutableStateFlow<Long?>(null)
    val selectedUserId: StateFlow<Long?> = _selectedUserId.asStateFlow()
    /**
     * Shares the DAO user list while collected and keeps it for five seconds after the last
     * collector leaves. The collector started in init keeps it active for the view model's
     * lifetime.
     */
    val users = dao.observeUsers().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<UserEntity>())

    /**
     * Switches to the selected user's measurement stream whenever the selection changes. With no
     * selection it holds an empty list.
     */
    val recentMeasurements = _selectedUserId.flatMapLatest { userId ->
        if (userId == null) flowOf(emptyList()) else dao.observeMeasurementsForUser(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<MeasurementSummary>())

    val devices = bleClient.devices
    val scanning = bleClient.scanning
    val connection = bleClient.connection
    /**
     * Seeded from preferences at construction. connect and forgetSavedScanner keep it in step with
     * what is stored.
     */
    private val _savedScanner = MutableStateFlow(appPreferences.savedScanner())
    val savedScanner: StateFlow<SavedScanner?> = _savedScanner.asStateFlow()

    internal val _liveScan = MutableStateFlow(LiveScanState())
    val liveScan: StateFlow<LiveScanState> = _liveScan.asStateFlow()
    /**
     * Follows the measuring user only while recording or calibrating. distinctUntilChanged stops
     * the DAO query from being re-subscribed on every live-state emission, because _liveScan
     * changes many times per second.
     */
    val measurementUserHistory = _liveScan.map { state ->
        if (state.isRecording || state.isCalibrating) state.measurementUserId else null
    }.distinctUntilChanged().flatMapLatest { userId ->
        if (userId == null) {
            flowOf(emptyList())
        } else {
            dao.observeMeasurementsForUser(userId)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<MeasurementSummary>())

    /**
     * Buffered so a completion sent while no one collects is kept rather than lost. receiveAsFlow
     * hands each event to a single collector.
     */
    private val automaticCompletionEvents = Channel<Long>(Channel.BUFFERED)
    val automaticScanCompletions: Flow<Long> = automaticCompletionEvents.receiveAsFlow()
    private val _reportExportState = MutableStateFlow<ReportExportState>(ReportExportState.Idle)
    val reportExportState: StateFlow<ReportExportState> = _reportExportState.asStateFlow()
    private val _comparisonExportState = MutableStateFlow<ReportExportState>(ReportExportState.Idle)
    val comparisonExportState: StateFlow<ReportExportState> = _comparisonExportState.asStateFlow()
    /**
     * Rows for the comparison picker. They are filled by prepareComparison and cleared whenever
     * the selection or the request changes.
     */
    private val _comparisonMeasurements = MutableStateFlow<List<MeasurementComparisonProjection>>(emptyList())
    val comparisonMeasurements: StateFlow<List<MeasurementComparisonProjection>> =
        _comparisonMeasurements.asStateFlow()
    private val _comparisonReports = MutableStateFlow<ComparisonReportsState>(
        ComparisonReportsState.Idle
    )
    internal val comparisonReports: StateFlow<ComparisonReportsState> =
        _comparisonReports.asStateFlow()
    /**
     * Starts from the stored wellness-center activation and mode flag, so the UI shows the
     * persisted state before any network validation runs.
     */
    internal val _cloudUiState = MutableStateFlow(
        CloudUiState(
            appPreferences.wellnessCenterActivation(),
            appPreferences.wellnessCenterModeEnabled
        )
    )
    val cloudUiState: StateFlow<CloudUiState> = _cloudUiState.asStateFlow()
    /**
     * Starts from the stored personal licence activation. The refresh in init removes it if it has
     * already expired.
     */
    private val _personalLicenseUiState = MutableStateFlow(
        PersonalLicenseUiState(
            activation = appPreferences.personalLicenseActivation()
        )
    )
    val personalLicenseUiState: StateFlow<PersonalLicenseUiState> =
        _personalLicenseUiState.asStateFlow()
    /**
     * Re-stamped by refreshActivations every ACTIVATION_VALIDATION_INTERVAL_MS. This makes
     * measurementAuthorized re-evaluate expiry even when neither activation changes.
     */
    private val _activationClock = MutableStateFlow(System.currentTimeMillis())
    /**
     * Started eagerly with a value computed at construction, so startMeasurement and the UI can
     * read a correct value before anyone collects.
     */
    val measurementAuthorized: StateFlow<Boolean> = combine(
        _cloudUiState,
        _personalLicenseUiState,
        _activationClock
    ) { cloud, license, now ->
        isMeasurementAuthorized(cloud.activation, license.activation, now)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        isMeasurementAuthorized(
            _cloudUiState.value.activation,
            _personalLicenseUiState.value.activation,
            _activationClock.value
        )
    )
    /**
     * Counts packets accepted during the session, including ones whose ECG source was unavailable.
     * The start-command timer reads the published copy to decide whether data has arrived.
     */
    private var validPacketCount = 0
    internal var legacyStatusDetected = false
    internal var notificationCount = 0
    internal var receivedByteCount = 0L
    private var heartbeatEventCount = 0
    private var lastHeartbeatAtEpochMs: Long? = null
    /**
     * Value of calibrationReceivedSampleCount at the last calibration evaluation, used to space
     * evaluations apart.
     */
    private var lastCalibrationEvaluationSampleCount = 0L
    internal var lastDataAtEpochMs: Long? = null
    /**
     * These three counters are bumped to invalidate comparison work in flight. A coroutine writes
     * its result only if its captured value still matches.
     */
    private var comparisonRequestToken = 0L
    private var comparisonExportToken = 0L
    private var comparisonReportRequestToken = 0L
    /**
     * Total calibration samples received since the calibration rate last changed. Unlike
     * calibrationSamples it is never trimmed, so it drives progress and the ready check.
     */
    private var calibrationReceivedSampleCount = 0L
    /**
     * cleanSamples over receivedSamples, times receivedPackets over expectedPackets, gives the
     * reliability shown during recording.
     */
    private var cleanSamples = 0L
    private var expectedPackets = 0L
    private var receivedPackets = 0L
    private var receivedSamples = 0L
    /**
     * RR count at which provisional analysis was last scheduled. It prevents re-running the
     * analysis for the same data.
     */
    private var lastProvisionalRrCount = 0
    /**
     * null until the first packet of a session, which makes boundedEcgSequenceAdvance count that
     * packet as one.
     */
    private var lastSequence: Int? = null
    /**
     * Time of the last published live update, used for the 80 ms throttle in acceptPacket and
     * acceptUnavailableEcgPacket.
     */
    private var lastVisibleStateAtEpochMs = 0L

    /**
     * Holds the whole session's ECG, including calibration samples and gap filler. Capacity is
     * reserved for 300 × 800 = 240,000 samples.
     */
    private val allSamples = ArrayList<Short>(TARGET_HEARTBEAT_COUNT * 800)
    /**
     * A rolling calibration buffer. collectCalibrationPacket trims it to the calibration window
     * plus two seconds.
     */
    private val calibrationSamples = ArrayList<Short>(TARGET_HEARTBEAT_COUNT * 10)
    /**
     * Collects RR intervals until TARGET_RR_COUNT (299) is reached, either from the local detector
     * or from device RR packets.
     */
    private val rrCapture = RrCaptureWindow(TARGET_RR_COUNT)
    private val scanHeartbeatCounter = ScanHeartbeatCounter(TARGET_HEARTBEAT_COUNT)
    private var calibrationSampleRateHz = DEFAULT_SAMPLE_RATE_HZ
    private var detectorSampleRateHz = DEFAULT_SAMPLE_RATE_HZ
    /**
     * Ids with a delete in progress. Adding fails for an id already present, which turns repeated
     * delete requests into no-ops, and the id is removed in a finally block.
     */
    private val pendingUserDeletions: MutableSet<Long> = LinkedHashSet()
    private val pendingMeasurementDeletions: MutableSet<Long> = LinkedHashSet()
    /**
     * Non-null from startMeasurement until abortMeasurement runs, finishMeasurement rejects the
     * capture, or the save job finishes. startMeasurement refuses to begin while it is set.
     */
    internal var activeSession: MeasurementSession? = null
    /**
     * nextSessionToken only grows, so each session gets a unique token. latestSessionToken marks
     * the current session for the stop job's checks.
     */
    private var latestSessionToken = 0L
    private var nextSessionToken = 0L
    /**
     * Zero means no analysis start was recorded. finishMeasurement then falls back to the session
     * start time.
     */
    private var analysisStartedAtEpochMs = 0L
    /**
     * Index in allSamples where the measured part begins. Samples before it are calibration or
     * belong to a restarted device session, and they are not saved.
     */
    private var analysisSampleStartIndex = 0
    private var timerJob: Job? = null
    private var stopJob: Job? = null
    private var saveJob: Job? = null
    private var provisionalJob: Job? = null
    private var calibrationJob: Job? = null
    private var wellnessCenterValidationJob: Job? = null
    private var personalLicenseValidationJob: Job? = null
    /**
     * Number of extra start commands sent so far. The timer allows at most three.
     */
    private var startCommandRetries = 0
    private var recordingStartedAt = 0L
    /**
     * True from the start of finishMeasurement until its save job ends or the capture is rejected.
     * It blocks starting, stopping and loading during that time.
     */
    private var saving = false
    private var lastSendingDeviceId: String? = null
    private var lastSendingDeviceName: String? = null
    private var lastSendingAlias: String? = null
    private var validHeartRateRanges = 0
    private var rangeDetectionNotificationCount = 0

    /**
     * The collectors start before the first activation refresh, and every loop here lives until
     * viewModelScope is cancelled.
     */
    init {
        // Incoming Bluetooth notifications are handed to a BleFrameCollector bound to this view
        // model for the view model's whole lifetime.
        viewModelScope.launch { bleClient.notifications.collect(BleFrameCollector(this@BioMatrixViewModel)) }
        // Falls back to the first user when the selection is empty or no longer present.
        viewModelScope.launch { users.collect(ActiveUserCollector(this@BioMatrixViewModel)) }
        // A disconnect or error mid-scan aborts the measurement, and the partial data is not saved.
        viewModelScope.launch { connection.collect(ConnectionStateCollector(this@BioMatrixViewModel)) }
        // Validates the stored activations once at construction, then again every
        // ACTIVATION_VALIDATION_INTERVAL_MS.
        refreshActivations()
        // Re-validate activations periodically while the view model is alive.
        viewModelScope.launch {
            while (true) {
                delay(ACTIVATION_VALIDATION_INTERVAL_MS)
                refreshActivations()
            }
        }
    }


    /**
     * Both accessors read rrCapture's lists directly. Anything handed to state or to a background
     * job is taken as a toList() snapshot first.
     */
    @Suppress("unused")
    private fun getRrIntervals(): ArrayList<Int> = rrCapture.intervals

    @Suppress("unused")
    private fun getRrClassifications(): ArrayList<Int> = rrCapture.classifications

    /**
     * Reports whether the Bluetooth client has the runtime permissions it needs. Scanning and
     * connecting are pass-throughs to that client.
     */
    fun hasBluetoothPermission(): Boolean = bleClient.hasRequiredPermissions()

    fun scanDevices() {
        bleClient.startScan()
    }

    fun stopDeviceScan() {
        bleClient.stopScan()
    }

    /**
     * Stores the scanner before connecting, so it is remembered even if the connection then fails,
     * and republishes it from preferences.
     */
    fun connect(device: BleDeviceInfo) {
        appPreferences.saveScanner(device.name, device.address)
        _savedScanner.value = appPreferences.savedScanner()
        bleClient.connect(device)
    }

    /**
     * Connects only when the saved address appears among the currently discovered devices,
     * compared case-insensitively. Otherwise it does nothing, so a scan has to have found the
     * device first.
     */
    fun connectSavedScanner() {
        val scanner = _savedScanner.value ?: return
        val address = scanner.address
        val device = devices.value.firstOrNull { it.address.equals(address, ignoreCase = true) }
        if (device != null) connect(device)
    }

    /**
     * Disconnects before forgetting, so no connection stays open to a scanner that is no longer
     * saved.
     */
    fun forgetSavedScanner() {
        bleClient.disconnect()
        appPreferences.forgetScanner()
        _savedScanner.value = null
    }

    fun disconnect() {
        bleClient.disconnect()
    }

    /**
     * Selecting the user who is already selected changes nothing. A real change bumps all three
     * comparison counters so results still loading for the previous user are discarded, then
     * clears the comparison state.
     */
    fun selectUser(id: Long) {
        if (_selectedUserId.value == id) return
        _selectedUserId.value = id
        comparisonRequestToken++
        comparisonReportRequestToken++
        comparisonExportToken++
        _comparisonMeasurements.value = emptyList()
        _comparisonReports.value = ComparisonReportsState.Idle
        _comparisonExportState.value = ReportExportState.Idle
    }

    /**
     * Starts a fresh comparison. Earlier list loads, report loads and exports are all invalidated
     * before the new rows are fetched.
     */
    fun prepareComparison(userId: Long?) {
        val token = ++comparisonRequestToken
        comparisonReportRequestToken++
        comparisonExportToken++
        _comparisonExportState.value = ReportExportState.Idle
        _comparisonMeasurements.value = emptyList()
        _comparisonReports.value = ComparisonReportsState.Idle
        // A null user only clears the comparison and loads nothing.
        if (userId == null) return
        viewModelScope.launch {
            val measurements = dao.getMeasurementComparisonsForUser(userId)
            // A newer prepareComparison or selectUser call has bumped the counter, so this older
            // result is dropped.
            if (token == comparisonRequestToken) {
                _comparisonMeasurements.value = measurements
            }
        }
    }

    /**
     * Builds the before/after comparison for two measurements of one user in the background, with
     * Loading, Ready and Failure states tagged by the id pair.
     */
    internal fun loadComparisonReports(
        userId: Long?,
        beforeId: Long?,
        afterId: Long?,
    ) {
        // A missing id, or the same measurement on both sides, cannot be compared. Bumping the
        // counter also discards any load in flight.
        if (userId == null || beforeId == null || afterId == null || beforeId == afterId) {
            comparisonReportRequestToken++
            _comparisonReports.value = ComparisonReportsState.Idle
            return
        }

        // Asking again for the pair that is already loading or ready does nothing. A Failure or
        // Idle state lets the same pair be retried.
        val current = _comparisonReports.value
        val alreadyCurrent = when (current) {
            is ComparisonReportsState.Loading ->
                current.beforeId == beforeId && current.afterId == afterId
            is ComparisonReportsState.Ready ->
                current.beforeId == beforeId && current.afterId == afterId
            else -> false
        }
        if (alreadyCurrent) return

        val token = ++comparisonReportRequestToken
        _comparisonReports.value = ComparisonReportsState.Loading(beforeId, afterId)
        viewModelScope.launch {
            runCatching {
                // Each lookup throws through error(), so a missing user or a measurement that
                // belongs to someone else ends up in the Failure state.
                val user = dao.getUser(userId) ?: error("User not found")
                val before = dao.getMeasurement(beforeId)
                    ?.takeIf { it.userId == userId }
                    ?: error("Before measurement not found")
                val after = dao.getMeasurement(afterId)
                    ?.takeIf { it.userId == userId }
                    ?: error("After measurement not found")
                // Forecast history is the fsi of each of the user's stored measurements, each
                // taken at the user's age on that measurement's date.
                val observations = dao.getMeasurementComparisonsForUser(userId).map { row ->
                    val age = user.ageAt(row.startedAtEpochMs)
                    DailyForecastObservation(
                        measuredAtEpochMs = row.startedAtEpochMs,
                        functionalCondition = row.persistedCoreOrAnalyze(age).fsi.toDouble(),
                    )
                }
                // The report construction runs on the Default dispatcher, keeping the CPU work off
                // the main thread.
                withContext(Dispatchers.Default) {
                    loadComparisonReportsCall(user, beforeId, before, afterId, after, observations)
                }
            }.onSuccess { ready ->
                if (token == comparisonReportRequestToken) {
                    _comparisonReports.value = ready
                }
            }.onFailure { throwable ->
                if (token == comparisonReportRequestToken) {
                    _comparisonReports.value = ComparisonReportsState.Failure(
                        beforeId = beforeId,
                        afterId = afterId,
                        cause = throwable,
                    )
                }
            }
        }
    }

    /**
     * Trims the name and silently rejects a blank one. The trimmed name is passed to the
     * suspending saveUser along with the entity.
     */
    fun saveUser(user: UserEntity) {
        val normalizedName = user.fullName.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        viewModelScope.launch {
            saveUser(user, normalizedName)
        }
    }

    fun deleteUser(user: UserEntity) {
        // Refuses to delete the user currently being measured, and ignores a second request while
        // one is pending.
        if (activeSession?.userId == user.id || !pendingUserDeletions.add(user.id)) return
        viewModelScope.launch {
            try {
                // Checked again inside the coroutine because a measurement may have started before
                // it ran.
                if (activeSession?.userId == user.id) return@launch
                val measurements = dao.getMeasurementsForUser(user.id)
                // Only measurements that have a cloud id need a remote delete. With none, the user
                // is deleted locally straight away.
                val cloudMeasurements = measurements.filter { it.cloudId != null }
                if (cloudMeasurements.isNotEmpty()) {
                    // Cloud copies are removed first; the local user is kept if that fails.
                    if (!startCloudOperation(CloudOperation.Deleting)) return@launch
                    val deletion = runCatching {
                        withContext(Dispatchers.IO) {
                            deleteUserCall(cloudMeasurements)
                        }
                    }
                    deletion.exceptionOrNull()?.let { error ->
                        finishCloudFailure(error)
                        return@launch
                    }
                    finishCloudOperation()
                }
                // The remote call suspended for a while, so this re-checks that no measurement for
                // this user started in the meantime.
                if (activeSession?.userId == user.id) return@launch
                dao.deleteUser(user)
            } finally {
                // Runs on every exit path, including the early returns, so the user can be deleted
                // again later.
                pendingUserDeletions.remove(user.id)
            }
        }
    }

    /**
     * Wellness-center mode can be on only while an activation exists. Enabling it without one
     * stores and publishes false.
     */
    fun setWellnessCenterMode(enabled: Boolean) {
        val effective = _cloudUiState.value.activation != null && enabled
        appPreferences.wellnessCenterModeEnabled = effective
        _cloudUiState.value = _cloudUiState.value.copy(modeEnabled = effective)
    }

    fun refreshActivations() {
        // Updating the clock first makes measurementAuthorized notice a local expiry even if no
        // network validation follows.
        _activationClock.value = System.currentTimeMillis()
        refreshWellnessCenterActivation()
        refreshPersonalLicenseActivation()
    }

    /**
     * Validates the stored wellness-center activation with the server. It skips when there is
     * none, when a user-started cloud operation is running, or when a validation is already in
     * flight.
     */
    fun refreshWellnessCenterActivation() {
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        if (state.operation != null || wellnessCenterValidationJob?.isActive == true) return
        wellnessCenterValidationJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    refreshWellnessCenterActivation(activation)
                }
            }.onSuccess { refreshed ->
                val latest = _cloudUiState.value
                // Apply the result only while the same activation is still installed.
                if (latest.activation?.deviceToken == activation.deviceToken) {
                    // The refreshed activation is persisted together with the mode flag as it is
                    // now, so a toggle made during validation is kept.
                    appPreferences.saveWellnessCenterActivation(refreshed, latest.modeEnabled)
                    _cloudUiState.value = latest.copy(activation = refreshed)
                }
            }.onFailure { error ->
                handleActivationValidationFailure(error, activation.deviceToken)
            }
        }
    }

    private fun refreshPersonalLicenseActivation() {
        val current = _personalLicenseUiState.value
        val activation = current.activation ?: return
        val now = System.currentTimeMillis()
        // An activation that is no longer valid is removed locally without a network call, and an
        // Expired failure is shown.
        if (!activation.isValidAt(now)) {
            appPreferences.clearPersonalLicenseActivation()
            _personalLicenseUiState.value = PersonalLicenseUiState(
                notice = PersonalLicenseNotice.Failure(PersonalLicenseErrorKind.Expired)
            )
            return
        }
        if (current.operation != null || personalLicenseValidationJob?.isActive == true) return

        personalLicenseValidationJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { refreshPersonalLicenseActivation(activation) }
            }.onSuccess { refreshed ->
                // Ignore the result if the licence was replaced while validating
                val stateBeforeSave = _personalLicenseUiState.value
                if (stateBeforeSave.activation?.deviceToken != activation.deviceToken) return@onSuccess
                appPreferences.savePersonalLicenseActivation(refreshed)
                _personalLicenseUiState.value = stateBeforeSave.copy(activation = refreshed)
                // A confirmed personal licence resets the wellness-center UI state to its default,
                // as activatePersonalLicense does. Neither activation flow keeps the other's UI
                // state.
                _cloudUiState.value = CloudUiState()
            }.onFailure { error ->
                handlePersonalLicenseValidationFailure(error, activation.deviceToken)
            }
        }
    }

    /**
     * Ignores blank codes and requests made while any cloud or licence operation is running.
     */
    fun activateWellnessCenter(code: String) {
        if (code.isBlank() || !startCloudOperation(CloudOperation.Activating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { requestWellnessCenterActivation(code) }
            }.onSuccess { activation ->
                appPreferences.saveWellnessCenterActivation(activation)
                // A new wellness-center activation clears the personal licence UI state and turns
                // the mode on immediately.
                _personalLicenseUiState.value = PersonalLicenseUiState()
                _cloudUiState.value = CloudUiState(
                    activation,
                    true,
                    notice = CloudNotice.Activated(activation.name)
                )
            }.onFailure { error ->
                finishCloudFailure(error)
            }
        }
    }

    fun activatePersonalLicense(code: String) {
        if (code.isBlank() || !startPersonalLicenseOperation(PersonalLicenseOperation.Activating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { requestPersonalLicenseActivation(code) }
            }.onSuccess { activation ->
                appPreferences.savePersonalLicenseActivation(activation)
                _cloudUiState.value = CloudUiState()
                _personalLicenseUiState.value = PersonalLicenseUiState(
                    activation = activation,
                    notice = PersonalLicenseNotice.Activated(
                        activation.fullName,
                        activation.expiresAtEpochMs
                    )
                )
            }.onFailure { error ->
                finishPersonalLicenseFailure(error)
            }
        }
    }

    /**
     * Local data is cleared only after the server confirms. On failure the activation stays
     * installed and a failure notice is shown.
     */
    fun deactivateWellnessCenter() {
        val activation = _cloudUiState.value.activation ?: return
        if (!startCloudOperation(CloudOperation.Deactivating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { deactivateWellnessCenterCall(activation) }
            }.onSuccess {
                appPreferences.clearWellnessCenterActivation()
                _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
            }.onFailure { error ->
                finishCloudFailure(error)
            }
        }
    }

    /**
     * Same order as deactivateWellnessCenter: the stored licence is removed only after the server
     * call succeeds.
     */
    fun deactivatePersonalLicense() {
        val activation = _personalLicenseUiState.value.activation ?: return
        if (!startPersonalLicenseOperation(PersonalLicenseOperation.Deactivating)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    deactivatePersonalLicense(activation)
                }
                Unit
            }.onSuccess {
                appPreferences.clearPersonalLicenseActivation()
                _personalLicenseUiState.value = PersonalLicenseUiState(
                    notice = PersonalLicenseNotice.Deactivated
                )
            }.onFailure { exception ->
                finishPersonalLicenseFailure(exception)
            }
        }
    }

    /**
     * Needs a non-negative id, an activation and mode enabled. The operation slot must be free, so
     * a second upload is refused while one runs.
     */
    fun uploadMeasurementToCloud(measurementId: Long) {
        if (measurementId < 0) return
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        if (!state.modeEnabled || !startCloudOperation(CloudOperation.Uploading)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    uploadMeasurementToCloudCoroutine(measurementId, activation)
                }
            }.onSuccess { (reportNumber, _) ->
                _cloudUiState.value = _cloudUiState.value.copy(
                    operation = null,
                    notice = CloudNotice.Uploaded(reportNumber!!)
                )
            }.onFailure { exception ->
                finishCloudFailure(exception)
            }
        }
    }

    fun restoreMeasurementFromCloud(cloudId: String) {
        // Everything except digits is removed, and exactly six digits are required. For example,
        // "123-456" becomes "123456", while "12345" is ignored.
        val normalizedId = cloudId.filter { it.isDigit() }
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        if (!state.modeEnabled || normalizedId.length != 6 || !startCloudOperation(CloudOperation.Retrieving)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    restoreMeasurementFromCloud(activation, normalizedId)
                }
            }.onSuccess { restoredMeasurementId ->
                _cloudUiState.value = _cloudUiState.value.copy(
                    operation = null,
                    notice = CloudNotice.Restored(normalizedId, restoredMeasurementId)
                )
            }.onFailure { exception ->
                finishCloudFailure(exception)
            }
        }
    }

    /**
     * Deletes locally, after first deleting the cloud copy if there is one. A repeated request for
     * the same id while one is pending is ignored.
     */
    fun deleteMeasurement(measurementId: Long) {
        if (!pendingMeasurementDeletions.add(measurementId)) return
        viewModelScope.launch {
        try {
        // An id with no stored row leaves nothing to delete. The finally block still clears the
        // pending mark.
        val measurement = dao.getMeasurement(measurementId) ?: return@launch
        val cloudId = measurement.cloudId
        if (cloudId != null) {
            // A busy operation slot abandons the delete entirely, so the local row is kept.
            if (!startCloudOperation(CloudOperation.Deleting)) return@launch
            runCatching { withContext(Dispatchers.IO) { deleteMeasurementCall(cloudId, measurement) } }
                .onFailure {
                    finishCloudFailure(it)
                    return@launch
                }
            finishCloudOperation()
        }
        dao.deleteMeasurement(measurement)
        } finally {
            pendingMeasurementDeletions.remove(measurementId)
        }
        }
    }

    /**
     * Called after the UI has shown a notice, so that the notice is not shown again.
     */
    fun consumeCloudNotice() {
        _cloudUiState.value = _cloudUiState.value.copy(
            notice = null,
        )
    }

    fun consumePersonalLicenseNotice() {
        _personalLicenseUiState.value = _personalLicenseUiState.value.copy(
            notice = null,
        )
    }

    /**
     * Begins a measurement for the selected user. It needs a known user, a current activation and
     * a Ready connection, and it refuses while recording, saving, a session is active or the user
     * is being deleted.
     */
    fun startMeasurement() {
        val userId = _selectedUserId.value ?: return
        val user = users.value.firstOrNull { it.id == userId } ?: return
        // Start only with a valid activation, a ready device and no session in progress.
        if (!isMeasurementAuthorized(
                _cloudUiState.value.activation,
                _personalLicenseUiState.value.activation,
                System.currentTimeMillis(),
            ) ||
            connection.value !is BleConnectionState.Ready ||
            _liveScan.value.isRecording ||
            saving ||
            activeSession != null ||
            pendingUserDeletions.contains(userId)
        ) return
        // Each session takes the next token. Jobs and stop retries compare against it to ignore
        // work from an earlier session.
        val token = nextSessionToken + 1
        nextSessionToken = token
        latestSessionToken = token
        val startedAt = System.currentTimeMillis()
        // The user's age is fixed at the start time and used later by provisional analysis.
        activeSession = MeasurementSession(token, userId, startedAt, user.ageAt(startedAt))
        // All per-session buffers, counters and jobs are reset before the start command is
        // written, so packets for the new session never mix with state left from the previous one.
        stopJob?.cancel(); saveJob?.cancel(); allSamples.clear(); calibrationSamples.clear(); rrCapture.reset(); scanHeartbeatCounter.reset()
        parser.reset(); detector.reset(250); recordingStartedAt = activeSession?.startedAtEpochMs ?: System.currentTimeMillis()
        lastSequence = null; expectedPackets = 0; receivedPackets = 0; cleanSamples = 0
        receivedSamples = 0; saving = false; lastProvisionalRrCount = 0; calibrationReceivedSampleCount = 0; lastCalibrationEvaluationSampleCount = 0; startCommandRetries = 0; calibrationSampleRateHz = 250; calibrationJob?.cancel(); provisionalJob?.cancel(); lastVisibleStateAtEpochMs = 0
        validPacketCount = 0; notificationCount = 0; receivedByteCount = 0; lastDataAtEpochMs = null; legacyStatusDetected = false; heartbeatEventCount = 0; lastHeartbeatAtEpochMs = null; detectorSampleRateHz = 250; analysisSampleStartIndex = 0; analysisStartedAtEpochMs = 0
        _liveScan.value = LiveScanState(
            isRecording = true,
            isCalibrating = true,
            measurementUserId = userId,
            startedAtEpochMs = recordingStartedAt,
            sampleRateHz = 250,
        )
        // Whether the first write succeeded is recorded. If it failed, the timer below retries.
        val written = bleClient.write(BleEcgProtocol.startCommand())
        _liveScan.value = _liveScan.value.copy(startCommandSent = written)
        timerJob?.cancel()
        // Ticks every 250 ms while recording. It re-sends the start command when no data arrives
        // and publishes elapsed time and transport counters.
        timerJob = viewModelScope.launch {
            while (_liveScan.value.isRecording) {
                delay(250L)
                val elapsed = System.currentTimeMillis() - recordingStartedAt
                // Retries happen when elapsed time reaches 2 s, 4 s and 6 s: with 0 retries made
                // the threshold is 2,000 ms, with 1 it is 4,000 ms, with 2 it is 6,000 ms.
                if (_liveScan.value.validPacketCount == 0 &&
                    // Resend the start command every 2 s, at most three times.
                    startCommandRetries < 3 &&
                    elapsed >= (startCommandRetries + 1) * 2_000L
                ) {
                    startCommandRetries += 1
                    if (bleClient.write(BleEcgProtocol.startCommand()))
                        _liveScan.value = _liveScan.value.copy(startCommandSent = true)
                }
                // After three retries and 8 s with no valid packet, the session is aborted without
                // saving and the device is disconnected.
                if (_liveScan.value.validPacketCount == 0 &&
                    startCommandRetries >= 3 &&
                    elapsed >= 8_000L
                ) {
                    // No data after all retries: give up on this session.
                    abortMeasurement(token)
                    bleClient.disconnect()
                    break
                }
                // Counters updated by the notification path are copied into the live state on each
                // tick.
                _liveScan.value = _liveScan.value.copy(
                    elapsedMs = elapsed,
                    notificationCount = notificationCount,
                    receivedByteCount = receivedByteCount,
                    lastDataAtEpochMs = lastDataAtEpochMs,
                    legacyStatusDetected = legacyStatusDetected,
                )
            }
        }
    }

    /**
     * A user-initiated stop. Only the automatic path makes the save announce completion on
     * automaticScanCompletions.
     */
    fun stopMeasurement() = stopMeasurement(MeasurementStopReason.Manual)
    private fun completeMeasurementAutomatically() = stopMeasurement(
        MeasurementStopReason.AutomaticTargetReached
    )

    /**
     * The stop command goes out before finishMeasurement changes state. Stopping is ignored when
     * nothing is recording, a save is running or no session exists.
     */
    private fun stopMeasurement(reason: MeasurementStopReason) {
        val current = _liveScan.value
        if (!current.isRecording || saving) return
        val session = activeSession ?: return
        val token = session.token
        bleClient.write(BleEcgProtocol.stopCommand())
        finishMeasurement(reason)
        // Resend the stop command while the same session stays stopped, then disconnect.
        stopJob?.cancel()
        stopJob =
            viewModelScope.launch {
                // Re-sends stop three times, 120 ms apart. It quits if a new session has taken the
                // token or recording has restarted. After a further 200 ms it disconnects, about
                // 560 ms in all.
                repeat(3) {
                    delay(120L)
                    if (latestSessionToken != token || _liveScan.value.isRecording) return@launch
                    bleClient.write(BleEcgProtocol.stopCommand())
                }
                delay(200L)
                if (latestSessionToken == token && !_liveScan.value.isRecording) {
                    bleClient.disconnect()
                }
            }
    }

    /**
     * Returns the live screen to an empty state after the result has been viewed.
     */
    fun clearCompletedMeasurement() {
        _liveScan.value = LiveScanState()
    }

    /**
     * Loads a stored measurement into the live state for viewing. It does nothing while a
     * measurement is recording, saving or active.
     */
    fun loadMeasurement(
        id: Long,
        onLoaded: () -> Unit = {},
    ) {
        if (_liveScan.value.isRecording || saving || activeSession != null) return
        viewModelScope.launch {
            // The same guard is repeated after every suspension point, because a measurement could
            // start while the database or analysis work was running.
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            val measurement = dao.getMeasurement(id) ?: return@launch
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            val beats = MeasurementCodec.decodeRr(measurement.rrIntervals).toList()
            val markers = MeasurementCodec.decodeRrClassifications(measurement.rrClassifications).toList()
            val stored = MeasurementCodec.decodeDynamics(measurement.physiologicalDynamics)
            // Older rows without stored physiological dynamics have them rebuilt from the RR data
            // on the Default dispatcher.
            val dynamics =
                if (stored.physiological.isEmpty()) {
                    withContext(Dispatchers.Default) {
                        loadMeasurementDynamicsCall(measurement, beats, markers)
                    }
                } else {
                    stored.physiological
                }
            // The user's age at the moment the measurement was captured.
            val birthUser = dao.getUser(measurement.userId)
            // When the user row is gone, age 35 is used so the indices can still be computed.
            val ageAtCapture = birthUser?.ageAt(measurement.startedAtEpochMs) ?: 35
            val indices =
                withContext(Dispatchers.Default) {
                    loadMeasurementHistoricalCoreCall(measurement, ageAtCapture)
                }
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            // Selecting the measurement's owner keeps the user lists consistent with the loaded
            // result.
            _selectedUserId.value = measurement.userId
            _liveScan.value =
                LiveScanState(
                    measurementUserId = measurement.userId,
                    startedAtEpochMs = measurement.startedAtEpochMs,
                    elapsedMs = measurement.durationMs,
                    sampleRateHz = measurement.sampleRateHz,
                    coherenceState = stored.coherence.lastOrNull()?.state ?: CoherenceState.Initializing,
                    visibleSamples = MeasurementCodec.decodeSamples(measurement.rawEcg),
                    rrIntervalsMs = beats,
                    rrClassifications = markers,
                    heartRateBpm = measurement.heartRateBpm,
                    reliabilityPercent = measurement.reliabilityPercent,
                    provisionalIndices = ProvisionalIndices(
                        vri = indices.vri,
                        nri = indices.nri,
                        fsi = indices.fsi,
                        psi = indices.psi,
                        api = indices.api,
                    ),
                    coherenceDynamics = stored.coherence,
                    physiologicalDynamics = dynamics,
                    completedResult = measurement.toHrvResult(),
                    savedMeasurementId = measurement.id,
                    savedBiologicalAge = measurement.biologicalAge,
                    savedReportSnapshot = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot),
                    savedDailyForecastValues = ReportSnapshotCodec.decodeForecast(measurement.dailyForecastValues),
                )
            // Called only when the measurement was actually published. The early returns skip it.
            onLoaded()
        }
    }

    /**
     * Writes the report for the currently shown saved measurement. There is no saved id to use
     * while recording, and a request made while one is generating is ignored.
     */
    fun createReport(
        context: Context,
        onReady: (File) -> Unit,
    ) {
        val measurementId = _liveScan.value.savedMeasurementId ?: return
        if (_reportExportState.value == ReportExportState.Generating) return
        viewModelScope.launch {
            _reportExportState.value = ReportExportState.Generating
            runCatching {
                withContext(Dispatchers.IO) {
                    createReport(measurementId, context)
                }
            }.onSuccess { report ->
                _reportExportState.value = ReportExportState.Success
                // The callback runs in viewModelScope after the state shows Success, so the UI can
                // open the file straight away.
                onReady(report)
            }.onFailure { exception ->
                _reportExportState.value = ReportExportState.Failure(exception)
            }
        }
    }

    /**
     * The export counter lets a change of user or comparison discard a finished export instead of
     * publishing it.
     */
    fun createComparisonReport(context: Context, userId: Long, beforeId: Long, afterId: Long, onReady: (File) -> Unit) {
        if (_comparisonExportState.value == ReportExportState.Generating) return
        val exportToken = ++comparisonExportToken
        viewModelScope.launch {
            _comparisonExportState.value = ReportExportState.Generating
            runCatching {
                withContext(Dispatchers.IO) {
                    createComparisonReport(beforeId, afterId, userId, context)
                }
            }.onSuccess { file ->
                if (exportToken == comparisonExportToken) {
                    _comparisonExportState.value = ReportExportState.Success
                    onReady(file)
                }
            }.onFailure { error ->
                if (exportToken == comparisonExportToken) {
                    _comparisonExportState.value = ReportExportState.Failure(error)
                }
            }
        }
    }

    /**
     * Handles one ECG packet during recording. It feeds calibration, counts packet loss, fills
     * gaps, runs the local R-peak detector when it is the RR source, and publishes a throttled
     * live state.
     */
    internal fun acceptPacket(packet: BiosignalPacket) {
        // Packets outside 100–2000 Hz and packets arriving when not recording are dropped without
        // counting.
        if (!_liveScan.value.isRecording || packet.sampleRateHz !in 100..2000) return
        // Packets that report no valid ECG source only update counters and the unavailable flag.
        if (!packet.ecgSourceValid) {
            acceptUnavailableEcgPacket()
            return
        }
        // During calibration every packet is also copied into the calibration buffer, before the
        // sequence check.
        if (_liveScan.value.isCalibrating) collectCalibrationPacket(packet)
        val sequence = lastSequence
        val expectedAdvance = boundedEcgSequenceAdvance(
            current = packet.sequence,
            previous = sequence,
            maximumForwardAdvance = 500
        )
        // A repeated sequence number is a duplicate. It changes neither counters nor buffers.
        if (expectedAdvance == null) {
            return
        }
        // Packet-level loss: previous 100 and current 103 add 3 expected packets and 1 received
        // packet.
        expectedPackets += expectedAdvance
        receivedPackets += 1
        lastSequence = packet.sequence
        // Preserve the relative timebase across intentionally bounded missing spans
        // without storing an unbounded number of fabricated samples in memory.
        val missingSamples = (expectedAdvance - 1).coerceAtLeast(0) * 4
        if (missingSamples > 0) {
            val fillSample = allSamples.lastOrNull() ?: packet.ecgSamples.firstOrNull() ?: 0
            // Filler repeats the last stored sample, or this packet's first sample, and is capped
            // at 2,000 samples. The detector is still told to skip the full gap so its sample
            // clock stays correct.
            repeat(missingSamples.coerceAtMost(2_000)) { allSamples.add(fillSample) }
            if (!rrCapture.usingDeviceTransport) detector.skipSamples(missingSamples)
        }
        // Bit 0 marks a packet whose samples still count as received but never as clean, which
        // lowers reliability.
        val marked = packet.flags and 1 != 0
        receivedSamples += packet.ecgSamples.size
        if (!marked) cleanSamples += packet.ecgSamples.count { sample ->
            packet.isCleanEcgSample(sample)
        }
        validPacketCount += 1
        allSamples.addAll(packet.ecgSamples.asList())
        // The detector's rate is changed only before any interval has been captured. After that
        // the rate stays fixed for the session.
        if (detectorSampleRateHz != packet.sampleRateHz && getRrIntervals().isEmpty()) {
            // The detector has no accepted local interval yet, so changing its calibration
            // cannot split a measured rhythm into incompatible timebases.
            detector.reset(packet.sampleRateHz)
            detectorSampleRateHz = packet.sampleRateHz
        }
        // The local detector produces RR intervals only after calibration has begun the capture,
        // and only while device RR packets have not taken over.
        if (!rrCapture.usingDeviceTransport && rrCapture.started) {
            detector.accept(packet.ecgSamples).forEach { interval ->
                rrCapture.acceptLocal(interval)
            }
        }

        // For example, 95 of 100 expected packets gives 0.95, and 900 clean of 1,000 received
        // samples gives 0.9, so reliability is 85.5%.
        val packetRatio = if (expectedPackets == 0L) 0.0 else receivedPackets.toDouble() / expectedPackets
        val quality = packetRatio * if (receivedSamples == 0L) 0.0 else cleanSamples.toDouble() / receivedSamples
        val reliability = (quality * 100).coerceIn(0.0, 100.0)
        // The provisional heart rate uses the accepted beats of the last 12 intervals.
        val canonicalWindow = 12
        // Takes up to the last 12 intervals. Classifications are used only when they line up
        // one-to-one with the intervals.
        val windowIntervals = getRrIntervals().takeLast(canonicalWindow.coerceAtMost(getRrIntervals().size))
        val windowClassifications = if (getRrClassifications().size == getRrIntervals().size) {
            getRrClassifications().takeLast(canonicalWindow.coerceAtMost(getRrIntervals().size))
        } else emptyList()
        val accepted = HrvAnalyzer.acceptedIntervals(
            windowIntervals,
            windowClassifications
        ).takeLast(8)
        // The heart rate is the mean of the last 8 accepted intervals: a mean of 800 ms gives
        // 60,000 / 800 = 75 bpm. With no accepted interval it is null.
        val rate = accepted.takeIf { it.isNotEmpty() }?.let { 60_000.0 / it.average() }
        scheduleProvisionalAnalysis(reliability)
        val acceptedEvent = System.currentTimeMillis()
        val heartbeatChanged = registerAcceptedHeartbeatEvent(acceptedEvent)
        val current = _liveScan.value
        val coherenceState = analysisCoherenceState(packet)
        val stateChanged = current.coherenceState != coherenceState ||
            current.ecgSourceAvailable != true
        // Publishes when the heartbeat count changed, when 80 ms have passed since the last
        // update, or when the coherence state or source availability changed. This limits UI
        // updates at high packet rates.
        if (heartbeatChanged || acceptedEvent - lastVisibleStateAtEpochMs >= 80L || stateChanged) {
            lastVisibleStateAtEpochMs = acceptedEvent
            val requiredCalibrationSamples = EcgCalibration.requiredSamples(calibrationSampleRateHz)
            val dynamicsPoint = CoherenceDynamicsPoint(getRrIntervals().size, coherenceState)
            // Coherence dynamics are frozen during calibration. Afterwards a point is appended
            // only when the RR count or the state differs from the last point, keeping at most 299
            // points.
            val sampledDynamics = if (current.isCalibrating) current.coherenceDynamics else {
                val latest = current.coherenceDynamics.lastOrNull()
                if (latest?.rrCount == dynamicsPoint.rrCount && latest.state == dynamicsPoint.state) {
                    current.coherenceDynamics
                } else (current.coherenceDynamics + dynamicsPoint).takeLast(299)
            }
            // Calibration progress is received over required samples. If requiredSamples returned
            // 2,500 and 1,250 had arrived, it would be 0.5, and it is clamped to at most 1.
            _liveScan.value = current.copy(
                calibrationProgress = if (current.isCalibrating) {
                    (calibrationReceivedSampleCount.toFloat() / requiredCalibrationSamples).coerceIn(0f, 1f)
                } else current.calibrationProgress,
                elapsedMs = acceptedEvent - recordingStartedAt,
                sampleRateHz = packet.sampleRateHz,
                notificationCount = notificationCount,
                receivedByteCount = receivedByteCount,
                receivedSampleCount = receivedSamples,
                validPacketCount = validPacketCount,
                lastDataAtEpochMs = lastDataAtEpochMs,
                legacyStatusDetected = legacyStatusDetected,
                heartRateBpm = rate,
                reliabilityPercent = reliability,
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                visibleSamples = liveEcgDisplayWindow(
                    samples = allSamples,
                    analysisStartIndex = analysisSampleStartIndex,
                    startFromAnalysisStart = !current.isCalibrating,
                    maxSamples = 5_000
                ),
                rrIntervalsMs = getRrIntervals().toList(),
                rrClassifications = getRrClassifications().toList(),
                coherenceState = coherenceState,
                coherenceDynamics = sampledDynamics,
                ecgSourceAvailable = true
            )
        }
        // Reaching the RR target stops the scan automatically, on the path that announces
        // completion.
        if (rrCapture.complete) completeMeasurementAutomatically()
    }

    /**
     * Handles one device-reported RR interval. The first accepted one switches rrCapture to device
     * transport, a restart begins a new measured span, and accepted intervals update the live
     * heart rate and RR lists.
     */
    internal fun acceptRrIntervalPacket(packet: RrIntervalPacket) {
        if (!_liveScan.value.isRecording) return
        val wasCalibrating = _liveScan.value.isCalibrating
        // During calibration device events go only to the calibration observer, not to the
        // measured heartbeat count.
        if (wasCalibrating) scanHeartbeatCounter.observeCalibrationDeviceEvent(packet.eventSequence)
        val previousTransport = rrCapture.usingDeviceTransport
        val previousSessionGeneration = rrCapture.restartCount
        // rrCapture decides acceptance from the event sequence, timestamp, interval and artifact
        // flag. A change in its restart count means the device began a new session.
        val accepted = rrCapture.acceptDevice(packet.eventSequence, packet.beatTimestampMs, packet.intervalMs, packet.artifactAccepted)
        val switchedSource = !previousTransport && rrCapture.usingDeviceTransport
        val restartedSession = rrCapture.restartCount != previousSessionGeneration
        // Device transport supersedes the detector-driven provisional worker.
        if (switchedSource) {
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
        }
        if (!wasCalibrating) {
            // Calibration events never enter the measured-session heartbeat counter.
            if (switchedSource || restartedSession) {
                scanHeartbeatCounter.restartAtDeviceEvent(packet.eventSequence)
            } else {
                scanHeartbeatCounter.acceptDeviceEvent(packet.eventSequence)
            }
        }
        // The previous count lets the code tell whether the displayed heartbeat count actually
        // changed.
        val previousHeartbeatEvents = heartbeatEventCount
        // Calibration is a separate surface and must never inherit or display a
        // pulse diagnostic captured during an earlier measured session.
        heartbeatEventCount = if (wasCalibrating) {
            0
        } else rrCapture.relevantHeartbeatCount.coerceAtMost(300)
        val heartbeatChanged = heartbeatEventCount != previousHeartbeatEvents
        val now = System.currentTimeMillis()
        if (heartbeatChanged) lastHeartbeatAtEpochMs = now
        if (restartedSession) {
            // The current ECG/device timestamp owner changed, so captured samples and
            // R peaks are no longer one continuous measuring session.
            analysisSampleStartIndex = allSamples.size
            analysisStartedAtEpochMs = now
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
            _liveScan.value = _liveScan.value.copy(
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                visibleSamples = ShortArray(0),
                rrIntervalsMs = emptyList(),
                rrClassifications = emptyList(),
                heartRateBpm = null,
                provisionalIndices = null,
                coherenceDynamics = emptyList(),
                physiologicalDynamics = emptyList()
            )
        }
        // A rejected interval only refreshes the heartbeat display, unless the restart branch
        // above already published.
        if (!accepted) {
            if (heartbeatChanged && !restartedSession) {
                _liveScan.value = _liveScan.value.copy(
                    elapsedMs = now - recordingStartedAt,
                    heartbeatEventCount = heartbeatEventCount,
                    lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs
                )
            }
            return
        } else {
            // The first interval of a span backdates the analysis start by its own length: at
            // 10,000 ms with an 800 ms interval the start becomes 9,200 ms.
            if (getRrIntervals().size == 1) analysisStartedAtEpochMs = now - packet.intervalMs
            val windowIntervals = getRrIntervals().takeLast(12.coerceAtMost(getRrIntervals().size))
            val windowClassifications =
                getRrClassifications().takeLast(12.coerceAtMost(getRrIntervals().size))
            val accepted = HrvAnalyzer.acceptedIntervals(
                windowIntervals,
                windowClassifications
            ).takeLast(8)
            val rate = accepted.takeIf { it.isNotEmpty() }?.let { 60_000.0 / it.average() }
            val current = _liveScan.value
            _liveScan.value = current.copy(
                elapsedMs = now - recordingStartedAt,
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                rrIntervalsMs = getRrIntervals().toList(),
                rrClassifications = getRrClassifications().toList(),
                heartRateBpm = rate,
                // The first interval of a session starts a fresh physiological dynamics series.
                physiologicalDynamics = if (getRrIntervals().size == 1) emptyList() else current.physiologicalDynamics
            )
            // Uses the reliability already in the state, because device RR packets carry no
            // samples from which to recompute it.
            scheduleProvisionalAnalysis(current.reliabilityPercent)
        }
        if (rrCapture.complete) completeMeasurementAutomatically()
    }

    /**
     * Collects calibration samples and, once enough have arrived, evaluates them in the
     * background. A stable evaluation ends calibration and starts RR capture.
     */
    private fun collectCalibrationPacket(packet: BiosignalPacket) {
        // A change of sample rate discards everything gathered so far and restarts collection at
        // the new rate.
        if (calibrationSampleRateHz != packet.sampleRateHz) {
            calibrationSamples.clear()
            calibrationSampleRateHz = packet.sampleRateHz
            calibrationReceivedSampleCount = 0L
            lastCalibrationEvaluationSampleCount = 0L
            calibrationJob?.cancel()
        }
        calibrationSamples.addAll(packet.ecgSamples.asList())
        calibrationReceivedSampleCount += packet.ecgSamples.size
        // Keep the calibration window plus two seconds of extra history.
        val calibrationSamplesToKeep =
            EcgCalibration.requiredSamples(packet.sampleRateHz) +
                packet.sampleRateHz * 2
        // The oldest samples are removed from the front so the buffer holds at most the window
        // plus 2 × rate samples, 500 extra at 250 Hz.
        if (calibrationSamples.size > calibrationSamplesToKeep) {
            calibrationSamples.subList(
                0,
                calibrationSamples.size - calibrationSamplesToKeep
            ).clear()
        }
        // Evaluation waits until the total received reaches one full calibration window.
        if (
            calibrationReceivedSampleCount < EcgCalibration.requiredSamples(packet.sampleRateHz)
        ) {
            return
        }
        // Re-evaluate after at least half a second of new samples (or one packet).
        val evaluationStrideSamples = (packet.sampleRateHz / 2).coerceAtLeast(packet.ecgSamples.size)
        val newSamplesSinceLastEvaluation =
            calibrationReceivedSampleCount - lastCalibrationEvaluationSampleCount
        // Only one evaluation runs at a time. A skipped stride is covered by the next packet,
        // because the counter was not advanced.
        if (newSamplesSinceLastEvaluation < evaluationStrideSamples ||
            calibrationJob?.isActive == true
        ) {
            return
        }
        lastCalibrationEvaluationSampleCount = calibrationReceivedSampleCount
        val requiredSamples = EcgCalibration.requiredSamples(packet.sampleRateHz)
        val window = calibrationSamples.takeLast(requiredSamples)
        // The recording start time identifies the session, so a result arriving after a stop or
        // restart is ignored.
        val sessionStartedAt = recordingStartedAt
        calibrationJob = viewModelScope.launch {
            val calibration = withContext(Dispatchers.Default) {
                EcgCalibration.evaluate(window, packet.sampleRateHz)
            }
            if (!_liveScan.value.isRecording || recordingStartedAt != sessionStartedAt) {
                return@launch
            }
            // detectedRr.size + 1 converts intervals into beats: n intervals are bounded by n + 1
            // beats.
            _liveScan.value = _liveScan.value.copy(
                calibrationSignalRange = calibration.signalRange.roundToInt(),
                calibrationDetectedBeats = calibration.detectedRr.size + 1
            )
            // An unstable result keeps calibrating. The next evaluation happens one stride later.
            if (!calibration.stable) {
                return@launch
            }
            // The detector is primed with the calibration baseline and noise only when it will be
            // the RR source and has captured nothing yet.
            if (!rrCapture.usingDeviceTransport && getRrIntervals().isEmpty()) {
                detector.reset(packet.sampleRateHz)
                detectorSampleRateHz = packet.sampleRateHz
                detector.prime(calibration.baseline, calibration.noise)
            }
            // From here rrCapture.started is true, so acceptPacket starts feeding the detector and
            // device intervals start counting.
            rrCapture.begin()
            scanHeartbeatCounter.begin()
            // Analysis samples begin at the current end of allSamples, so calibration samples are
            // never displayed after this or saved.
            analysisSampleStartIndex = allSamples.size
            analysisStartedAtEpochMs = System.currentTimeMillis()
            heartbeatEventCount = 0
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
            _liveScan.value = _liveScan.value.copy(
                isCalibrating = false,
                calibrationProgress = 1f,
                heartbeatEventCount = 0,
                lastHeartbeatAtEpochMs = null,
                rrIntervalsMs = emptyList(),
                visibleSamples = ShortArray(0),
                provisionalIndices = null,
                provisionalAura = null,
                provisionalChakras = emptyList(),
                physiologicalDynamics = emptyList()
            )
        }
    }

    /**
     * Counts heartbeats for the local-detector path only. Device transport updates the count in
     * acceptRrIntervalPacket, and calibration never counts. Returns whether the count changed.
     */
    private fun registerAcceptedHeartbeatEvent(now: Long): Boolean {
        if (rrCapture.usingDeviceTransport || _liveScan.value.isCalibrating) return false
        val count = rrCapture.relevantHeartbeatCount.coerceAtMost(300)
        if (count == heartbeatEventCount) return false
        heartbeatEventCount = count
        lastHeartbeatAtEpochMs = now
        return true
    }

    private fun analysisCoherenceState(packet: BiosignalPacket): CoherenceState {
        // Both bits are read from the packet flags to tell where the packet's beats were detected.
        val ppgBeatSource = packet.flags and BleEcgProtocol.FLAG_PPG_BEAT_SOURCE != 0
        val ecgBeatSource = packet.flags and BleEcgProtocol.FLAG_DIGITAL_HEARTBEAT_ECG_SOURCE != 0
        // A packet whose beats come from PPG and not from the ECG is reported as Initializing
        // whatever its own coherence state is.
        return if (ppgBeatSource && !ecgBeatSource) {
            CoherenceState.Initializing
        } else {
            packet.coherenceState
        }
    }

    /**
     * Runs a provisional analysis of the RR data captured so far in the background and appends its
     * indices as a physiological dynamics point.
     */
    private fun scheduleProvisionalAnalysis(reliability: Double) {
        // Nothing new since the last scheduling, so the analysis is not repeated for the same RR
        // count.
        if (getRrIntervals().size == lastProvisionalRrCount) return
        val acceptedRrCount =
            HrvAnalyzer.acceptedIntervals(getRrIntervals(), getRrClassifications()).size
        // Needs at least 8 accepted intervals. If a job is still running the request is skipped
        // without recording the count, so the next packet retries.
        if (acceptedRrCount < 8 || provisionalJob?.isActive == true) return
        lastProvisionalRrCount = getRrIntervals().size
        val intervals = getRrIntervals().toList()
        val classifications = getRrClassifications().toList()
        // Device-reported intervals are scaled by 1.0052 in analysis. Detector intervals are used
        // unscaled, matching the scale applied in finishMeasurement.
        val factor = if (rrCapture.usingDeviceTransport) 1.0052 else 1.0
        val acceptedCount = HrvAnalyzer.acceptedIntervals(intervals, classifications).size
        val sessionStartedAt = recordingStartedAt
        val age = activeSession?.calendarAge
        provisionalJob = viewModelScope.launch {
            val provisional = withContext(Dispatchers.Default) {
                scheduleProvisionalAnalysis(
                    intervals,
                    reliability,
                    classifications,
                    factor,
                    age,
                    acceptedCount
                )
            }
            // The result is dropped if recording stopped or a new session started while the
            // analysis ran.
            if (!_liveScan.value.isRecording || recordingStartedAt != sessionStartedAt) {
                return@launch
            }
            _liveScan.value = _liveScan.value.copy(
                provisionalIndices = provisional.indices,
                provisionalAura = provisional.aura ?: _liveScan.value.provisionalAura,
                provisionalChakras = provisional.chakras,
                physiologicalDynamics = (
                    _liveScan.value.physiologicalDynamics +
                        PhysiologicalDynamicsPoint(acceptedCount, provisional.indices)
                    ).takeLast(299)
            )
        }
    }

    /**
     * Ends the session without saving. Only the session with this token can be aborted. Buffers
     * stay as they are until the next startMeasurement clears them.
     */
    internal fun abortMeasurement(sessionToken: Long) {
        val session = activeSession
        if (session == null || session.token != sessionToken) return
        timerJob?.cancel()
        calibrationJob?.cancel()
        provisionalJob?.cancel()
        saveJob?.cancel()
        saving = false
        activeSession = null
        _liveScan.value = _liveScan.value.copy(
            isRecording = false,
            isCalibrating = false
        )
    }

    // Stops the running jobs, then analyses and stores the captured RR data when it is usable.
    private fun finishMeasurement(reason: MeasurementStopReason) {
        // Without a session there is nothing to finish, and a save already running is not started
        // twice.
        val session = activeSession ?: return
        if (saving) {
            return
        }
        // Set before any other work, so stop, start and load are refused while finishing.
        saving = true

        timerJob?.cancel()
        calibrationJob?.cancel()
        provisionalJob?.cancel()
        _liveScan.value = _liveScan.value.copy(
            isRecording = false,
            isCalibrating = false,
            isFinalizing = true,
        )

        // The analysis start is clamped into range, so a stale index can never make the subList
        // call fail.
        val analysisStartIndex = analysisSampleStartIndex.coerceIn(0, allSamples.size)
        val analysisSamples = allSamples.subList(analysisStartIndex, allSamples.size).toShortArray()
        val rrIntervals = getRrIntervals().toList()
        val rrBreakBeforeIndices = rrCapture.breakBeforeIndices.toList()
        val rrClassifications = getRrClassifications().toList()
        val previousCoherenceDynamics = _liveScan.value.coherenceDynamics
        val finalCoherence = _liveScan.value.coherenceState
        val previousPhysiologyDynamics = _liveScan.value.physiologicalDynamics
        val reliabilityPercent = _liveScan.value.reliabilityPercent
        val sampleRateHz = _liveScan.value.sampleRateHz
        val rrDurationScale =
            if (rrCapture.usingDeviceTransport) 1.0052 else 1.0
        val calibratedRrCount = HrvAnalyzer.acceptedIntervals(rrIntervals, rrClassifications).size
        // Detector captures are always usable. Device captures are usable only when no device
        // events were left unresolved and exactly 299 intervals were collected.
        val calibratedRecordingUsed =
            !rrCapture.usingDeviceTransport ||
                (rrCapture.unresolvedMissingEvents == 0L && rrIntervals.size == 299)
        val startedAt = if (analysisStartedAtEpochMs > 0L) analysisStartedAtEpochMs else session.startedAtEpochMs
        // The duration is the sum of RR intervals times the scale: 299 × 800 ms = 239,200 ms,
        // which becomes 240,444 ms with the 1.0052 scale.
        val durationMs =
            (rrIntervals.fold(0L) { duration, rrMs ->
                duration + rrMs.toLong()
            } * rrDurationScale).roundToInt().toLong()

        // Only a complete capture with enough accepted RR intervals from an available ECG source is analysed.
        if (rrIntervals.size < 299 || calibratedRrCount < 5 ||
            _liveScan.value.ecgSourceAvailable != true || !calibratedRecordingUsed
        ) {
            // A capture that is too short, has no ECG source or cannot be used is dropped. The
            // session ends and the screen leaves finalizing without a result.
            saving = false
            if (activeSession?.token == session.token) {
                activeSession = null
                _liveScan.value = _liveScan.value.copy(isFinalizing = false, measurementUserId = null)
            }
            return
        }

        // Analysis, forecasting and the insert run here, and the finally block releases the
        // session whichever way the job ends.
        saveJob = viewModelScope.launch {
            try {
                // If the user was deleted meanwhile nothing is saved, and the finally block still
                // clears the session.
                val user = dao.getUser(session.userId) ?: return@launch
                val ageYears = user.ageAt(startedAt)
                val analysisEvidence = withContext(Dispatchers.Default) {
                    finishMeasurementAnalyzedCall(
                        rrIntervals = rrIntervals,
                        rawRrIntervals = rrBreakBeforeIndices,
                        reliabilityPercent = reliabilityPercent,
                        learnedRrSpread = rrDurationScale,
                        calendarAge = ageYears,
                    )
                }
                val hrvAnalysis = analysisEvidence.hrv
                val light = analysisEvidence.report

                val aura = withContext(Dispatchers.Default) {
                    finishMeasurementFinalAuraCall(
                        rrIntervals = rrIntervals,
                        rawRrMsSnapshot = rrClassifications,
                        reliabilityPercent = reliabilityPercent,
                        learnedRrSpread = rrDurationScale,
                        calendarAge = ageYears,
                    )
                }
                val provisionalIndices = ProvisionalIndices(
                    vri = light.core.vri,
                    nri = light.core.nri,
                    fsi = light.core.fsi,
                    psi = light.core.psi,
                    api = light.core.api,
                )
                // The saved report requires this model. If it is missing, the !! throws into the
                // catch below and nothing is inserted.
                val sessionModel = light.nortaTraModel!!
                // Reads the value at one index of a named model series and rounds it to an Int.
                fun metric(path: String, index: Int): Int = sessionModel.series(path)
                    .let { values -> (values[index] as Number).toDouble().roundToInt() }
                // One dynamics point per model series entry, placed at accepted RR counts 57, 68,
                // 79 and so on (57 + 11 × index).
                val functionalIndices = sessionModel.series("raw_statistics.functional_condition").mapIndexed { index, _ ->
                    PhysiologicalDynamicsPoint(
                        acceptedRrCount = 57 + index * 11,
                        indices = ProvisionalIndices(
                            vri = metric("raw_statistics.vegetative_regulation", index),
                            nri = metric("raw_statistics.neurohumoral_regulation", index),
                            fsi = metric("raw_statistics.functional_condition", index),
                            psi = metric("raw_statistics.psychoemotional_condition", index),
                            api = metric("raw_statistics.adaptation_possibilities", index),
                        ),
                    )
                }
                val forecastCurrentFsi = light.core.fsi.toDouble()
                // History comes from the stored rows, each with the fsi for the user's age at that
                // row. The new measurement is not inserted yet.
                val valueForecastObservations = dao.getMeasurementComparisonsForUser(user.id)
                    .map { measurement ->
                        DailyForecastObservation(
                            measuredAtEpochMs = measurement.startedAtEpochMs,
                            functionalCondition = measurement
                                .persistedCoreOrAnalyze(user.ageAt(measurement.startedAtEpochMs))
                                .fsi.toDouble(),
                        )
                    }
                val nortaTraForecast = NortaTraForecastAnalyzer.calculate(
                    functionalCondition = forecastCurrentFsi,
                    measuredAtEpochMs = startedAt,
                    history = valueForecastObservations,
                )
                // The model point at the final accepted count is replaced by the final indices.
                // Points are sorted by count and at most 299 are kept.
                val nextPhysiologyDynamics = (
                    functionalIndices.filterNot { point ->
                        point.acceptedRrCount == calibratedRrCount
                    } + PhysiologicalDynamicsPoint(
                        acceptedRrCount = calibratedRrCount,
                        indices = provisionalIndices,
                    )
                ).sortedBy { it.acceptedRrCount }
                    .takeLast(299)

                // Coherence dynamics are merged the same way, with the final coherence state at
                // the final accepted count.
                val nextCoherenceDynamics = (
                    previousCoherenceDynamics.filterNot { point ->
                        point.rrCount == calibratedRrCount
                    } + CoherenceDynamicsPoint(calibratedRrCount, finalCoherence)
                ).sortedBy { it.rrCount }
                    .takeLast(299)
                val samplesByteArray = MeasurementCodec.encodeSamples(analysisSamples.asList())
                // No PPG data is captured here, so the PPG fields are stored empty with a rate of
                // 0.
                val fragmentsByteArray = ByteArray(0)
                val dynamicsAnalysisByteArray =
                    MeasurementCodec.encodeDynamics(nextPhysiologyDynamics, nextCoherenceDynamics)
                val rrByteArray = MeasurementCodec.encodeRr(rrIntervals)
                val rrDiagnosticsByteArray =
                    MeasurementCodec.encodeRrClassifications(rrClassifications)
                val daoLightByteArray = ReportSnapshotCodec.encodeAnalysis(light)
                val daoForecastByteArray = ReportSnapshotCodec.encodeForecast(nortaTraForecast)
                // A fresh cloudRecordUuid is assigned when the row is inserted.
                val measurementId = dao.insertMeasurement(
                    MeasurementEntity(
                        userId = session.userId,
                        startedAtEpochMs = startedAt,
                        durationMs = durationMs,
                        sampleRateHz = sampleRateHz,
                        rawEcg = samplesByteArray,
                        ppgSampleRateHz = 0,
                        rawPpg = fragmentsByteArray,
                        physiologicalDynamics = dynamicsAnalysisByteArray,
                        rrIntervals = rrByteArray,
                        rrClassifications = rrDiagnosticsByteArray,
                        totalRr = hrvAnalysis.totalRr,
                        acceptedRr = hrvAnalysis.acceptedRr,
                        heartRateBpm = hrvAnalysis.heartRateBpm,
                        meanRrMs = hrvAnalysis.meanRrMs,
                        minRrMs = hrvAnalysis.minRrMs,
                        maxRrMs = hrvAnalysis.maxRrMs,
                        sdnnMs = hrvAnalysis.sdnnMs,
                        rmssdMs = hrvAnalysis.rmssdMs,
                        pnn50Percent = hrvAnalysis.pnn50Percent,
                        modeMs = hrvAnalysis.modeMs,
                        amplitudeOfModePercent = hrvAnalysis.amplitudeOfModePercent,
                        variationRangeMs = hrvAnalysis.variationRangeMs,
                        vegetativeBalanceIndex = hrvAnalysis.vegetativeBalanceIndex,
                        vegetativeHeartRhythmIndex = hrvAnalysis.vegetativeHeartRhythmIndex,
                        regulationAdequacyIndicator = hrvAnalysis.regulationAdequacyIndicator,
                        tensionIndex = hrvAnalysis.tensionIndex,
                        vlfPower = hrvAnalysis.vlfPower,
                        lfPower = hrvAnalysis.lfPower,
                        hfPower = hrvAnalysis.hfPower,
                        totalPower = hrvAnalysis.totalPower,
                        lfHfRatio = hrvAnalysis.lfHfRatio,
                        transportQualityPercent = reliabilityPercent,
                        reliabilityPercent = hrvAnalysis.reliabilityPercent,
                        vri = light.core.vri.toDouble(),
                        nri = light.core.nri.toDouble(),
                        fsi = light.core.fsi.toDouble(),
                        psi = light.core.psi.toDouble(),
                        api = light.core.api.toDouble(),
                        biologicalAge = light.biologicalAge,
                        cloudRecordUuid = UUID.randomUUID().toString(),
                        reportSnapshot = daoLightByteArray,
                        dailyForecastValues = daoForecastByteArray,
                    ),
                )
                val active = activeSession
                // The result is published only if this session is still the active one.
                if (active?.token == session.token) {
                    val current = _liveScan.value
                    _liveScan.value = current.copy(
                        isRecording = false,
                        isCalibrating = false,
                        isFinalizing = false,
                        measurementUserId = session.userId,
                        startedAtEpochMs = startedAt,
                        elapsedMs = durationMs,
                        coherenceState = finalCoherence,
                        visibleSamples = analysisSamples,
                        reliabilityPercent = hrvAnalysis.reliabilityPercent,
                        provisionalIndices = provisionalIndices,
                        provisionalAura = aura,
                        provisionalChakras = light.chakras,
                        coherenceDynamics = nextCoherenceDynamics,
                        physiologicalDynamics = nextPhysiologyDynamics,
                        completedResult = hrvAnalysis,
                        savedMeasurementId = measurementId,
                        savedBiologicalAge = light.biologicalAge,
                        savedReportSnapshot = light,
                        savedDailyForecastValues = nortaTraForecast,
                    )
                    // Signals completion only for stop reasons that call for it.
                    if (shouldEmitScanCompletion(reason, measurementId)) {
                        automaticCompletionEvents.trySend(measurementId)
                    }
                }
            } catch (error: Exception) {
                Log.e("BioMatrixScan", "Unable to analyze or save measurement", error)
            } finally {
                val active = activeSession
                if (active?.token == session.token) {
                    val current = _liveScan.value
                    if (current.isFinalizing) {
                        _liveScan.value = current.copy(
                            isFinalizing = false,
                            measurementUserId = if (current.completedResult == null) null else session.userId,
                        )
                    }
                    activeSession = null
                }
                // Cleared for every outcome, so the next measurement can start.
                saving = false
                saveJob = null
            }
        }
    }

    /**
     * Records a packet whose ECG source is unavailable. Updates are throttled to 80 ms only while
     * the state already shows unavailable, so the first change is always published.
     */
    private fun acceptUnavailableEcgPacket() {
        validPacketCount += 1
        val now = System.currentTimeMillis()
        val current = _liveScan.value
        // Throttle repeated updates while the source is already shown as unavailable.
        if (now - lastVisibleStateAtEpochMs < 80L &&
            current.ecgSourceAvailable == false
        ) return
        lastVisibleStateAtEpochMs = now
        _liveScan.value = current.copy(
            elapsedMs = now - recordingStartedAt,
            notificationCount = notificationCount,
            receivedByteCount = receivedByteCount,
            validPacketCount = validPacketCount,
            lastDataAtEpochMs = lastDataAtEpochMs,
            legacyStatusDetected = legacyStatusDetected,
            coherenceState = CoherenceState.Initializing,
            ecgSourceAvailable = false
        )
    }

    /**
     * The cloud and licence flows share a single slot: either may start only when neither has an
     * operation running. Starting also clears any old notice.
     */
    private fun startCloudOperation(operation: CloudOperation): Boolean {
        val state = _cloudUiState.value
        if (state.operation == null && _personalLicenseUiState.value.operation == null) {
            _cloudUiState.value = state.copy(operation = operation, notice = null)
            return true
        }
        return false
    }

    private fun startPersonalLicenseOperation(operation: PersonalLicenseOperation): Boolean {
        val state = _personalLicenseUiState.value
        if (state.operation == null && _cloudUiState.value.operation == null) {
            _personalLicenseUiState.value = state.copy(operation = operation, notice = null)
            return true
        }
        return false
    }

    private fun finishCloudOperation() {
        _cloudUiState.value = _cloudUiState.value.copy(operation = null)
    }

    /**
     * Maps a cloud error to a notice kind, with the first match winning. An invalid activation
     * code is matched by error code before any status check.
     */
    private fun finishCloudFailure(error: Throwable) {
        val kind = when {
            error is CloudApiException && error.errorCode == "invalid_activation_code" ->
                CloudErrorKind.InvalidActivationCode
            error is CloudApiException && error.statusCode == 401 ->
                CloudErrorKind.Unauthorized
            error is CloudApiException && error.statusCode == 404 ->
                CloudErrorKind.NotFound
            error is CloudApiException && error.statusCode == 422 ->
                CloudErrorKind.InvalidData
            // Status 0 is read as a network failure, meaning no HTTP response was received.
            error is CloudApiException && error.statusCode == 0 ->
                CloudErrorKind.Network
            error is CloudApiException ->
                CloudErrorKind.Server
            // error() throws IllegalStateException, so local checks such as "User not found" are
            // reported as invalid data.
            error is IllegalArgumentException || error is IllegalStateException ->
                CloudErrorKind.InvalidData
            else -> CloudErrorKind.Server
        }
        // An unauthorized response while an activation is installed deactivates it locally and
        // shows a Deactivated notice instead of a failure.
        if (kind == CloudErrorKind.Unauthorized && _cloudUiState.value.activation != null) {
            appPreferences.clearWellnessCenterActivation()
            _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
            return
        }
        _cloudUiState.value = _cloudUiState.value.copy(
            operation = null,
            notice = CloudNotice.Failure(kind)
        )
    }

    private fun finishPersonalLicenseFailure(error: Throwable) {
        _personalLicenseUiState.value = _personalLicenseUiState.value.copy(
            operation = null,
            notice = PersonalLicenseNotice.Failure(
                personalLicenseErrorKind(error)
            )
        )
    }

    /**
     * Same mapping as the cloud one, with three licence-specific error codes. Both 401 and 403
     * count as unauthorized, and there is no NotFound case, so 404 is reported as Server.
     */
    private fun personalLicenseErrorKind(error: Throwable): PersonalLicenseErrorKind =
        when {
            error is CloudApiException && error.errorCode == "invalid_activation_code" ->
                PersonalLicenseErrorKind.InvalidActivationCode
            error is CloudApiException && error.errorCode == "activation_code_used" ->
                PersonalLicenseErrorKind.ActivationCodeUsed
            error is CloudApiException && error.errorCode == "license_expired" ->
                PersonalLicenseErrorKind.Expired
            error is CloudApiException && error.statusCode in setOf(401, 403) ->
                PersonalLicenseErrorKind.Unauthorized
            error is CloudApiException && error.statusCode == 422 ->
                PersonalLicenseErrorKind.InvalidData
            error is CloudApiException && error.statusCode == 0 ->
                PersonalLicenseErrorKind.Network
            error is CloudApiException -> PersonalLicenseErrorKind.Server
            error is IllegalArgumentException || error is IllegalStateException ->
                PersonalLicenseErrorKind.InvalidData
            else -> PersonalLicenseErrorKind.Server
        }

    /**
     * Only a 401 or 403 removes the activation. Network and other errors during periodic
     * validation keep it installed.
     */
    private fun handleActivationValidationFailure(
        error: Throwable,
        deviceToken: String
    ) {
        val unauthorized =
            error is CloudApiException && error.statusCode in setOf(401, 403)
        val current = _cloudUiState.value
        // The token check prevents removing an activation that replaced the one being validated.
        if (unauthorized && current.activation?.deviceToken == deviceToken) {
            appPreferences.clearWellnessCenterActivation()
            _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
        }
    }

    private fun handlePersonalLicenseValidationFailure(
        error: Throwable,
        deviceToken: String
    ) {
        val unauthorized =
            error is CloudApiException && error.statusCode in setOf(401, 403)
        val current = _personalLicenseUiState.value
        // A rejected licence is removed and the mapped failure is shown. A licence that replaced
        // it during validation is kept.
        if (unauthorized && current.activation?.deviceToken == deviceToken) {
            appPreferences.clearPersonalLicenseActivation()
            _personalLicenseUiState.value = PersonalLicenseUiState(
                notice = PersonalLicenseNotice.Failure(
                    personalLicenseErrorKind(error)
                )
            )
        }
    }

    /** Only a scan that reached its target on its own announces completion. */
    private fun shouldEmitScanCompletion(reason: MeasurementStopReason, measurementId: Long): Boolean =
        reason == MeasurementStopReason.AutomaticTargetReached && measurementId > 0L

    /**
     * The last maxSamples samples for the live ECG; with startFromAnalysisStart none from before
     * the analysis start.
     */
    private fun liveEcgDisplayWindow(
        samples: List<Short>,
        analysisStartIndex: Int,
        startFromAnalysisStart: Boolean,
        maxSamples: Int,
    ): ShortArray {
        // With 12,000 samples, a start index of 9,000 and a maximum of 5,000, the window starts at
        // max(9,000, 7,000) and covers 3,000 samples. With the flag off it starts at 7,000. Fewer
        // samples than the maximum makes the start 0.
        val floor = if (startFromAnalysisStart) analysisStartIndex.coerceIn(0, samples.size) else 0
        return samples.subList(maxOf(floor, samples.size - maxSamples), samples.size).toShortArray()
    }

    override fun onCleared() {
        // Disconnects the scanner when the view model is cleared, so no connection stays open
        // after the screen goes away.
        bleClient.disconnect()
        super.onCleared()
    }

    companion object {
        /**
         * Interval for the periodic activation validation started in init.
         */
        private const val ACTIVATION_VALIDATION_INTERVAL_MS = 60_000L
        private const val CALIBRATION_ROLLING_EXTRA_SECONDS = 2
        /**
         * Sample rate assumed until a packet reports its own rate.
         */
        const val DEFAULT_SAMPLE_RATE_HZ = 250
        private const val LIVE_AURA_UPDATE_INTERVAL_RR = 5
        private const val LIVE_STATE_UPDATE_INTERVAL_MS = 80L
        private const val MAX_FORWARD_ECG_SEQUENCE_ADVANCE = 500
        private const val MAX_LIVE_DYNAMICS_POINTS = 299
        private const val MAX_RECONSTRUCTED_GAP_SAMPLES = 2000
        private const val MAX_START_COMMAND_RETRIES = 3
        private const val MIN_ANALYSIS_ACCEPTED_RR = 5
        const val MIN_LIVE_ANALYSIS_RR = 8
        private const val START_COMMAND_FAILURE_TIMEOUT_MS = 8_000L
        private const val START_COMMAND_RETRY_MS = 2_000L
        private const val STOP_COMMAND_RETRIES = 3
        private const val STOP_COMMAND_RETRY_MS = 120L
        private const val STOP_DISCONNECT_DELAY_MS = 200L
        /**
         * TARGET_HEARTBEAT_COUNT sizes the heartbeat counter and the sample buffers, and
         * TARGET_RR_COUNT is the interval count at which rrCapture completes.
         */
        const val TARGET_HEARTBEAT_COUNT = 300
        const val TARGET_RR_COUNT = 299
        const val MEASUREMENT_SECONDS = 30
        private const val CALIBRATION_STRUCTURED_MAX_AGE_MS = 30_000L
        private const val CALIBRATION_RR_GAP_MAX_MS = 3_000L
        private const val RESPIRATION_MAX_INTERVALS = 300
    }
}
