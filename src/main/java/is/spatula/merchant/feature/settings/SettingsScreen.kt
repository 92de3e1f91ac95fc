/*
 * Builds the merchant settings screen from the view model's UI state: an ordered list of section
 * entries, some included only when the state or the device calls for them, each pairing a title
 * and subtitle with the content it shows. On wide windows a fixed-width list sits beside a detail
 * pane for the selected section; on narrow windows either the list or one section's detail fills
 * the screen, and both the back arrow and system back return to the list. The selected key
 * survives rotation, while a tip card above the list stays hidden for the rest of any day it was
 * dismissed. An overlay at the bottom shows state errors as a dismissable banner and print status
 * messages as snackbars.
 */
package `is`.spatula.merchant.feature.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.printing.SunmiDeviceDetector
import `is`.spatula.merchant.core.printing.usesBluetooth
import `is`.spatula.merchant.ui.components.ProblemBanner
import `is`.spatula.merchant.ui.theme.Border
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.PaddingLg
import `is`.spatula.merchant.ui.theme.PaddingMd
import `is`.spatula.merchant.ui.theme.PaddingSmXs
import `is`.spatula.merchant.ui.theme.PaddingXl
import `is`.spatula.merchant.ui.theme.PaddingXs
import `is`.spatula.merchant.ui.theme.PaddingXxl
import `is`.spatula.merchant.ui.theme.PaneGround
import `is`.spatula.merchant.ui.theme.ShapeCard
import `is`.spatula.merchant.ui.theme.Type
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.LocalDate

/**
 * Name of the private shared-preferences file that records tip card dismissal.
 */
private const val TIPS_PREFS = "tips"
/**
 * Key holding the epoch day on which the tip card was last dismissed.
 */
private const val KEY_DISMISSED_DAY = "dismissed_day"

/**
 * Sign-out and unpair callbacks are only forwarded to the footer; the view model is resolved
 * through Hilt when not supplied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onSignOut: () -> Unit,
    onUnpair: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Each new uiState value recomposes the screen, and the section list below is rebuilt from it.
    val settingsState by viewModel.uiState.collectAsState()

    // Split list/detail layout on wide screens; on narrow screens the list
    // and the selected section's content are shown one at a time.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val sizedWidth = if (maxWidth >= SETTINGS_TWO_COL_MIN_WIDTH) SETTINGS_TWO_COL_MAX_WIDTH else SETTINGS_MAX_WIDTH

        // The tip card stays hidden for the rest of the day once dismissed.
        val context = LocalContext.current
        // Keyed on the context so the preferences are looked up once per context, not on every
        // recomposition.
        val tipsPrefs = remember(context) {
            context.getSharedPreferences(TIPS_PREFS, Context.MODE_PRIVATE)
        }
        // Remembered once, so the day stays fixed for this composition even if midnight passes
        // while the screen is open.
        val todayDay = remember { LocalDate.now().toEpochDay() }
        // The -1 default stands for never dismissed, and no present-day epoch day matches it.
        // Dismissing on epoch day 19800 stores 19800, which hides the card that day; on day 19801
        // the values differ and the card returns.
        val storedDay = tipsPrefs.getLong(KEY_DISMISSED_DAY, -1L)
        // The stored day only sets the starting value; later recompositions do not reset it, and
        // only the dismiss callback flips it.
        var tipDismissed by remember {
            mutableStateOf(storedDay == todayDay)
        }
        // Hoisted here so the tip card's current index is kept across its recompositions; it stays
        // null until the card reports an index through onTipIndexChange.
        var tipIndex by remember { mutableStateOf<Int?>(null) }
        // Device detection runs once per context, not on each recomposition.
        val hasSunmiPrinter = remember(context) {
            SunmiDeviceDetector.isSunmiPrinterAvailable(context)
        }
        // Once a printer with the internal connection type is configured, the built-in printer
        // setup section below is no longer offered.
        val builtInPrinterAdded = settingsState.printers.any { it.connectionType == "sunmi_internal" }
        // The Bluetooth speed section is listed only while at least one configured printer passes
        // usesBluetooth.
        val hasBluetoothPrinter = settingsState.printers.any { it.usesBluetooth() }
        // Null once dismissed, so the list pane skips it. Dismissing writes today's day first and
        // then flips the state, so the card disappears at once and stays away when the screen is
        // opened again the same day.
        val tipCard: (@Composable () -> Unit)? = if (!tipDismissed) {
            {
                MerchantTipCard(
                    tipIndex = tipIndex,
                    onTipIndexChange = { tipIndex = it },
                    onDismiss = {
                        tipsPrefs.edit().putLong(KEY_DISMISSED_DAY, todayDay).apply()
                        tipDismissed = true
                    },
                )
            }
        } else null

        // List order here is display order. The marketplace, built-in printer and Bluetooth speed
        // entries depend on state, so the list can change length between recompositions. Each key
        // must be unique, because selection is matched by key.
        val sections = buildList {
            // Each section builder returns a composable that is invoked straight away inside the
            // entry's content lambda, so it renders only when the detail pane shows that entry.
            add(SettingsSectionEntry("account", 0, R.string.settings_group_account, R.string.settings_row_account_sub) { accountSection(viewModel, settingsState)() })
            add(SettingsSectionEntry("eod", 0, R.string.settings_eod_title, R.string.settings_row_eod_sub) { eodSection(viewModel, settingsState)() })
            add(SettingsSectionEntry("services", 1, R.string.settings_services_title, R.string.settings_row_services_sub) { servicesSection(viewModel, settingsState)() })
            settingsState.marketplaceStatus?.let { status ->
                add(SettingsSectionEntry("marketplace", 1, R.string.settings_marketplace_title, R.string.settings_row_marketplace_sub) { marketplaceSection(status, viewModel, settingsState)() })
            }
            add(SettingsSectionEntry("notifSound", 1, R.string.settings_sound_title, R.string.settings_row_sound_sub) { notifSoundSection(viewModel, settingsState)() })
            add(SettingsSectionEntry("push", 1, R.string.settings_push_title, R.string.settings_row_push_sub) { pushSection(viewModel, settingsState)() })
            add(SettingsSectionEntry("driverShifts", 1, R.string.settings_driver_shifts_title, R.string.settings_row_driver_shifts_sub) { driverShiftsSection(viewModel, settingsState)() })
            add(SettingsSectionEntry("scheduled", 0, R.string.settings_scheduled_orders_title, R.string.settings_row_scheduled_sub) { scheduledSection(viewModel)() })
            add(SettingsSectionEntry("kitchen", 0, R.string.settings_kitchen_mode_title, R.string.settings_row_kitchen_sub) { kitchenSection(viewModel)() })
            if (hasSunmiPrinter && !builtInPrinterAdded) {
                add(SettingsSectionEntry("sunmi", 1, R.string.settings_builtin_printer_title, R.string.settings_row_sunmi_sub) { sunmiSection(viewModel, settingsState)() })
            }
            add(SettingsSectionEntry("printers", 1, R.string.settings_printers_title, R.string.settings_row_printers_sub) { printersSection(viewModel, settingsState)() })
            if (hasBluetoothPrinter) {
                add(SettingsSectionEntry("btSpeed", 0, R.string.settings_bt_speed_title, R.string.settings_row_bt_speed_sub) { btSpeedSection(viewModel)() })
            }
            add(SettingsSectionEntry("appInfo", 0, R.string.settings_app_info_title, R.string.settings_row_app_info_sub) { AppInfoSection() })
            add(SettingsSectionEntry("diagnostics", 1, R.string.settings_group_diagnostics, R.string.settings_row_diagnostics_sub) { diagnosticsSection(settingsState) })
        }
        // rememberUpdatedState lets the footer read the latest settings state rather than the
        // value captured when it was built.
        val footerContent: @Composable () -> Unit = {
            SettingsFooter(onSignOut, viewModel, onUnpair, rememberUpdatedState(settingsState))()
        }

        // This threshold decides split versus single-pane layout.
        val isWide = maxWidth >= SETTINGS_SPLIT_MIN_WIDTH

        // rememberSaveable so a rotation keeps the selected section.
        var selectedKey by rememberSaveable { mutableStateOf<String?>(null) }

        // On wide screens the first section is shown when nothing is selected.
        val selectedSection = sections.firstOrNull { it.key == selectedKey }
            ?: if (isWide) sections.firstOrNull() else null

        // Takes a modifier so each layout supplies its own sizing. A row is highlighted only in
        // the wide layout. If the selected key's section drops out of the list, for example when
        // marketplaceStatus becomes null, the wide layout falls back to the first section and the
        // narrow one shows the list.
        val listPane: @Composable (Modifier) -> Unit = { modifier ->
            Column(
                modifier
                    .verticalScroll(rememberScrollState())
                    .padding(start = PaddingXl, top = PaddingXxl, end = PaddingXl, bottom = PaddingXl),
                verticalArrangement = Arrangement.spacedBy(PaddingLg),
            ) {
                // The header and the optional tip card scroll together with the section rows and
                // the footer.
                SettingsPageHeader()
                if (tipCard != null) {
                    tipCard()
                }
                sections.forEach { section ->
                    SettingsSection(section.titleRes, section.subtitleRes, isWide && section.key == selectedSection?.key) {
                        selectedKey = section.key
                    }
                }
                footerContent()
            }
        }

        // showBack: the narrow layout gets a back arrow that returns to the list.
        val detailPane: @Composable (SettingsSectionEntry, Boolean) -> Unit = { entry, showBack ->
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(stringResource(entry.titleRes), style = Type.Title)
                        },
                        navigationIcon = {
                            if (showBack) {
                                // Clearing the key makes the narrow layout show the list again.
                                IconButton(onClick = { selectedKey = null }) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                                }
                            }
                        },
                    )
                },
                containerColor = MaterialTheme.colorScheme.background,
            ) { innerPadding ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                ) {
                    // The content is capped at the narrow maximum width and pinned to the top
                    // start, so wide detail panes do not stretch the settings forms.
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .widthIn(max = SETTINGS_MAX_WIDTH)
                            .verticalScroll(rememberScrollState())
                            .padding(PaddingXl),
                    ) {
                        // Runs the section builder chosen in the entry, so only the selected
                        // section's content is composed.
                        entry.content()
                    }
                }
            }
        }

        // Wide layout: a fixed-width list, a one-dp divider, and a detail pane that takes the
        // remaining width on the pane background.
        if (isWide) {
            Row(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
            ) {
                Box(
                    Modifier
                        .width(SETTINGS_LIST_PANE_WIDTH)
                        .fillMaxHeight(),
                ) {
                    listPane(Modifier.fillMaxSize())
                }
                VerticalDivider(thickness = 1.dp, color = Border)
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(PaneGround),
                ) {
                    // The list always contains the account entry, so on wide screens the fallback
                    // to the first section keeps a detail pane on screen.
                    if (selectedSection != null) {
                        detailPane(selectedSection, false)
                    }
                }
            }
        } else {
            val entry = selectedSection
            // Narrow layout: a selected entry replaces the list entirely, with a back arrow in its
            // top bar.
            if (entry != null) {
                // Registered only while a detail is shown, so system back on the list itself goes
                // to the outer navigation.
                BackHandler {
                    selectedKey = null
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                ) {
                    detailPane(entry, true)
                }
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .widthIn(max = SETTINGS_MAX_WIDTH),
                ) {
                    listPane(Modifier.fillMaxSize())
                }
            }
        }

        // Errors and confirmations reach the user as PrintersDialog shows them: a banner until
        // dismissed, and a snackbar that clears the status once it has shown.
        val snackbarHost = remember { SnackbarHostState() }
        // Keyed on the status, so each new message launches once. showSnackbar suspends until the
        // snackbar is gone, and then clearing the status sets the key to null, which relaunches
        // the effect and does nothing. The same text posted again later still shows, because it
        // changes the key from null.
        LaunchedEffect(settingsState.printStatus) {
            settingsState.printStatus?.let {
                snackbarHost.showSnackbar(it)
                viewModel.clearPrintStatus()
            }
        }
        // Declared after the panes inside the BoxWithConstraints, so it draws over them at the
        // bottom centre, at most the narrow maximum width.
        Column(Modifier.align(Alignment.BottomCenter).widthIn(max = SETTINGS_MAX_WIDTH).padding(PaddingXl)) {
            // The banner stays until dismissed, and dismissing clears the error in the view model.
            settingsState.error?.let { ProblemBanner(title = it, onDismiss = viewModel::clearError) }
            SnackbarHost(snackbarHost, snackbar = SettingsSnackbar)
        }
    }
}

/**
 * The header is a monospace path caption above a large sans-serif page title.
 */
@Composable
private fun SettingsPageHeader() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(PaddingXs)) {
        Text(
            "/settings",
            style = Type.MonoCaption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Adds to the column's spacedBy gap, so the caption sits further from the title than the
        // arrangement alone gives.
        Spacer(Modifier.height(PaddingXs))
        Text(
            stringResource(R.string.settings_title),
            style = androidx.compose.ui.text.TextStyle(
                fontFamily = androidx.compose.ui.text.font.FontFamily.SansSerif,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                fontSize = 26.sp,
                lineHeight = 34.sp,
            ),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * A clickable card row for one section. When selected, which happens only in the wide layout, it
 * swaps the surface and text colours for the primaryContainer pair and the hairline border for a
 * thicker inverse-surface accent.
 */
@Composable
private fun SettingsSection(
    titleRes: Int,
    subtitleRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Label on the left, chevron on the right. The selected row (wide
    // layout) gets the primaryContainer wash.
    Surface(
        onClick = onClick,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
        shape = ShapeCard,
        border = if (selected) BorderStroke(BorderWidthAccent, MaterialTheme.colorScheme.inverseSurface)
                 else BorderStroke(BorderWidthHairline, Border),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(PaddingMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width left over, which keeps the chevron pinned to
            // the right edge however long the labels are.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PaddingSmXs),
            ) {
                Text(
                    stringResource(titleRes),
                    style = Type.MonoBody.copy(fontSize = 13.sp, lineHeight = 19.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                            else MaterialTheme.colorScheme.onSurface,
                )
                // The subtitle in a selected row uses onPrimaryContainer at 75% alpha, so it stays
                // below the title in emphasis.
                Text(
                    stringResource(subtitleRes),
                    style = Type.Caption,
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f)
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron is decorative, so it has no content description; the row's title carries
            // the meaning.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                       else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
