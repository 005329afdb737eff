/*
 * Serializable account row whose defaults let JSON with missing keys decode to a disabled,
 * unconfigured entry.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class DebridAccountUi(
    val provider: String = "",
    val enabled: Boolean = false,
    @SerialName("api_token_masked") val apiTokenMasked: String = "",
    val status: String = "Not configured",
)
