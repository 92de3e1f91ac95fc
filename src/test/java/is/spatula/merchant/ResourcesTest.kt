package `is`.spatula.merchant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource APK carries the app's and the libraries' values (Material3 reads its own at run time). */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun appAndLibraryStringsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Retry", context.getString(R.string.action_retry))
        assertTrue(context.getString(androidx.compose.material3.R.string.m3c_bottom_sheet_pane_title).isNotBlank())
    }
}
