// Stand-in for the JNI library mdm_android: a Robolectric shadow of core/MdmNative, registered for
// every run in robolectric.properties. Robolectric then skips MdmNative's System.loadLibrary and
// sends its external calls here, to StandInEngine.
package stubs

import com.talsatia.downloadmanager.core.MdmNative
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MdmNative::class)
class ShadowMdmNative {
    companion object {
        @JvmStatic
        @Implementation
        fun init(dataDir: String, downloadsDir: String): Boolean = StandInEngine.init(dataDir, downloadsDir)

        @JvmStatic
        @Implementation
        fun executeCommand(cmdJson: String): String = StandInEngine.execute(cmdJson)

        @JvmStatic
        @Implementation
        fun getSnapshotJson(): String = StandInEngine.snapshot()

        @JvmStatic
        @Implementation
        fun getLocalesJson(): String = StandInEngine.locales()
    }
}
