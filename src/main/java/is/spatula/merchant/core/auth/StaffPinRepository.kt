/*
 * Holds the signed-in staff member in memory as a StateFlow, so the session ends with the process
 * and collectors of session see each login and logout.
 */
package `is`.spatula.merchant.core.auth

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class StaffPinRepository @Inject constructor() {

    data class StaffSession(
        val staffId: String,
        val name: String,
        val role: String,
    )

    private val _session = MutableStateFlow<StaffSession?>(null)
    val session: StateFlow<StaffSession?> = _session.asStateFlow()

    /**
     * Reads the current value without collecting the flow.
     */
    val isLoggedIn: Boolean get() = _session.value != null

    fun setSession(staffId: String, name: String, role: String) {
        _session.value = StaffSession(staffId, name, role)
    }

    fun clearSession() {
        _session.value = null
    }
}
