/*
 * Keeps the map screen's state in one MutableStateFlow: active deliveries, drivers, store
 * coordinates, loading and error flags, and the chosen status filter. On creation it starts a
 * one-shot store-location fetch and an endless poll loop that loads deliveries and then drivers,
 * waiting on PollScheduler between rounds. refresh() runs the same pair once more.
 * filteredDeliveries and statusCounts are derived from the state flow and are only computed while
 * collected, and for five seconds after the last collector leaves.
 */
package `is`.spatula.merchant.feature.map

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto
import `is`.spatula.merchant.core.network.models.PosDriverDto
import `is`.spatula.merchant.ui.components.parseIsoOrNull
import javax.inject.Inject
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * This is passed as baseIntervalMs, and awaitNextPoll decides the actual wait between rounds.
 */
private const val DELIVERIES_POLL_INTERVAL_MS: Long = 15_000

@HiltViewModel
class MapViewModel @Inject constructor(
    private val app: Application,
    private val api: ApiService,
    private val pollScheduler: PollScheduler,
) :  ViewModel() {

    /**
     * isLoading starts true and is cleared by the first fetchDeliveries result, whether it
     * succeeds or fails. error is set only when a fetch fails while no deliveries are held.
     * storeLat and storeLng stay null until the store-status call succeeds.
     */
    data class UiState(
        val deliveries: List<ActiveDeliveryDto> = emptyList(),
        val drivers: List<PosDriverDto> = emptyList(),
        val isLoading: Boolean = true,
        val error: String? = null,
        val isRefreshing: Boolean = false,
        val filterStatus: String? = null,
        val storeLat: Double? = null,
        val storeLng: Double? = null,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** Filtered deliveries derived from the current filter status, latest ready time first. */
    val filteredDeliveries: StateFlow<List<ActiveDeliveryDto>> = _uiState
        .map { state ->
            val filterStatus = state.filterStatus
            // Descending over a nulls-last order, so deliveries without a ready time come first
            val comparator: Comparator<ActiveDeliveryDto> =
                compareByDescending(nullsLast()) { parseIsoOrNull(it.estimatedReadyAt) }
            val all = state.deliveries
            // A null filter keeps every delivery. Otherwise status matches without regard to case,
            // so filter "ready" keeps a delivery whose status is "READY".
            if (filterStatus == null) {
                all.sortedWith(comparator)
            } else {
                all.filter { it.status.equals(filterStatus, ignoreCase = true) }
                    .sortedWith(comparator)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Count of deliveries in each status category (lowercase status → count). */
    val statusCounts: StateFlow<Map<String, Int>> = _uiState
        .map { state ->
            state.deliveries.groupingBy { it.status.lowercase() }.eachCount()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Both calls only launch coroutines, so the store location and the first delivery list can
     * arrive in either order.
     */
    init {
        fetchStoreLocation()
        startPolling()
    }

    private fun fetchStoreLocation() {
        viewModelScope.launch {
            // This is a single attempt that polling never repeats, so after a failure the
            // coordinates stay null for the ViewModel's lifetime.
            val result = safeApiCallSimple { api.getStoreStatus() }
            if (result.success && result.data != null) {
                _uiState.update {
                    it.copy(
                        storeLat = result.data.latitude,
                        storeLng = result.data.longitude,
                    )
                }
            }
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // On the first pass the list is empty, so isRefresh is false and only the initial
            // isLoading flag signals progress. Drivers are fetched after deliveries complete, not
            // in parallel.
            fetchDeliveries(isRefresh = _uiState.value.deliveries.isNotEmpty())
            fetchDrivers()
            // The loop runs until viewModelScope is cancelled. refresh() launches separately and
            // does not touch this loop or the scheduler.
            while (true) {
                pollScheduler.awaitNextPoll(baseIntervalMs = DELIVERIES_POLL_INTERVAL_MS)
                fetchDeliveries(isRefresh = _uiState.value.deliveries.isNotEmpty())
                fetchDrivers()
            }
        }
    }

    /**
     * Only the filter changes, and filteredDeliveries recomputes from the current list without a
     * network call. Passing null clears the filter.
     */
    fun setFilter(status: String?) {
        _uiState.update { it.copy(filterStatus = status) }
    }

    fun refresh() {
        viewModelScope.launch {
            fetchDeliveries(isRefresh = true)
            fetchDrivers()
        }
    }

    /**
     * On success the list is replaced and any error is cleared. isRefreshing is reset on every
     * path, so a failed refresh never leaves the indicator spinning.
     */
    private suspend fun fetchDeliveries(isRefresh: Boolean = false) {
        if (isRefresh) {
            _uiState.update { it.copy(isRefreshing = true) }
        }

        val result = safeApiCallSimple { api.getActiveDeliveries() }
        if (result.success && result.data != null) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    deliveries = result.data,
                    error = null,
                    isRefreshing = false,
                )
            }
        } else {
            // With nothing loaded, the error is shown, using the server's display message or the
            // localized fallback. If deliveries are already present, the old list stays visible
            // and no error is raised.
            if (_uiState.value.deliveries.isEmpty()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = result.error?.displayMessage ?: app.getString(R.string.error_failed_load_deliveries),
                        isRefreshing = false,
                    )
                }
            } else {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /**
     * Failures are ignored, so drivers keep their previous value and no loading or error flag
     * changes.
     */
    private suspend fun fetchDrivers() {
        val result = safeApiCallSimple { api.getDrivers() }
        if (result.success && result.data != null) {
            _uiState.update { it.copy(drivers = result.data) }
        }
    }
}
