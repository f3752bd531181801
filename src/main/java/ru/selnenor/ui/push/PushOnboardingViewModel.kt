/*
 * Runs a push-setup screen. It loads transport capabilities and the current choice from the
 * orchestrator into one StateFlow, lets the user highlight a transport and run a self-check on it,
 * and on confirm saves the choice and hands the transport switch to the background switcher. Each
 * transport that gets a self-check is remembered. On confirm, those that are neither chosen nor
 * the previous selection are passed along as strays. On clearing, all except the current selection
 * are revoked. The three awaiting flags record which external screen was opened, so that
 * onScreenResumed knows whether to rerun the check or just reload.
 */
package ru.selnenor.ui.push

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.selnenor.data.push.ParentPushSelfCheck
import ru.selnenor.data.push.ParentPushTransportSwitcher
import ru.selnenor.data.push.ParentRuStorePushCoordinator
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushOnboardingOrchestrator
import ru.selnenor.push.core.selection.PushTransportSelection

class PushOnboardingViewModel @Inject constructor(
    private val orchestrator: PushOnboardingOrchestrator,
    private val transportSwitcher: ParentPushTransportSwitcher,
    private val selfCheck: ParentPushSelfCheck,
    private val logCollector: LogCollector,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PushOnboardingUiState())
    val uiState: StateFlow<PushOnboardingUiState> = _uiState

    /**
     * Each flag is set before leaving for an external screen and is consumed by onScreenResumed; a
     * resume with no flag set does nothing.
     */
    private var awaitingNotificationsReturn = false
    private var awaitingAutostartReturn = false
    private var awaitingResolveReturn = false

    /**
     * Транспорты, на которых в этой сессии проводилась проверка. Те, что не стали выбором,
     * отзываются при подтверждении или при уходе с экрана.
     */
    private val probedTransports = mutableSetOf<PushTransport>()

    /** Транспорт, к которому относится текущий результат self-check. */
    private var checkedTransport: PushTransport? = null

    /** Текущая корутина self-check. */
    private var checkJob: Job? = null

    /** Подтверждение выбора уже выполняется. */
    private var confirming = false

    init {
        refresh()
    }

    /** Возврат на экран (в т.ч. из настроек уведомлений/автозапуска/RuStore) — перепроверяем. */
    fun onScreenResumed() {
        // A notifications or autostart return wins over a RuStore return. If both are pending,
        // only the first branch runs and awaitingResolveReturn stays set for a later resume.
        when {
            awaitingNotificationsReturn || awaitingAutostartReturn -> {
                awaitingNotificationsReturn = false
                awaitingAutostartReturn = false
                runSelfCheck()
            }
            awaitingResolveReturn -> {
                awaitingResolveReturn = false
                refresh(showLoading = false)
            }
        }
    }

    /** «Разрешить уведомления» открыт — по возврату перепроверить. */
    fun onNotificationsFixStarted() {
        awaitingNotificationsReturn = true
    }

    /** «Автозапуск» открыт — лог-событие `reason=delivery_timeout`, затем перепроверка по возврату. */
    fun onAutostartFixStarted() {
        awaitingAutostartReturn = true
        logCollector.iNow(TAG, "event=push_setup_autostart_opened reason=delivery_timeout", "Y")
    }

    /** Лог-событие `event=push_setup_store_download_click` с признаком, открылся ли магазин. */
    fun onStoreDownloadClicked(opened: Boolean) {
        logCollector.iNow(TAG, "event=push_setup_store_download_click opened=$opened", "Y")
    }

    fun refresh(showLoading: Boolean = true) {
        // Callers after a check or a return pass false, so isLoading is not raised and only the
        // loaded fields change.
        if (showLoading) _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            val state = orchestrator.loadState()
            // Any selection state other than Selected becomes null here.
            val current = (state.currentSelection as? PushTransportSelection.Selected)?.transport
            // An existing highlight is kept. Only when there is none does it fall back to the
            // current selection and then to the recommended one: highlighted null, current null,
            // recommended X gives X.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                capabilities = state.capabilities,
                recommended = state.recommended,
                currentSelection = current,
                highlighted = _uiState.value.highlighted ?: current ?: state.recommended,
                onboardingCompleted = state.onboardingCompleted,
            )
        }
    }

    /** Выделить транспорт; результат проверки остаётся, только если он относится к этому транспорту. */
    fun highlight(transport: PushTransport) {
        // Moving away from the checked transport cancels its job. That coroutine then sees
        // isActive false and skips its final write, and the check state resets to default.
        if (transport != checkedTransport) checkJob?.cancel()
        _uiState.value = _uiState.value.copy(
            highlighted = transport,
            check = if (transport == checkedTransport) _uiState.value.check else PushSelfCheckUiState(),
        )
    }

    /** «Проверить сейчас» на выделенном транспорте. */
    fun runSelfCheck() {
        val transport = _uiState.value.highlighted ?: return
        // A running check blocks a second one. The transport is added to probedTransports before
        // the job starts, so even a failed or cancelled check counts for later revoking.
        if (_uiState.value.check.running) return
        probedTransports += transport
        checkedTransport = transport
        _uiState.value = _uiState.value.copy(
            check = PushSelfCheckUiState(phase = PushSelfCheckUiState.Phase.RUNNING),
        )
        checkJob = viewModelScope.launch {
            // An exception from selfCheck.run becomes a null outcome. The steps streamed so far
            // are kept and the phase becomes FAILED.
            val outcome = runCatching {
                selfCheck.run(transport) { steps ->
                    if (isActive) _uiState.value = _uiState.value.copy(check = _uiState.value.check.copy(steps = steps))
                }
            }.getOrNull()
            if (!isActive) return@launch
            // Only an outcome with success true passes; a null outcome or a false flag both give
            // FAILED.
            val passed = outcome?.success == true
            _uiState.value = _uiState.value.copy(
                check = PushSelfCheckUiState(
                    phase = if (passed) PushSelfCheckUiState.Phase.SUCCESS else PushSelfCheckUiState.Phase.FAILED,
                    steps = outcome?.steps ?: _uiState.value.check.steps,
                    hostAvailability = outcome?.hostAvailability,
                    latencyMs = outcome?.latencyMs,
                    deliveryTimedOut = outcome?.deliveryTimedOut == true,
                ),
            )
            // Reloads without the loading flag so the capabilities and selection reflect whatever
            // the check changed.
            refresh(showLoading = false)
        }
    }

    /**
     * Пытается устранить недоступность RuStore через `ParentRuStorePushCoordinator`,
     * события пишутся в [logCollector].
     */
    fun resolveRuStoreUnavailability(activityContext: Context) {
        // Repeated taps are ignored while a resolution is in progress.
        if (_uiState.value.resolvingRuStore) return
        _uiState.value = _uiState.value.copy(resolvingRuStore = true)
        viewModelScope.launch {
            val openedStore = runCatching {
                ParentRuStorePushCoordinator.resolveUnavailability(activityContext, logCollector)
            }.getOrDefault(false)
            // Если открылся внешний экран — обновимся по возврату, иначе сразу.
            awaitingResolveReturn = openedStore
            _uiState.value = _uiState.value.copy(resolvingRuStore = false)
            if (!openedStore) refresh(showLoading = false)
        }
    }

    /**
     * «Продолжить»: сохраняем выбор, переключаем транспорт в фоне и передаём туда же
     * проверявшиеся, но не выбранные транспорты.
     */
    fun confirm(onDone: () -> Unit) {
        val transport = _uiState.value.highlighted ?: return
        // The confirming flag stops a second confirm from launching a parallel select; it is
        // cleared only after onDone has run.
        if (confirming) return
        confirming = true
        val oldTransport = _uiState.value.currentSelection
        // With probed {A, B, C}, chosen B and previous selection A, strays is [C]. A is passed
        // separately as oldTransport.
        val strays = probedTransports.filter { it != transport && it != oldTransport }
        viewModelScope.launch {
            orchestrator.select(transport = transport, markOnboardingCompleted = true)
            _uiState.value = _uiState.value.copy(
                currentSelection = transport,
                onboardingCompleted = true,
            )
            transportSwitcher.switchInBackground(transport, oldTransport, strays)
            // Clearing the set means a later onCleared has nothing left to revoke for this
            // session.
            probedTransports.clear()
            onDone()
            confirming = false
        }
    }

    /** Пробные регистрации, кроме текущего выбора, снимаем. */
    override fun onCleared() {
        // Each probed transport other than the current selection is revoked. After a confirm the
        // set is already empty, so nothing is revoked here.
        probedTransports.filter { it != _uiState.value.currentSelection }.forEach(transportSwitcher::revokeInBackground)
        probedTransports.clear()
    }

    private companion object {
        const val TAG = "PushSetup"
    }
}
