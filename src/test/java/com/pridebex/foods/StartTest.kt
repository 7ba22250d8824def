/*
 * Starts whatever activity the manifest marks as the launcher and checks that it is the main
 * screen, with five tabs, the first tab selected and HomeFragment as the first page. It then draws
 * the window into a PNG under target.
 */
package com.pridebex.foods

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pridebex.foods.main.HomeFragment
import com.pridebex.foods.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensMainWithFiveTabsAndHome() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs main-thread work posted during start-up, including work delayed by up to 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))

        assertTrue(activity is MainActivity)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(5, tabs.tabCount)
        assertEquals(0, tabs.selectedTabPosition)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertTrue((pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(0) is HomeFragment)

        val root = activity.window.decorView
        // A bitmap needs a width and height of at least 1, so an unmeasured window still yields an
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream(File("target/main-screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
