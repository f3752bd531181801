/*
 * Static helpers that reach the RuStore Pay client singleton through its Kotlin companion object
 * and hand out the client's purchase and product interactors.
 */
package ru.selnenor.data.billing;

import ru.rustore.sdk.pay.ProductInteractor;
import ru.rustore.sdk.pay.PurchaseInteractor;
import ru.rustore.sdk.pay.RuStorePayClient;

final class RuStorePayAccessors {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private RuStorePayAccessors() {}

    static RuStorePayClient instance() {
        return RuStorePayClient.Companion.getInstance();
    }

    static PurchaseInteractor purchases(RuStorePayClient client) {
        return client.getPurchaseInteractor();
    }

    static ProductInteractor products(RuStorePayClient client) {
        return client.getProductInteractor();
    }
}
