package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.components.TestBadge
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface20
import `is`.spatula.merchant.ui.theme.darkSurface60
import `is`.spatula.merchant.ui.theme.darkSurface80

// Lays out the courier line: the shipping icon, the courier badge, the short code,
// the test badge, the ASAP tag and the deliver-myself button.
@Composable
private fun CourierKicker(
    dto: OrderDto,
    compact: Boolean,
    onDeliverMyself: (() -> Unit)? = null,
    disabled: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.LocalShipping,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 22.dp else 26.dp),
            tint = Color.White,
        )
        // Weight with fill = false lets the badge take only the width it needs but shrink and
        // ellipsize when space runs short, so the items after it stay visible. When the spacer
        // below is also present, the two weighted children share the leftover width equally, so
        // the badge can take at most half of it.
        Text(
            text = stringResource(R.string.takeover_courier_badge),
            color = Color.White,
            fontSize = if (compact) 16.sp else 22.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // A null, empty or whitespace-only code draws nothing rather than an empty chip.
        dto.shortCode?.takeIf { it.isNotBlank() }?.let { code ->
            Text(
                text = code,
                color = Color.White,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(darkSurface20)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        if (dto.isTest) TestBadge()
        // The ASAP tag is dropped in compact mode to save width.
        if (!compact) {
            Row(
                modifier = Modifier
                    .clip(shape = RoundedCornerShape(999.dp))
                    .background(darkSurface10)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), tint = darkSurface80)
                Text(stringResource(R.string.takeover_asap), color = darkSurface80, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
        // The button appears only when a callback is given. Its spacer then pushes it to the row's
        // end.
        if (onDeliverMyself != null) {
            Spacer(Modifier.weight(1f))
            // The click modifier comes first, so the padded, bordered area is the touch target.
            // When disabled, clicks are off and the border and text dim to darkSurface60.
            Box(
                modifier = Modifier
                    .bounceClick(enabled = !disabled, onClick = onDeliverMyself)
                    .clip(shape = RoundedCornerShape(999.dp))
                    .border(
                        width = 1.5.dp,
                        color = if (disabled) darkSurface60 else Color.White,
                        shape = RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = stringResource(R.string.takeover_courier_deliver_myself),
                    color = if (disabled) darkSurface60 else Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}
