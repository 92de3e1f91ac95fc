package `is`.spatula.merchant.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A muted, looping full-screen video behind a screen, dimmed by [overlayColor] at [overlayAlpha] so
 * the content on top stays readable. Where the video can't play, the overlay alone shows.
 */
@Composable
fun VideoBackground(
    videoUrl: String,
    overlayColor: Color,
    overlayAlpha: Float,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize().background(overlayColor)) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        player.setVolume(0f, 0f)
                        start()
                    }
                    setOnErrorListener { _, _, _ -> true }
                    setVideoURI(Uri.parse(videoUrl))
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = Modifier.fillMaxSize(),
        )
        Box(Modifier.fillMaxSize().background(overlayColor.copy(alpha = overlayAlpha)))
    }
}
