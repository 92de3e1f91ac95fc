package `is`.spatula.merchant.core.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Problems this session ran into (failed actions, prints given up), newest first, for the App info
 * report. Kept in memory only and capped at [MAX_PROBLEMS].
 */
@Singleton
class ProblemCenter @Inject constructor() {

    data class Problem(
        val title: String,
        val detail: String? = null,
        val at: Long = System.currentTimeMillis(),
    )

    private val _problems = MutableStateFlow<List<Problem>>(emptyList())
    val problems: StateFlow<List<Problem>> = _problems.asStateFlow()

    fun report(title: String, detail: String? = null) {
        _problems.update { (listOf(Problem(title, detail)) + it).take(MAX_PROBLEMS) }
    }

    fun clear() {
        _problems.value = emptyList()
    }

    private companion object {
        const val MAX_PROBLEMS = 20
    }
}
