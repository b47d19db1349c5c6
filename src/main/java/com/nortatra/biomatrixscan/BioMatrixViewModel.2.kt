package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudApiClient
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import com.nortatra.biomatrixscan.cloud.isMeasurementAuthorized
import com.nortatra.biomatrixscan.data.local.BioMatrixDatabase
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.device.BleEcgProtocol
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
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

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    internal val dao = BioMatrixDatabase.get(application).dao()
    internal val appPreferences = AppPreferences(application)
    internal val cloudApiClient = CloudApiClient()
    private val bleClient = BleEcgClient(application)
    internal val parser = BleEcgProtocol.Parser()
    private val detector = RPeakDetector(DEFAULT_SAMPLE_RATE_HZ)

    internal val _selectedUserId = MutableStateFlow<Long?>(null)
    val selectedUserId: StateFlow<Long?> = _selectedUserId.asStateFlow()
    /**
     * WhileSubscribed(5_000) keeps the query running for five seconds after the last collector
     * leaves, so a brief resubscribe, as on a configuration change, does not restart it.
     */
    val users = dao.observeUsers().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<UserEntity>())

    /**
     * flatMapLatest drops the previous user's query when the selection changes. No selected user
     * means an empty list.
     */
    val recentMeasurements = _selectedUserId.flatMapLatest { userId ->
        if (userId == null) flowOf(emptyList()) else dao.observeMeasurementsForUser(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<MeasurementSummary>())

    val devices = bleClient.devices
    val scanning = bleClient.scanning
    val connection = bleClient.connection
    private val _savedScanner = MutableStateFlow(appPreferences.savedScanner())
    val savedScanner: StateFlow<SavedScanner?> = _savedScanner.asStateFlow()

    internal val _liveScan = MutableStateFlow(LiveScanState())
    val liveScan: StateFlow<LiveScanState> = _liveScan.asStateFlow()
    /**
     * Only an active or preparing scan selects a user here, and distinctUntilChanged stops the
     * frequent live-state updates from restarting the history query unless that user actually
     * changes.
     */
    val measurementUserHistory = _liveScan.map { state ->
        if (state.recording || state.preparing) state.currentUserId else null
    }.distinctUntilChanged().flatMapLatest { userId ->
        if (userId == null) {
            flowOf(emptyList())
        } else {
            dao.observeMeasurementsForUser(userId)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<MeasurementSummary>())

    /**
     * Buffered so completion events sent while the UI is not collecting wait instead of suspending
     * the sender. receiveAsFlow hands each event to exactly one collector.
     */
    private val automaticCompletionEvents = Channel<Long>(Channel.BUFFERED)
    val automaticScanCompletions: Flow<Long> = automaticCompletionEvents.receiveAsFlow()
    private val _reportExportState = MutableStateFlow<ReportExportState>(ReportExportState.Idle)
    val reportExportState: StateFlow<ReportExportState> = _reportExportState.asStateFlow()
    private val _comparisonExportState = MutableStateFlow<ReportExportState>(ReportExportState.Idle)
    val comparisonExportState: StateFlow<ReportExportState> = _comparisonExportState.asStateFlow()
    private val _comparisonMeasurements = MutableStateFlow<List<MeasurementComparisonProjection>>(emptyList())
    val comparisonMeasurements: StateFlow<List<MeasurementComparisonProjection>> =
        _comparisonMeasurements.asStateFlow()
    private val _comparisonReports = MutableStateFlow<ComparisonReportsState>(
        ComparisonReportsState.Idle
    )
    internal val comparisonReports: StateFlow<ComparisonReportsState> =
        _comparisonReports.asStateFlow()
    /**
     * Seeded from stored preferences so the last known activation is available before any refresh
     * completes.
     */
    internal val _cloudUiState = MutableStateFlow(
        CloudUiState(
            appPreferences.wellnessCenterActivation(),
            appPreferences.getWellnessCenterModeEnabled()
        )
    )
    val cloudUiState: StateFlow<CloudUiState> = _cloudUiState.asStateFlow()
    private val _personalLicenseUiState = MutableStateFlow(
        PersonalLicenseUiState(
            activation = appPreferences.personalLicenseActivation()
        )
    )
    val personalLicenseUiState: StateFlow<PersonalLicenseUiState> =
        _personalLicenseUiState.asStateFlow()
    private val _activationClock = MutableStateFlow(System.currentTimeMillis())
    /**
     * The clock is combined in so authorization is recomputed when its value changes, not only
     * when an activation changes. Eagerly sharing with a computed initial value makes the current
     * answer readable before any collector subscribes.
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
    private var validPacketCount = 0
    internal var legacyStatusDetected = false
    internal var notificationCount = 0
    internal var receivedByteCount = 0L
    private var heartbeatEventCount = 0
    private var lastHeartbeatAtEpochMs: Long? = null
    private var lastCalibrationEvaluationSampleCount = 0L
    internal var lastDataAtEpochMs: Long? = null
    private var comparisonRequestToken = 0L
    private var comparisonExportToken = 0L
    private var comparisonReportRequestToken = 0L
    private var calibrationReceivedSampleCount = 0L
    private var cleanSamples = 0L
    private var expectedPackets = 0L
    private var receivedPackets = 0L
    private var receivedSamples = 0L
    private var lastProvisionalRrCount = 0
    private var lastSequence: Int? = null
    private var lastVisibleStateAtEpochMs = 0L

    /**
     * Preallocated for 300 beats at 800 samples each, that is 240,000 samples.
     */
    private val allSamples = ArrayList<Short>(TARGET_HEARTBEAT_COUNT * 800)
    /**
     * Preallocated for 3,000 samples, 300 × 10.
     */
    private val calibrationSamples = ArrayList<Short>(TARGET_HEARTBEAT_COUNT * 10)
    /**
     * 299 intervals, one fewer than the 300 target beats.
     */
    private val rrCapture = RrCaptureWindow(TARGET_RR_COUNT)
    private val scanHeartbeatCounter = ScanHeartbeatCounter(TARGET_HEARTBEAT_COUNT)
    private var calibrationSampleRateHz = DEFAULT_SAMPLE_RATE_HZ
    private var detectorSampleRateHz = DEFAULT_SAMPLE_RATE_HZ
    /**
     * Insertion-ordered and duplicate-free, so the same id is never queued twice.
     */
    private val pendingUserDeletions: MutableSet<Long> = LinkedHashSet()
    private val pendingMeasurementDeletions: MutableSet<Long> = LinkedHashSet()
    internal var activeSession: MeasurementSession? = null
    private var latestSessionToken = 0L
    private var nextSessionToken = 0L
    private var analysisStartedAtEpochMs = 0L
    private var analysisSampleStartIndex = 0
    private var timerJob: Job? = null
    private var stopJob: Job? = null
    private var saveJob: Job? = null
    private var provisionalJob: Job? = null
    private var calibrationJob: Job? = null
    private var wellnessCenterValidationJob: Job? = null
    private var personalLicenseValidationJob: Job? = null
    private var startCommandRetries = 0
    private var recordingStartedAt = 0L
    private var saving = false

    init {
        viewModelScope.launch { bleClient.notifications.collect { onNotification(it) } }
        // Only fills an empty selection. An empty user list leaves it null.
        viewModelScope.launch { users.collect { if (_selectedUserId.value == null) _selectedUserId.value = it.firstOrNull()?.id } }
        viewModelScope.launch {
            // Disconnects are handled by state. Mid-scan, the timer is cancelled before finishing
            // so it cannot act on the stopped scan, and the partial data is not saved
            // automatically. Otherwise the preparation flags are reset, except while restoring.
            connection.collect { state ->
                if (state.connected) {
                    _liveScan.value =
                        _liveScan.value.copy(
                            waitingForPpgStart = false,
                            preparing = false,
                            initializationComplete = false,
                            message = "Initializing BioMatrix Pro hardware."
                        )
                } else if (_liveScan.value.recording || _liveScan.value.preparing) {
                    timerJob?.cancel()
                    finishScan(saveAutomatically = false)
                    // Set after finishScan so this message replaces whatever finishing wrote.
                    _liveScan.value = _liveScan.value.copy(
                        message = "Device disconnected. The partial scan was stopped."
                    )
                } else if (!state.restoring) {
                    _liveScan.value = _liveScan.value.copy(
                        waitingForPpgStart = false,
                        preparing = false,
                        initializationComplete = false,
                        ppgSignalDetected = false
                    )
                }
            }
        }
        // Checked once at startup, then every minute. The loop ends when viewModelScope is
        // cancelled, because delay is cancellable.
        refreshActivations()
        // Re-validate activations periodically while the view model is alive.
        viewModelScope.launch {
            while (true) {
                delay(ACTIVATION_VALIDATION_INTERVAL_MS)
                refreshActivations()
            }
        }
    }

    companion object {
        private const val ACTIVATION_VALIDATION_INTERVAL_MS = 60_000L
        private const val CALIBRATION_ROLLING_EXTRA_SECONDS = 2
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
        const val TARGET_HEARTBEAT_COUNT = 300
        /**
         * Always TARGET_HEARTBEAT_COUNT - 1, the number of intervals between that many beats.
         */
        const val TARGET_RR_COUNT = 299
    }
}
