/*
 * Outcome of a privileged command: success output, a failing exit code with text, or an
 * unavailability reason.
 */
package com.talsatia.downloadmanager.shizuku

sealed class ShizukuResult {
    data class Success(val output: String) : ShizukuResult()
    data class Failure(val exitCode: Int, val error: String) : ShizukuResult()
    data class Unavailable(val reason: String) : ShizukuResult()
}
