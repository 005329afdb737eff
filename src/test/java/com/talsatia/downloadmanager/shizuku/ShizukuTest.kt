/*
 * Exercises ShizukuManager both through the settings screen and directly. The UI tests switch
 * Shizuku mode on with the first toggle on the settings tab, then check the status text that Doze
 * whitelisting and silent self-update report, including after the mode is switched back off. The
 * direct tests run a real copy and a printf command. A fake commandRunner that returns an exit
 * code and output pair drives readiness and each ShizukuResult branch.
 */
package com.talsatia.downloadmanager.shizuku

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.talsatia.downloadmanager.AppTestBase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShizukuTest : AppTestBase() {
    /**
     * The APK is written under the directory named by the DEVICE_STORAGE environment variable;
     * apkPath is the device path the install message is expected to report for that same file.
     */
    private val apk = File(System.getenv("DEVICE_STORAGE"), "Download/TalsaTia-v0.5.2-arm64.apk")
    private val apkPath = "/storage/emulated/0/Download/TalsaTia-v0.5.2-arm64.apk"

    /**
     * The toggle is clicked only when on is true, so a call with false relies on the setting
     * already being off.
     */
    private fun openSettingsWithShizuku(on: Boolean) {
        launch()
        compose.onAllNodesWithText("Settings & Updater")[0].performClick()
        waitForText("Whitelist from Doze")
        // In these tests the first toggleable node on the settings tab is the Shizuku switch.
        if (on) compose.onNode(isToggleable()).performClick()
        waitFor { repo.uiState.value.settings.shizukuEnabled == on }
        compose.waitForIdle()
    }

    @Test
    fun dozeWhitelistThroughShizuku() {
        openSettingsWithShizuku(on = true)
        click("Whitelist from Doze")
        waitForText("Shizuku: Doze exemption applied (Added: com.talsatia.downloadmanager)")
        // Switching Shizuku off must make the same button report that the mode is disabled instead
        // of running the command.
        compose.onNode(isToggleable()).performClick()
        waitFor { !repo.uiState.value.settings.shizukuEnabled }
        compose.waitForIdle()
        click("Whitelist from Doze")
        waitForText("Shizuku unavailable: Shizuku mode is disabled in TalsaTia settings")
    }

    @Test
    fun silentSelfUpdateReportsTheInstallResult() {
        server.serve("/releases", """[{"tag_name":"v0.7.0","name":"Seven"}]""".toByteArray())
        openSettingsWithShizuku(on = true)
        click("Check for Updates Now")
        waitForText("Silent Self-Update")
        apk.parentFile!!.mkdirs()
        // Writes a zip holding only an empty AndroidManifest.xml entry so a file exists at
        // apkPath; the first install attempt is expected to report Success.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")) }
        click("Silent Self-Update")
        waitForText("Shizuku: Installed $apkPath (Success)")
        // With the file gone, the second attempt must fail; only the start of the failure message
        // is matched.
        apk.delete()
        click("Silent Self-Update")
        waitForText("Shizuku error (1): Failure [INSTALL_FAILED_INVALID_APK", substring = true)
    }

    @Test
    fun restrictedCopyAndHelperArgumentsGoThroughRish() {
        val manager = ShizukuManager()
        val source = File.createTempFile("src", ".bin").apply { writeText("payload") }
        val target = File(source.parentFile, "restricted-${source.name}")
        // Success with empty output, plus the target holding "payload", shows the file reached the
        // new path.
        assertEquals(ShizukuResult.Success(""), manager.moveToRestrictedDir(source.path, target.path))
        assertEquals("payload", target.readText())
        // printf with "%s|" prints each argument followed by a pipe, so "a b|it's|" shows the
        // space and the apostrophe reach the command inside single arguments.
        assertEquals(ShizukuResult.Success("a b|it's|"), manager.runHelperBinary("printf", listOf("%s|", "a b", "it's")))
    }

    @Test
    fun readinessAndResultBranches() {
        // Builds a manager whose commandRunner ignores the command and always returns the given
        // code and output.
        fun manager(code: Int, output: String, enabled: Boolean = true) = ShizukuManager(enabled, commandRunner = { code to output })
        // isReady needs exit code 0, uid 2000 or uid 0 in the output, and the enabled flag; uid
        // 10123, exit code 1 or a disabled manager each give false.
        assertTrue(manager(0, "uid=2000(shell) gid=2000").isReady())
        assertTrue(manager(0, "uid=0(root)").isReady())
        assertFalse(manager(0, "uid=10123(u0_a123)").isReady())
        assertFalse(manager(1, "uid=0(root)").isReady())
        assertFalse(manager(0, "uid=0(root)", enabled = false).isReady())
        // Exit code -1 maps to Unavailable carrying the output, while 255 maps to Failure with
        // both code and output.
        assertEquals(ShizukuResult.Unavailable("no rish"), manager(-1, "no rish").whitelistFromDoze())
        assertEquals(ShizukuResult.Failure(255, "denied"), manager(255, "denied").runHelperBinary("x", emptyList()))
        // An install whose output starts with "Failure [" is a Failure even though the exit code
        // is 0.
        assertEquals(ShizukuResult.Failure(0, "Failure [x]"), manager(0, "Failure [x]").silentInstallApk("/a.apk"))
        // A disabled manager returns Unavailable without depending on what the runner would
        // return.
        assertTrue(manager(0, "", enabled = false).moveToRestrictedDir("a", "b") is ShizukuResult.Unavailable)
    }
}
