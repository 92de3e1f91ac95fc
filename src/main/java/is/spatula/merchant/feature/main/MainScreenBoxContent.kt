/*
 * Lays out the merchant main screen inside a box whose width it measures. Windows at least
 * Breakpoints.splitShell wide get LandscapeHome; narrower ones get a column with animated tab
 * content above FloatingTabBar. Both layouts draw a snackbar host and chat bubbles over the bottom
 * edge and play a chat sound when new message ids arrive. Dialog flags and the active tab live in
 * MutableState holders passed in from outside, and the lambdas built here write to them.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.ui.components.BrandedSnackbarHost
import `is`.spatula.merchant.ui.components.OrderAlertsProblem
import `is`.spatula.merchant.ui.theme.Breakpoints
import `is`.spatula.merchant.ui.theme.Spacing

/**
 * Bundles the main screen's view model, state holders and callbacks so that invoke only needs the
 * box scope; nothing is read until invoke runs.
 */
internal class MainScreenBoxContent(
    private val visibleTabs: List<BottomTab>,
    private val viewModel: MainViewModel,
    private val problemBanners: @Composable ColumnScope.() -> Unit,
    private val content: @Composable (BottomTab) -> Unit,
    private val mainSnackbarHostState: SnackbarHostState,
    private val uiState: State<MainViewModel.UiState>,
    private val soundPlayer: NotificationSoundPlayer,
    private val orderAlertsProblem: OrderAlertsProblem?,
    private val fixOrderAlerts: () -> Unit,
    private val showPauseModal: MutableState<Boolean>,
    private val showCloseConfirm: MutableState<Boolean>,
    private val showStatusChoice: MutableState<Boolean>,
    private val unsupportedDismissed: MutableState<Boolean>,
    private val isEnablingPush: State<Boolean>,
    private val printersDown: State<Map<String, PrinterStatusTracker.Trouble>>,
    private val fixingPrinter: MutableState<PrinterDto?>,
    private val showHealth: MutableState<Boolean>,
    private val activeTab: MutableState<BottomTab>,
    private val showInsights: MutableState<Boolean>,
    private val showAppInfo: MutableState<Boolean>,
    private val onOrderClick: (String) -> Unit,
    private val onOrderClickOpenChat: (String) -> Unit,
) {
    /**
     * Must be called from a BoxWithConstraints content block, because maxWidth decides the layout
     * and align places the overlays at the bottom.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        with(boxScope) {
            // Wide windows get the split landscape shell instead of the bottom tab bar.
            val isTablet = maxWidth >= Breakpoints.splitShell
            // Built on every pass and used by both layouts; it passes isTablet on as useSplitShell
            // so the header knows which shell it sits in.
            val ordersHeader: @Composable ColumnScope.() -> Unit = {
                // Printer trouble, the banner the other tabs show, is OrdersHeader's own here, so
                // no extra banners follow it.
                OrdersHeader(
                    viewModel = viewModel,
                    useSplitShell = isTablet,
                    orderAlertsProblem = orderAlertsProblem,
                    fixOrderAlerts = fixOrderAlerts,
                    problemBanners = {},
                    uiState = uiState,
                    showPauseModal = showPauseModal,
                    showCloseConfirm = showCloseConfirm,
                    showStatusChoice = showStatusChoice,
                    unsupportedDismissed = unsupportedDismissed,
                    isEnablingPush = isEnablingPush,
                    printersDown = printersDown,
                    fixingPrinter = fixingPrinter,
                    showHealth = showHealth,
                )
            }
            if (isTablet) {
                // remember keeps each lambda the same instance across recompositions, so
                // LandscapeHome gets stable parameters. Lambdas that only touch state holders have
                // no key; those that call the view model are keyed on it and are rebuilt when it
                // changes.
                val onTab = remember { { tab: BottomTab -> activeTab.value = tab } }
                val onInsights = remember { { showInsights.value = true } }
                val onSendTest = remember(viewModel) { { viewModel.sendTestOrder() } }
                val onRequestPauseStore = remember { { showPauseModal.value = true } }
                val onResumeStore = remember(viewModel) { { viewModel.resumeStore() } }
                // With force set, the confirmation is skipped and resumeStore is called at once;
                // without it, only showCloseConfirm is raised for a dialog to pick up.
                val onRequestCloseStore =
                    remember(viewModel) {
                        { force: Boolean ->
                            if (force) {
                                viewModel.resumeStore()
                            } else {
                                showCloseConfirm.value = true
                            }
                        }
                    }
                val onChangeStatus = remember { { showStatusChoice.value = true } }
                // Help is reset and app info loading is started before the flag is set, so the
                // dialog opens after both calls.
                val onAppInfo =
                    remember(viewModel) {
                        {
                            viewModel.resetHelp()
                            viewModel.loadAppInfo()
                            showAppInfo.value = true
                        }
                    }
                // Here the tab content gets empty lambdas for the header and banners, while
                // ordersHeader and problemBanners go to LandscapeHome itself.
                LandscapeHome(
                    uiState = uiState.value,
                    active = activeTab.value,
                    tabs = visibleTabs,
                    onTab = onTab,
                    onInsights = onInsights,
                    onSendTest = onSendTest,
                    onRequestPauseStore = onRequestPauseStore,
                    onResumeStore = onResumeStore,
                    onRequestCloseStore = onRequestCloseStore,
                    onChangeStatus = onChangeStatus,
                    onAppInfo = onAppInfo,
                    ordersHeader = ordersHeader,
                    problemBanners = problemBanners,
                    content = { tab -> MainScreenTabContent(tab, {}, onOrderClick, content, {}, uiState, showInsights) },
                )
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the tab content all the height the tab bar below does not
                    // take.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // The incoming tab fades in over 220 ms and slides up from an offset of
                        // 1/24 of its height, so a 480 px tall page starts 20 px low. The outgoing
                        // tab fades out in 160 ms. remember keeps one spec object across
                        // recompositions.
                        val transitionSpec =
                            remember<AnimatedContentTransitionScope<BottomTab>.() -> ContentTransform> {
                                {
                                    (fadeIn(tween(220)) + slideInVertically(tween(220)) { it / 24 }) togetherWith
                                        fadeOut(tween(160))
                                }
                            }
                        // The animation is keyed on activeTab.value. While it runs, the old and
                        // new tabs are both composed, each through MainScreenTabContent.
                        AnimatedContent(
                            targetState = activeTab.value,
                            transitionSpec = transitionSpec,
                            label = "tab-content",
                        ) { tab ->
                            MainScreenTabContent(tab, ordersHeader, onOrderClick, content, problemBanners, uiState, showInsights)
                        }
                    }
                    val onTab = remember { { tab: BottomTab -> activeTab.value = tab } }
                    // Reads activeTab and newOrderCount on each recomposition. A tap writes
                    // activeTab, which drives the AnimatedContent above.
                    FloatingTabBar(visibleTabs, activeTab.value, uiState.value.newOrderCount, onTab)
                }
            }
            // Both overlays use this inset. In the split shell it is Spacing.xl plus the
            // navigation bar height, and in the phone layout it is the fixed BottomOverlayInset.
            val bottomInset =
                if (isTablet) {
                    Spacing.xl + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                } else {
                    BottomOverlayInset
                }
            BrandedSnackbarHost(
                mainSnackbarHostState,
                Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset),
            )
            // Latest unread message per order, skipping orders whose chat bubble was dismissed.
            val chatNotifications =
                uiState.value.unreadChats
                    .groupBy { it.orderId }
                    .values
                    .mapNotNull { chats -> chats.maxByOrNull { it.createdAt } }
                    .filter { it.orderId !in uiState.value.dismissedChatOrderIds }
            // Read into a local so that LaunchedEffect is keyed on this value.
            val newChatMessageIds = uiState.value.newChatMessageIds
            // Runs on the first composition and again whenever newChatMessageIds stops being equal
            // to its last value, cancelling the previous run. Each run builds a new
            // MainScreenChatSoundPlayer.
            LaunchedEffect(newChatMessageIds) {
                MainScreenChatSoundPlayer(soundPlayer, viewModel, uiState).play()
            }
            // chatNotifications holds at most one message per order. For example, unread chats A
            // at time 1, A at time 5 and B at time 2 reduce to A@5 and B@2; if B is in
            // dismissedChatOrderIds, only A@5 is left. An empty result hides the bubbles by
            // sliding them out over their full height in 220 ms, and a non-empty one slides them
            // in over 300 ms. Because this child comes after the snackbar host in the box, it
            // draws on top of it.
            AnimatedVisibility(
                visible = chatNotifications.isNotEmpty(),
                modifier =
                    Modifier.align(Alignment.BottomCenter)
                        .widthIn(max = ChatBubbleMaxWidth)
                        .padding(
                            start = Spacing.md,
                            end = Spacing.md,
                            bottom = bottomInset,
                        ),
                enter = slideInVertically(tween(300)) { it },
                exit = slideOutVertically(tween(220)) { it },
            ) {
                // Shows the filtered list; opening a bubble goes through onOrderClickOpenChat with
                // the order id.
                MainScreenChatBubbles(chatNotifications, viewModel, onOrderClickOpenChat)
            }
        }
    }
}
