// The app's start, as its host does it here: Robolectric stands in for the phone, AuraServer (this
// folder) for the Аура server on a loopback port. Run: see README.md. Not a test.
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mirario.vk.App
import ru.mirario.vk.SplashActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val server = AuraServer().start()
        App.server = server.base
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        repeat(100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }   // its first server calls
        println("Экран: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        server.stop()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.ifBlank { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
