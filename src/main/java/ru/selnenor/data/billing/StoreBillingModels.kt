package ru.selnenor.data.billing

/** Фиксируемый product id (RuStore Pay). */
const val PREMIUM_MONTH_PRODUCT_ID = "selnenor_premium_month"
