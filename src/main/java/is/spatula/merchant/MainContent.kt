package `is`.spatula.merchant

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import `is`.spatula.merchant.core.di.api
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.UnpairRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.walkthrough.WalkthroughProvider
import `is`.spatula.merchant.feature.main.MainViewModel
import `is`.spatula.merchant.feature.pin.PinLoginScreen
import `is`.spatula.merchant.navigation.NavRoutes
import `is`.spatula.merchant.ui.components.ManagerPinDialog
import `is`.spatula.merchant.ui.components.PlayUpdateHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's whole UI once past the crash check: the nav graph with its overlays, the store locale
 * and walkthrough locals, and the effects that react to the activity's session events.
 * The first screen is pairing when unpaired, PIN when paired without a staff session, else main.
 */
@Composable
internal fun MainContent(locale: StoreLocale, activity: MainActivity, playBrandIntro: Boolean) {
    val mainViewModel: MainViewModel = hiltViewModel()
    val navController = rememberNavController()
    val startDestination = remember {
        when {
            !activity.deviceAuth.isPaired -> NavRoutes.PAIRING
            !activity.staffPin.isLoggedIn -> NavRoutes.PIN_LOGIN
            else -> NavRoutes.MAIN
        }
    }
    val isPortrait = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    val drawerOrderId = rememberSaveable { mutableStateOf<String?>(null) }
    val drawerOpenChat = rememberSaveable { mutableStateOf(false) }
    val drawerUberReadyAt = rememberSaveable { mutableStateOf(0L) }
    // Portrait opens an order in the drawer over the main screen; landscape opens its page.
    val openOrderWith: (String, Boolean, Long) -> Unit = { orderId, openChat, uberReadyAt ->
        if (isPortrait) {
            drawerOpenChat.value = openChat
            drawerUberReadyAt.value = uberReadyAt
            drawerOrderId.value = orderId
        } else {
            navController.navigate(NavRoutes.orderDetail(orderId, openChat, uberReadyAt))
        }
    }
    val openOrder: (String, Boolean) -> Unit = { orderId, openChat -> openOrderWith(orderId, openChat, 0L) }

    val isTimedOut = activity.inactivityTracker.isTimedOut.collectAsState()
    val chatDeepLink = activity.chatDeepLinkOrderId.collectAsState()
    val orderDeepLink = activity.orderDeepLinkOrderId.collectAsState()
    val attachedUsb = activity.usbAttachedAddress.collectAsState()
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // The bus is posted from the network's threads; the nav controller is only used on the main one.
    LaunchedEffect(navController) { withContext(Dispatchers.Main) { AuthExpiredWatcher(activity, navController).watch() } }
    LaunchedEffect(isTimedOut.value) { activity.expireSession(navController, isTimedOut) }
    LaunchedEffect(attachedUsb.value) { activity.handleAttachedUsb(mainViewModel, attachedUsb) }
    // Re-tried on each route change: the chat waits until the staff PIN has let someone in.
    LaunchedEffect(chatDeepLink.value, route) { activity.openChatOrderDeepLink(openOrder, chatDeepLink) }
    LaunchedEffect(orderDeepLink.value, route) {
        val orderId = orderDeepLink.value
        if (orderId != null && activity.deviceAuth.isPaired && activity.staffPin.isLoggedIn) {
            openOrder(orderId, false)
            activity.orderDeepLinkOrderId.value = null
        }
    }

    CompositionLocalProvider(LocalStoreLocale provides locale) {
        WalkthroughProvider {
            MainNavHostContent(
                navController = navController,
                startDestination = startDestination,
                activity = activity,
                openOrder = openOrder,
                mainViewModel = mainViewModel,
                isPortrait = isPortrait,
                playBrandIntro = playBrandIntro,
                openOrderWith = openOrderWith,
                drawerOrderId = drawerOrderId,
                drawerOpenChat = drawerOpenChat,
                drawerUberReadyAt = drawerUberReadyAt,
            )
            PlayUpdateHost(activity.playUpdateManager)
        }
    }
}

/**
 * Keeps the app's language on the store's once paired; an unpaired device keeps the one onCreate
 * chose. Setting the same locales again would recreate the activity, so only a change is applied.
 */
internal fun MainActivity.localeSync(locale: StoreLocale) {
    if (!deviceAuth.isPaired) return
    val appLocales = LocaleListCompat.create(locale.locale)
    if (appLocales != AppCompatDelegate.getApplicationLocales()) AppCompatDelegate.setApplicationLocales(appLocales)
}

/** The "pairing" route: [PairingDestination] is its body. */
@Composable
internal fun AnimatedContentScope.PairingRoute(activity: MainActivity, navController: NavHostController, entry: NavBackStackEntry) {
    val destination = remember(activity, navController) { PairingDestination(activity, navController) }
    with(destination) { Content(entry) }
}

/**
 * The "pin" route: staff PIN login. Its back button offers to unpair the device, behind a manager
 * PIN ([UnpairPinVerifier]), since the settings that hold unpair are behind the staff PIN.
 */
@Composable
internal fun PinRoute(activity: MainActivity, navController: NavHostController, onPinReady: () -> Unit) {
    val showUnpairDialog = remember { mutableStateOf(false) }
    val showUnpairPinPrompt = remember { mutableStateOf(false) }
    val unpairPin = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    PinLoginScreen(onLoginSuccess = onPinReady, onBack = { showUnpairDialog.value = true })
    if (showUnpairDialog.value) {
        AlertDialog(
            onDismissRequest = { showUnpairDialog.value = false },
            title = { Text(stringResource(R.string.unpair_dialog_title)) },
            text = { Text(stringResource(R.string.unpair_dialog_body)) },
            confirmButton = { UnpairPinPromptButton(showUnpairDialog, showUnpairPinPrompt).Content() },
            dismissButton = { UnpairDialogDismissButton(showUnpairDialog).Content() },
        )
    }
    val verifier = remember(activity) { UnpairPinVerifier(activity, unpairPin) }
    ManagerPinDialog(
        visible = showUnpairPinPrompt.value,
        title = stringResource(R.string.unpair_dialog_title),
        body = stringResource(R.string.unpair_pin_body),
        onAuthorize = verifier::verify,
        onAuthorized = {
            showUnpairPinPrompt.value = false
            scope.launch {
                val api = activity.applicationContext.api
                safeApiCallSimple { api.unpairDevice(UnpairRequest(pin = unpairPin.value)) }
                activity.deviceAuth.clearDeviceAuth()
                activity.staffPin.clearSession()
                activity.inactivityTracker.stop()
                navController.navigate(NavRoutes.PAIRING) { popUpTo(0) { inclusive = true } }
            }
        },
        onCancel = { showUnpairPinPrompt.value = false },
    )
}

/**
 * The "main" route: [MainNavContent] is its body. The device is paired and staff are in once it
 * opens, so the store loads then, once for this entry: coming back from an order's page or a
 * recreated activity does not load it again.
 */
@Composable
internal fun AnimatedContentScope.OrdersRoute(
    onOpenOrder: (String, Boolean) -> Unit,
    viewModel: MainViewModel,
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val storeLoaded = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(viewModel) {
        if (!storeLoaded.value) viewModel.loadStore()
        storeLoaded.value = true
    }
    val content = remember(viewModel, navController) { MainNavContent(onOpenOrder, viewModel, activity, navController) }
    content(this, entry)
}

/** The order page route: [OrderDetailDestination] is its body. */
@Composable
internal fun AnimatedContentScope.OrderDetailRoute(navController: NavHostController, entry: NavBackStackEntry) {
    val destination = remember(navController) { OrderDetailDestination(navController) }
    with(destination) { Content(entry) }
}
