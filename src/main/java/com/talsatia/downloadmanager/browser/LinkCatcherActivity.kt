package com.talsatia.downloadmanager.browser

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.talsatia.downloadmanager.ui.MainActivity

/**
 * Receives shared text, extracts a downloadable link from it ([LinkParser])
 * and forwards that link to [MainActivity]. Nothing is downloaded here;
 * when no link is found a toast is shown and the activity finishes.
 */
class LinkCatcherActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val raw = LinkParser.extractRawTextFromIntent(intent)
        val target = LinkParser.extractDownloadableTarget(raw)

        if (target == null) {
            Toast.makeText(this, "TalsaTia: no link found in shared text", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val forward = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            putExtra(MainActivity.EXTRA_SHARED_URL, target.uri)
            putExtra(MainActivity.EXTRA_SHARED_KIND, target.kind.name)
        }
        startActivity(forward)
        finish()
    }
}
