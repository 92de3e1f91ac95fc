/*
 * Holds every argument of newOrderContent and exposes the call as a two-argument function that
 * takes a composer and a changed value. The captured order, callbacks, player and numbers are
 * passed through unchanged on each invoke, so it can go wherever a (composer, changed) function is
 * expected.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.Composer
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

class NewOrderContentLambda(
  private val order: OrderDto,
  private val count: Int?,
  private val start: Int,
  private val end: Int,
  private val list: List<*>,
  private val text: String,
  private val limit: Int,
  private val onAccept: Function2<*, *, *>,
  private val onReject: Function1<*, *>,
  private val onShow: Function1<*, *>,
  private val onConfirm: Function2<*, *, *>,
  private val player: NotificationSoundPlayer,
  private val onDismiss: Function2<*, *, *>,
  private val onSelect: Function1<*, *>,
  private val flag: Boolean,
  private val n1: Int,
  private val n2: Int,
  private val n3: Int,
  private val n4: Int,
  private val n5: Int,
) : (Any?, Any?) -> Any? {
  /**
   * Both untyped arguments are cast on each call, composer to Composer and changed to Int?. A
   * composer that is null or not a Composer makes the cast throw, while a null changed passes
   * through.
   */
  override fun invoke(composer: Any?, changed: Any?) =
    newOrderContent(
      order = order,
      count = count,
      start = start,
      end = end,
      list = list,
      text = text,
      limit = limit,
      onAccept = onAccept,
      onReject = onReject,
      onShow = onShow,
      onConfirm = onConfirm,
      player = player,
      onDismiss = onDismiss,
      onSelect = onSelect,
      flag = flag,
      n1 = n1,
      n2 = n2,
      n3 = n3,
      n4 = n4,
      n5 = n5,
      composer = composer as Composer,
      changed = changed as Int?,
    )
}
