package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.feature.orderdetail.isCourierStatusPromoted
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.providerDirectBg
import `is`.spatula.merchant.ui.theme.providerDoorDash
import `is`.spatula.merchant.ui.theme.providerDoorDashBg
import `is`.spatula.merchant.ui.theme.providerUberEats
import `is`.spatula.merchant.ui.theme.providerUberEatsBg
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.Instant

private val TagPaddingH = 0.dp
private val TagShape = RoundedCornerShape(0.dp)
private val TagChipHeight = 0.dp
private val TagRowGap = 0.dp
private val MetaGap = Spacing.hair
private val TagLogoSize = 0.dp
private val TagLogoInset = 0.dp
private val TagLogoGap = 0.dp

@Composable
private fun CardText(
    modifier: Modifier,
    dto: OrderDto,
    channel: SourceChannel,
    scheduledAt: Instant?,
    dead: Boolean,
    compact: Boolean,
    metaText: String?,
    emphasized: Boolean,
) {
    // This is an exact, case-sensitive match. Any other status spelling shows no out-for-delivery
    // tag.
    val outForDelivery = dto.status == "delivering"
    Column(modifier = modifier) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.tagGapCard),
            verticalArrangement = Arrangement.spacedBy(TagRowGap),
        ) {
            // Only one of these tags shows. When the courier status is promoted, it takes the
            // place of the out-for-delivery tag.
            when {
                isCourierStatusPromoted(dto) -> CourierTag(dto = dto)
                outForDelivery -> OutForDeliveryTag()
            }
            if (scheduledAt != null) ScheduledTag(scheduledAt = scheduledAt)
            if (dead) CancellationBadge(dto = dto)

            // The source tag sits in its own inner FlowRow, so the outer row treats it as one
            // item, placed after all the status tags.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.tagGapCard),
                verticalArrangement = Arrangement.spacedBy(TagRowGap),
            ) {
                SourceTag(channel = channel)
            }
        }

        Spacer(Modifier.height(Spacing.hair))

        Text(
            text = dto.customerName.ifBlank { stringResource(R.string.order_card_guest) },
            color = textPrimary,
            fontSize = if (emphasized) 19.sp else 17.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.25).sp,
            lineHeight = if (emphasized) 23.sp else 21.sp,
            onTextLayout = overflowProbe("customer name"),
        )
        Spacer(Modifier.height(MetaGap))
        MetaRow(
            dto = dto,
            compact = compact,
            metaText = metaText,
        )
    }
}

/**
 * Small tinted chip naming the order's source channel, led by the channel logo when it has one.
 */
@Composable
fun SourceTag(
    channel: SourceChannel,
    modifier: Modifier = Modifier,
) {
    // These when expressions have no else branch, so any new SourceChannel value must be given
    // colours in both.
    val labelColor = when (channel) {
        SourceChannel.UBER_EATS -> providerUberEats
        SourceChannel.DOORDASH -> providerDoorDash
        SourceChannel.DIRECT -> textSecondary
    }
    val chipBg = when (channel) {
        SourceChannel.UBER_EATS -> providerUberEatsBg
        SourceChannel.DOORDASH -> providerDoorDashBg
        SourceChannel.DIRECT -> providerDirectBg
    }
    // A channel with a blank label is shown with the direct-source string.
    val label = channel.label.ifBlank { stringResource(R.string.order_source_direct) }
    val logoRes = channel.logoRes
    Row(
        modifier = modifier
            .heightIn(min = TagChipHeight)
            .clip(TagShape)
            .background(chipBg)
            .padding(
                start = if (logoRes != null) TagLogoInset else TagPaddingH,
                end = TagPaddingH,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (logoRes != null) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = Modifier
                    .size(TagLogoSize)
                    .clip(RoundedCornerShape(3.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(TagLogoGap))
        }
        Text(
            text = label.uppercase(),
            color = labelColor,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp,
            lineHeight = 12.sp,
            onTextLayout = overflowProbe("source tag"),
        )
    }
}
