package `is`.spatula.merchant.feature.bookings

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.BookingDto
import `is`.spatula.merchant.core.network.models.DiningTable
import `is`.spatula.merchant.core.network.models.FloorPlanLayout
import `is`.spatula.merchant.core.network.models.FohAssignTableRequest
import `is`.spatula.merchant.core.network.models.FohWalkInRequest
import `is`.spatula.merchant.core.network.models.UpdateBookingStatusRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Front-of-house bookings: the day's booking list alongside the floor plan
 * layout and its tables. Seat/complete/cancel act on a booking row.
 */
@HiltViewModel
class BookingsViewModel @Inject constructor(
    private val app: Application,
    private val api: ApiService
) : ViewModel() {

    /**
     * Both loading flags start true, so the first frame shows loading until the first poll
     * returns.
     */
    data class UiState(
        val bookings: List<BookingDto> = emptyList(),
        val isLoading: Boolean = true,
        val error: String? = null,
        val floor: FloorPlanLayout? = null,
        val tables: List<DiningTable> = emptyList(),
        val floorLoading: Boolean = true,
        val actioningId: String? = null,
        val selectedTableId: String? = null,
        /** True while a walk-in create is in flight, to debounce a double-tap. */
        val tableActionInFlight: Boolean = false,
        val statusMessage: String? = null
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** Refresh both the booking list and the floor on a fixed cadence
     *  for the lifetime of the screen. */
    init {
        /**
         * Runs until viewModelScope is cancelled when the ViewModel is cleared. refresh() only
         * launches the loads and doesn't wait for them, so a load slower than the interval can
         * overlap the next one.
         */
        viewModelScope.launch {
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun refresh() {
        loadSchedule()
        loadFloor()
    }

    private fun loadSchedule() {
        viewModelScope.launch {
            val result = safeApiCallSimple { api.getBookings() }
            if (result.success && result.data != null) {
                // data was checked non-null just above, so the !! can't throw here.
                _uiState.update { it.copy(isLoading = false, bookings = result.data!!.bookings, error = null) }
            } else {
                // On failure the previously loaded bookings stay on screen, and only the error is
                // set.
                _uiState.update { it.copy(isLoading = false, error = result.error?.displayMessage ?: app.getString(R.string.bookings_error_load)) }
            }
        }
    }

    /** Load the default floor plan layout + the active table occupancy together. */
    private fun loadFloor() {
        viewModelScope.launch {
            // Picks the plan flagged default, else the first one. An empty or failed list gives a
            // null planId, so no layout is fetched.
            val planId = safeApiCallSimple { api.getFloorPlans() }.data
                ?.let { plans -> plans.firstOrNull { it.isDefault } ?: plans.firstOrNull() }
                ?.id
            val floor = planId?.let { safeApiCallSimple { api.getFloorPlanLayout(it) }.data }
            val tables = safeApiCallSimple { api.getFohTables() }.data ?: emptyList()
            // A failed floor or table load isn't reported. It shows an empty layout or no tables,
            // and floorLoading still ends.
            _uiState.update { it.copy(floor = floor ?: FloorPlanLayout(), tables = tables, floorLoading = false) }
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 15_000L
    }

    fun seat(bookingId: String) = updateStatus(bookingId, "seated")
    fun complete(bookingId: String) = updateStatus(bookingId, "completed")

    /** Cancel with an optional typed reason.
     *  Routed through [updateStatus] so the double-tap guard and the floor
     *  refresh apply like seat/complete. */
    fun cancel(bookingId: String, reason: String? = null) = updateStatus(bookingId, "cancelled", reason)

    /** Select a table on the canvas. */
    fun selectTable(tableId: String?) {
        _uiState.update { it.copy(selectedTableId = tableId, statusMessage = null) }
    }

    private fun updateStatus(id: String, status: String, reason: String? = null) {
        // Mirrors the walk-in guard: don't start a second concurrent update for the
        // same booking (e.g. a Seat/Complete double-tap). One in-flight action per row.
        if (_uiState.value.actioningId == id) return
        // Clears any earlier status message so a stale error isn't shown alongside the new
        // attempt.
        _uiState.update { it.copy(actioningId = id, statusMessage = null) }
        viewModelScope.launch {
            val result = safeApiCallSimple { api.updateBookingStatus(id, UpdateBookingStatusRequest(status, reason)) }
            if (result.success && result.data != null) {
                val updated = result.data!!
                _uiState.update {
                    it.copy(
                        actioningId = null,
                        selectedTableId = null,
                        bookings = it.bookings.map { b -> if (b.id == id) updated else b }
                    )
                }
                // Completing/cancelling frees a table — refresh occupancy so its status flips.
                loadFloor()
            } else {
                _uiState.update { it.copy(actioningId = null, statusMessage = result.error?.displayMessage ?: app.getString(R.string.bookings_error_update)) }
            }
        }
    }

    /** Assign an already-confirmed online booking to a table. */
    fun assignTable(bookingId: String, tableId: String) {
        viewModelScope.launch {
            val result = safeApiCallSimple { api.fohAssignTable(bookingId, FohAssignTableRequest(tableId)) }
            if (result.success) {
                // Assignment changes both the booking and table occupancy, so both lists are
                // reloaded.
                refresh()
            } else {
                _uiState.update { it.copy(statusMessage = result.error?.displayMessage ?: app.getString(R.string.bookings_error_assign)) }
            }
        }
    }

    /** Create a walk-in booking, optionally placing it on a table. On success
     *  it appears in the schedule and (if tabled) occupies that table via a refresh. */
    fun createWalkIn(name: String, phone: String, partySize: Int, tableId: String?) {
        if (_uiState.value.tableActionInFlight) return  // Debounce a double-tap.
        _uiState.update { it.copy(tableActionInFlight = true, statusMessage = null) }
        viewModelScope.launch {
            val result = safeApiCallSimple { api.fohCreateWalkIn(FohWalkInRequest(name, phone, partySize, tableId)) }
            if (result.success) {
                _uiState.update { it.copy(tableActionInFlight = false, selectedTableId = null) }
                refresh()
            } else {
                // The flag is cleared on failure as well, so a failed create doesn't leave the
                // walk-in action locked.
                _uiState.update { it.copy(tableActionInFlight = false, statusMessage = result.error?.displayMessage ?: app.getString(R.string.bookings_error_walk_in)) }
            }
        }
    }

    fun clearStatusMessage() { _uiState.update { it.copy(statusMessage = null) } }
}
