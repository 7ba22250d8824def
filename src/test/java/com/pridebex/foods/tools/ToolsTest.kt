package com.pridebex.foods.tools

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.ProgressDetailActivity
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.profile.ProfileActivity
import com.pridebex.foods.providers.fav.ui.FavFragment
import com.pridebex.foods.providers.fav.ui.SavedActivity
import com.pridebex.foods.subscriptions.UpgradeActivity
import com.pridebex.foods.swim.SwimActivity
import com.pridebex.foods.tools.log.AddEventActivity
import com.pridebex.foods.tools.log.ProgressLogActivity
import com.pridebex.foods.tools.rankings.RankingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogTitle() = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Opens MainActivity and returns it with the tools page's list. */
    private fun openMenu(): Pair<MainActivity, ListView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val menu = main.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().single()
        while (shadowOf(main).nextStartedActivity != null) Unit
        return main to menu.requireView().findViewById(R.id.toolsListView)
    }

    private fun layOut(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 3000)
    }

    private fun event(uid: String, type: String, description: String, daysAgo: Int) {
        TestData.db.collection("events").add(hashMapOf<String, Any>("userid" to uid, "type" to type,
            "description" to description, "date" to System.currentTimeMillis() - daysAgo * 86_400_000L, "timeofday" to ""))
        TestData.idle()
    }

    @Test
    fun menuRowsOpenTheirTargets() {
        val uid = TestData.member("cara")
        val (main, list) = openMenu()

        assertEquals(listOf("Indulge", "Top Foodies", "Journal", "Browse", "Saved", "Share Demo Brand!", "Instagram", "Twitter"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as WaverMenuItem).title })
        val started = (0 until 8).map { list.performItemClick(null, it, it.toLong()); shadowOf(main).nextStartedActivity }

        assertEquals(SwimActivity::class.java.name, started[0].component!!.className)
        assertEquals(RankingsActivity::class.java.name, started[1].component!!.className)
        assertEquals(ProgressLogActivity::class.java.name, started[2].component!!.className)
        assertEquals(uid, started[2].getStringExtra("userid"))
        assertEquals(Intent.ACTION_VIEW, started[3].action)
        assertEquals("http://www.demobrand.example", started[3].dataString)
        assertEquals(SavedActivity::class.java.name, started[4].component!!.className)
        assertEquals(Intent.ACTION_CHOOSER, started[5].action)
        val share = started[5].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("www.demobrand.example/download", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_VIEW, started[6].action)
        assertTrue(started[6].dataString!!.startsWith("http://instagram.com/"))
        assertEquals(Intent.ACTION_VIEW, started[7].action)
        assertEquals("https://twitter.com/demobrand", started[7].dataString)
    }

    @Test
    fun guestJournalAsksForAnAccount() {
        val (main, list) = openMenu()

        list.performItemClick(null, 2, 2)

        assertEquals("Account Required", dialogTitle())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun rankingsListBestFirstAndFilter() {
        fun rated(name: String, avg: Double, count: Int, photo: Boolean = true): String {
            val uid = TestData.member(name, signedIn = false)
            val data = hashMapOf<String, Any>("averageRating" to avg, "ratings_received" to MutableList(count) { 4.0 })
            if (!photo) data["imageUrl"] = ""
            TestData.db.collection("wavers").document(uid).update(data)
            TestData.idle()
            return uid
        }
        rated("mid", 3.5, 4)
        val top = rated("top", 4.8, 5)
        rated("low", 2.9, 9)
        rated("few", 5.0, 3)
        rated("nophoto", 4.2, 6, photo = false)

        val activity = Robolectric.buildActivity(RankingsActivity::class.java).setup().get()
        TestData.idle()
        val rv = activity.findViewById<RecyclerView>(R.id.rvWavers)
        layOut(rv)

        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("top", rv.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tvRankingUserName).text)
        assertEquals("mid", rv.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<TextView>(R.id.tvRankingUserName).text)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(top, profile.getStringExtra("profile_id"))
    }

    @Test
    fun addFoodEntryThenSeeItListedAndInDetail() {
        val uid = TestData.member("eve")
        val logCtl = Robolectric.buildActivity(ProgressLogActivity::class.java, Intent().putExtra("userid", uid)).setup()
        TestData.idle()
        val log = logCtl.get()
        assertEquals(View.VISIBLE, log.findViewById<View>(R.id.tvNotificationsEmpty).visibility)

        log.findViewById<View>(R.id.btnAddToLog).performClick()
        val addIntent = shadowOf(log).nextStartedActivity
        assertEquals(AddEventActivity::class.java.name, addIntent.component!!.className)
        val add = Robolectric.buildActivity(AddEventActivity::class.java, addIntent).setup().get()
        TestData.idle()
        add.findViewById<Button>(R.id.btnWolfType).performClick()
        latestDialog().listView.performItemClick(null, 3, 3)
        add.findViewById<EditText>(R.id.etWolfDescription).setText("Apple pie")
        add.findViewById<Button>(R.id.btnLogBrushSession).performClick()
        TestData.idle()
        assertTrue(add.isFinishing)

        logCtl.pause().resume()
        TestData.idle()
        val rv = log.findViewById<RecyclerView>(R.id.rvNotifications)
        layOut(rv)
        assertEquals(View.GONE, log.findViewById<View>(R.id.tvNotificationsEmpty).visibility)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Snack", row.findViewById<TextView>(R.id.tvEventType).text)
        assertEquals("Apple pie", row.findViewById<TextView>(R.id.tvEventDescription).text)

        row.performClick()
        val detailIntent = shadowOf(log).nextStartedActivity
        assertEquals(ProgressDetailActivity::class.java.name, detailIntent.component!!.className)
        val detail = Robolectric.buildActivity(ProgressDetailActivity::class.java, detailIntent).setup().get()
        TestData.idle()
        assertEquals("Snack", detail.findViewById<TextView>(R.id.tvEventType).text.toString())
        assertEquals("Apple pie", detail.findViewById<TextView>(R.id.tvEventDescription).text.toString())
    }

    @Test
    fun anotherMembersJournalIsNewestFirstWithoutAddButton() {
        val other = TestData.member("hal", signedIn = false)
        event(other, "breakfast", "Eggs", daysAgo = 3)
        event(other, "dinner", "Soup", daysAgo = 1)
        TestData.member("ivy")

        val log = Robolectric.buildActivity(ProgressLogActivity::class.java, Intent().putExtra("userid", other)).setup().get()
        TestData.idle()

        assertEquals(View.GONE, log.findViewById<View>(R.id.btnAddToLog).visibility)
        val rv = log.findViewById<RecyclerView>(R.id.rvNotifications)
        layOut(rv)
        assertEquals(listOf("Dinner", "Breakfast"), (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvEventType).text.toString() })
    }

    @Test
    fun savingWithoutFoodTypeShowsMissingMessage() {
        TestData.member("fay")
        val add = Robolectric.buildActivity(AddEventActivity::class.java, Intent().putExtra("EVENT_TYPE", "wolf")).setup().get()
        TestData.idle()

        add.findViewById<EditText>(R.id.etWolfDescription).setText("Toast")
        add.findViewById<Button>(R.id.btnLogBrushSession).performClick()
        TestData.idle()

        assertEquals("You're missing something", dialogTitle())
        assertFalse(add.isFinishing)
        assertTrue(TestData.db.collection("events").get().result!!.isEmpty)
    }

    @Test
    fun savedShowsTheEmptyList() {
        val saved = Robolectric.buildActivity(SavedActivity::class.java).setup().get()
        TestData.idle()

        val fav = saved.supportFragmentManager.findFragmentById(R.id.contentContainer) as FavFragment
        assertEquals("You have no saved items yet", (fav.requireView() as TextView).text.toString())
    }

    @Test
    fun upgradeScreenStaysUnpaid() {
        TestData.member("gil")
        val up = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertEquals("Current Subscription: FREE", up.findViewById<TextView>(R.id.tvCurrentPlan).text.toString())
        for (id in listOf(R.id.tvRipplePrice, R.id.tvSpinPrice, R.id.tvElitePrice)) {
            assertEquals("", up.findViewById<TextView>(id).text.toString())
        }
        for (id in listOf(R.id.btnBuyRipple, R.id.btnBuySpin, R.id.btnBuyElite)) {
            up.findViewById<Button>(id).performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertNull(shadowOf(up).nextStartedActivity)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        assertEquals(0, prefs.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0))
        assertFalse(prefs.contains(App.PREF_KEY_ACCOUNT_TYPE))
    }
}
