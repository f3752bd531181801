/*
 * Drives the Premium screen by merging subscription status, a test-account flag and a purchasable
 * store product into a single PremiumUiState flow. The init block starts independent coroutines in
 * viewModelScope, so status, profile and product data arrive in any order and each one updates
 * only its own field. Purchases and test grants both set isProcessing and clear the old message,
 * then finish by clearing isProcessing and setting a one-shot message. The UI is expected to call
 * consumeTransientMessage after it shows that message.
 */
package ru.selnenor.ui.premium

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.data.TokenManager
import ru.selnenor.data.billing.BillingAvailability
import ru.selnenor.data.billing.StoreBillingGateway
import ru.selnenor.data.billing.StorePurchaseOutcome
import ru.selnenor.data.profile.ProfileRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * ViewModel экрана Premium. Держит статус подписки из [PremiumRepository], признак тестового
 * аккаунта из профиля и продукт для покупки из [StoreBillingGateway]; умеет запросить
 * выдачу test-Premium ([activateTestPremium]).
 */
class PremiumViewModel @Inject constructor(
    private val premiumRepository: PremiumRepository,
    private val profileRepository: ProfileRepository,
    private val tokenManager: TokenManager,
    @ApplicationContext appContext: Context,
    private val log: LogCollector,
) : ViewModel() {

    /**
     * The gateway is built here from the application context rather than injected, and it lives as
     * long as this ViewModel.
     */
    private val billing = StoreBillingGateway(appContext)

    /**
     * Seeded with premiumRepository.current so the screen has a status before the flow first
     * emits; the other fields start at PremiumUiState defaults.
     */
    private val _uiState = MutableStateFlow(PremiumUiState(status = premiumRepository.current))
    val uiState: StateFlow<PremiumUiState> = _uiState.asStateFlow()

    init {
        // Реагируем на изменения подписки.
        viewModelScope.launch {
            // Each emission replaces only status, and update retries atomically, so concurrent
            // updates from the other coroutines are not lost.
            premiumRepository.subscriptionFlow.collect { status ->
                _uiState.update { it.copy(status = status) }
            }
        }
        // Первый refresh при открытии экрана + тестовый аккаунт + реальный продукт для покупки.
        viewModelScope.launch { premiumRepository.refresh() }
        viewModelScope.launch {
            // hydrate is awaited before profileFlow is collected in this coroutine; isTestAccount
            // becomes true only when the profile is non-null and its flag is exactly true.
            profileRepository.hydrate()
            profileRepository.profileFlow.collect { profile ->
                _uiState.update { it.copy(isTestAccount = profile?.is_test_account == true) }
            }
        }
        // Runs in its own coroutine, so it may finish before or after hydrate; its result reaches
        // the state only through profileFlow.
        viewModelScope.launch { profileRepository.refresh("premium_screen") }
        viewModelScope.launch { loadPurchasableProduct() }
    }

    private suspend fun loadPurchasableProduct() {
        // On Unavailable, purchasableProduct stays null, and purchasePremium then returns without
        // doing anything.
        when (val availability = billing.availability()) {
            is BillingAvailability.Unavailable -> {
                log.iNow("Premium", "event=premium_billing_unavailable reason=${availability.reason}", CAT)
            }
            BillingAvailability.Available -> {
                // Only the first returned product is used; an empty result takes the
                // missing-product branch below.
                val product = billing.products(listOf("selnenor_premium_month")).firstOrNull()
                if (product != null) {
                    log.iNow("Premium", "event=premium_product_loaded product_id=${product.productId}", CAT)
                    _uiState.update { it.copy(purchasableProduct = product) }
                } else {
                    log.w("Premium", "event=premium_product_missing product_id=selnenor_premium_month")
                }
            }
        }
    }

    /**
     * Покупка Premium через store; после отправленной покупки обновляет статус в [PremiumRepository].
     * Здесь только UI-состояние и маппинг исхода.
     */
    fun purchasePremium() {
        // Read at call time; before a product loads, the tap is ignored with no message.
        val product = _uiState.value.purchasableProduct ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true, transientMessage = null) }
            log.iNow("Premium", "event=premium_purchase_start product_id=${product.productId}", CAT)
            // The user id is read synchronously and passed to the store purchase call.
            val userId = tokenManager.getUserIdSync()
            val message = when (val outcome = billing.purchase(product.productId, userId)) {
                is StorePurchaseOutcome.Submitted -> {
                    log.iNow(
                        "Premium",
                        "event=premium_purchase_submitted purchase_id=${outcome.purchaseId} order_id=${outcome.orderId ?: "none"}",
                        CAT,
                    )
                    // Awaited before isProcessing is cleared, so the busy state lasts until the status
                    // refresh completes.
                    premiumRepository.refresh()
                    PremiumMessage.PurchaseSubmitted
                }
                // A cancellation maps to a null message, so the user sees no feedback beyond the
                // busy state ending.
                StorePurchaseOutcome.Cancelled -> {
                    log.iNow("Premium", "event=premium_purchase_cancelled", CAT)
                    null
                }
                is StorePurchaseOutcome.Failed -> {
                    log.w("Premium", "event=premium_purchase_failed reason=${outcome.reason}")
                    PremiumMessage.PurchaseFailed
                }
            }
            _uiState.update { it.copy(isProcessing = false, transientMessage = message) }
        }
    }

    /** Активировать test-Premium на [days] дней с уровнем [tier]. */
    fun activateTestPremium(days: Int, tier: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true, transientMessage = null) }
            log.iNow("Premium", "event=premium_test_grant_request days=$days tier=$tier", CAT)
            // A null result from testGrant is handled like a non-premium status and yields
            // ActivateFailed.
            val status = premiumRepository.testGrant(days, tier)
            val message = if (status?.isPremium == true) {
                // Only the text before the first "T" of until is kept, so an ISO-style timestamp
                // shows just its date part; a value without "T" is kept whole, and a null until
                // shows "?".
                PremiumMessage.Activated(status.until?.substringBefore("T") ?: "?")
            } else {
                PremiumMessage.ActivateFailed
            }
            _uiState.update { it.copy(isProcessing = false, transientMessage = message) }
        }
    }

    /**
     * Clearing the message stops a collector that re-reads the current state from showing it a
     * second time.
     */
    fun consumeTransientMessage() {
        _uiState.update { it.copy(transientMessage = null) }
    }

    private companion object {
        /**
         * Passed as the category to iNow; the log.w calls in this class do not pass it.
         */
        const val CAT = "Y"
    }
}
