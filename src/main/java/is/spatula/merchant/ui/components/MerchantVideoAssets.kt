package `is`.spatula.merchant.ui.components

/**
 * Remote video assets used by the merchant app.
 */
object MerchantVideoAssets {
  /**
   * A remote URL, so playback needs network access.
   */
  const val AUTH_BACKGROUND: String = "https://api.media-host.example/assets/video/merchant-app/kitchen-loop.mp4"
}
