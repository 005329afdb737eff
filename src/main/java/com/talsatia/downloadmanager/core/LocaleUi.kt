/*
 * Serializable locale entry where code, both names and flag must be present in JSON, while rtl
 * defaults to false.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocaleUi(
    val code: String,
    @SerialName("native_name") val nativeName: String,
    @SerialName("english_name") val englishName: String,
    val flag: String,
    val rtl: Boolean = false,
)
