/*
 * Defines three fixed search orders as singleton objects, each pairing a string resource for its
 * display label with the sort key string returned by getSortKey.
 */
package app.cloud

import io.vallavo.companion.R

// 파일 경로: app/cloud/CloudSearchOrder.kt
sealed class CloudSearchOrder(val labelResId: Int) {
    abstract fun getSortKey(): String

    object LastUpdated : CloudSearchOrder(R.string.cloud_label_search_order_last_updated) {
        override fun getSortKey(): String = "LastUpdated"
    }

    object Name : CloudSearchOrder(R.string.cloud_label_search_order_name) {
        override fun getSortKey(): String = "Name"
    }

    object DateCreated : CloudSearchOrder(R.string.cloud_label_search_order_created) {
        override fun getSortKey(): String = "DateCreated"
    }
}
