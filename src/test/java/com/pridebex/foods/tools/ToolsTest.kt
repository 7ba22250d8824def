/*
 * Robolectric tests of the tools area: the menu list, rankings, the food journal with its add and
 * detail screens, saved items, the upgrade screen, the timed session screen, and the video and
 * product screens. Tests that need a member create one through TestData. Screens are opened with
 * TestData.open or a Robolectric controller and driven through clicks, dialogs and menu items. The
 * tests then read back started intents, view text, stored documents and preferences. Posted work
 * is run with TestData.idle or by advancing the main looper clock, so that assertions come after
 * the screens' asynchronous steps.
 */
package com.pridebex.foods.tools

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.ProgressDetailActivity
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.open
import com.pridebex.foods.main.App
import com.pridebex.foods.profile.ProfileActivity
import com.pridebex.foods.providers.fav.ui.FavFragment
import com.pridebex.foods.providers.fav.ui.SavedActivity
import com.pridebex.foods.subscriptions.UpgradeActivity
import com.pridebex.foods.swim.SwimActivity
import com.pridebex.foods.tools.brushsession.BrushSessionActivity
import com.pridebex.foods.tools.brushsession.BrushSessionTimer
import com.pridebex.foods.tools.brushsession.YouTubeActivity
import com.pridebex.foods.tools.log.AddEventActivity
import com.pridebex.foods.tools.log.ProgressLogActivity
import com.pridebex.foods.tools.products.AddProductsActivity
import com.pridebex.foods.tools.rankings.RankingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /**
     * Text of the shown alert dialog's title, found through the AppCompat title view id.
     */
    private fun dialogTitle() = TestData.dialogText(androidx.appcompat.R.id.alertTitle)

    /** Texts of view [id] in the rows of [rv], laid out. */
    private fun rowTexts(rv: RecyclerView, id: Int): List<String> {
        // Lays the list out first so every row has a bound view holder. Without layout,
        // findViewHolderForAdapterPosition returns null and the !! throws.
        TestData.layOut(rv)
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun menuRowsOpenTheirTargetsAndTheJournalAsksAGuestForAnAccount() {
        val main = TestData.main()
        val list = main.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().single()
            .requireView().findViewById<ListView>(R.id.toolsListView)
        // Drains the activities started while the main screen opened, so that each later
        // nextStartedActivity read belongs to a single click.
        while (shadowOf(main).nextStartedActivity != null) Unit
        assertEquals(listOf("Indulge", "Top Foodies", "Journal", "Browse", "Saved", "Share Demo Brand!", "Instagram", "Twitter"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as WaverMenuItem).title })

        // Position 2 is Journal. With no member signed in, it shows a dialog instead of starting
        // the journal.
        list.performItemClick(null, 2, 2)
        assertEquals("Account Required", dialogTitle())
        assertNull(shadowOf(main).nextStartedActivity)

        val uid = TestData.member("cara")
        // Clicks all eight rows in order and keeps the one intent each starts, so started[i]
        // matches row i of the titles above.
        val started = (0 until 8).map { list.performItemClick(null, it, it.toLong()); shadowOf(main).nextStartedActivity }
        assertEquals(listOf(SwimActivity::class.java.name, RankingsActivity::class.java.name, ProgressLogActivity::class.java.name),
            started.take(3).map { it.component!!.className })
        // The journal is opened for the signed-in member's own uid.
        assertEquals(uid, started[2].getStringExtra("userid"))
        assertEquals(SavedActivity::class.java.name, started[4].component!!.className)
        // Rows 3, 6 and 7 open web pages, while row 5 wraps a send intent in a chooser.
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW),
            listOf(3, 5, 6, 7).map { started[it].action })
        assertEquals("http://www.demobrand.example", started[3].dataString)
        val share = started[5].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "www.demobrand.example/download"), listOf(share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
        assertTrue(started[6].dataString!!.startsWith("http://instagram.com/"))
        assertEquals("https://twitter.com/demobrand", started[7].dataString)
    }

    @Test
    fun rankingsListBestFirstAndFilter() {
        // Adds a signed-out member with the given averageRating and a ratings_received list of
        // count entries. Passing photo = false blanks imageUrl.
        fun rated(name: String, avg: Double, count: Int, photo: Boolean = true): String {
            val uid = TestData.member(name, signedIn = false)
            val data = hashMapOf<String, Any>("averageRating" to avg, "ratings_received" to MutableList(count) { 4.0 })
            if (!photo) data["imageUrl"] = ""
            TestData.db.collection("wavers").document(uid).update(data)
            return uid
        }
        rated("mid", 3.5, 4)
        val top = rated("top", 4.8, 5)
        rated("low", 2.9, 9)
        rated("few", 5.0, 3)
        // Of these five members, only top and mid are expected. The data shows that 3 ratings are
        // too few while 4 are enough, that an average of 2.9 is too low while 3.5 passes, and that
        // a blank imageUrl drops a member even with a 4.2 average.
        rated("nophoto", 4.2, 6, photo = false)

        val activity = open<RankingsActivity>()
        val rv = activity.findViewById<RecyclerView>(R.id.rvWavers)
        // Every ratings_received entry is 4.0, so the order of top before mid, and low's
        // exclusion, follow the averageRating field (4.8, 3.5 and 2.9).
        assertEquals(listOf("top", "mid"), rowTexts(rv, R.id.tvRankingUserName))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The clicked row's member uid goes to the profile screen as profile_id.
        assertEquals(top, profile.getStringExtra("profile_id"))
    }

    @Test
    fun addFoodEntryNeedsATypeThenIsListedAndShownInDetail() {
        val uid = TestData.member("eve")
        // A controller is kept so the journal can be paused and resumed later, which reloads its
        // list.
        val logCtl = Robolectric.buildActivity(ProgressLogActivity::class.java, Intent().putExtra("userid", uid)).setup()
        TestData.idle()
        val log = logCtl.get()
        // There are no entries yet, so the empty-state text is shown.
        assertEquals(View.VISIBLE, log.findViewById<View>(R.id.tvNotificationsEmpty).visibility)

        log.findViewById<View>(R.id.btnAddToLog).performClick()
        val addIntent = shadowOf(log).nextStartedActivity
        assertEquals(AddEventActivity::class.java.name, addIntent.component!!.className)
        // Opened with the very intent the add button built, so any extras it carries reach the add
        // screen.
        val add = open<AddEventActivity>(addIntent)
        add.findViewById<EditText>(R.id.etWolfDescription).setText("Apple pie")
        // Saving with a description but no type must show the missing-field dialog, keep the
        // screen open and write no event.
        add.findViewById<Button>(R.id.btnLogBrushSession).performClick()
        TestData.idle()
        assertEquals("You're missing something", dialogTitle())
        assertFalse(add.isFinishing)
        assertTrue(TestData.docs("events").isEmpty())

        add.findViewById<Button>(R.id.btnWolfType).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        add.findViewById<Button>(R.id.btnLogBrushSession).performClick()
        TestData.idle()
        assertTrue(add.isFinishing)

        // Pausing and resuming, not reopening, is what makes the journal show the new entry.
        logCtl.pause().resume()
        TestData.idle()
        val rv = log.findViewById<RecyclerView>(R.id.rvNotifications)
        assertEquals(listOf("Snack"), rowTexts(rv, R.id.tvEventType))
        assertEquals(View.GONE, log.findViewById<View>(R.id.tvNotificationsEmpty).visibility)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Apple pie", row.findViewById<TextView>(R.id.tvEventDescription).text)

        row.performClick()
        // The row click starts the detail screen, opened here with that intent. It shows the same
        // type and description as the row.
        val detail = open<ProgressDetailActivity>(shadowOf(log).nextStartedActivity)
        assertEquals("Snack", detail.findViewById<TextView>(R.id.tvEventType).text.toString())
        assertEquals("Apple pie", detail.findViewById<TextView>(R.id.tvEventDescription).text.toString())
    }

    @Test
    fun anotherMembersJournalIsNewestFirstWithoutAddButton() {
        // hal is created signed out, and ivy is created after the entries, so the journal opened
        // below belongs to someone other than the last member added.
        val other = TestData.member("hal", signedIn = false)
        for ((type, daysAgo) in listOf("breakfast" to 3, "dinner" to 1)) {
            // Each date is days ago times 86,400,000 ms: breakfast is 3 days back and dinner 1 day
            // back. Types are stored in lower case.
            TestData.db.collection("events").add(hashMapOf<String, Any>("userid" to other, "type" to type,
                "description" to type, "date" to System.currentTimeMillis() - daysAgo * 86_400_000L, "timeofday" to ""))
        }
        TestData.member("ivy")

        val log = open<ProgressLogActivity>(Intent().putExtra("userid", other))

        // Viewing another member's journal hides the add button.
        assertEquals(View.GONE, log.findViewById<View>(R.id.btnAddToLog).visibility)
        // Newest first, so dinner (1 day) comes before breakfast (3 days), each shown with its
        // first letter capitalized.
        assertEquals(listOf("Dinner", "Breakfast"), rowTexts(log.findViewById(R.id.rvNotifications), R.id.tvEventType))
    }

    @Test
    fun savedShowsTheEmptyList() {
        val fav = open<SavedActivity>().supportFragmentManager.findFragmentById(R.id.contentContainer) as FavFragment
        // The fragment's root view is itself the TextView holding the empty message.
        assertEquals("You have no saved items yet", (fav.requireView() as TextView).text.toString())
    }

    @Test
    fun upgradeScreenStaysUnpaid() {
        TestData.member("gil")
        val up = open<UpgradeActivity>()

        assertEquals("Current Subscription: FREE", up.findViewById<TextView>(R.id.tvCurrentPlan).text.toString())
        // No price text is filled in on a fresh screen.
        for (id in listOf(R.id.tvRipplePrice, R.id.tvSpinPrice, R.id.tvElitePrice)) {
            assertEquals("", up.findViewById<TextView>(id).text.toString())
        }
        // Pressing every buy button must start nothing, keep the account value at 0 and write no
        // account type.
        for (id in listOf(R.id.btnBuyRipple, R.id.btnBuySpin, R.id.btnBuyElite)) {
            up.findViewById<Button>(id).performClick()
        }
        TestData.idle()

        assertNull(shadowOf(up).nextStartedActivity)
        assertEquals(0, TestData.prefs.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0))
        assertFalse(TestData.prefs.contains(App.PREF_KEY_ACCOUNT_TYPE))
    }

    @Test
    fun eachBrushPartRunsForItsOwnLengthAndTheNextSessionCountsFromZero() {
        TestData.member("jon")
        // Cleared so that the first session starts with no saved time.
        App.clearBrushSessionData()
        val brush = open<BrushSessionActivity>()
        TestData.clickDialog()
        (ShadowDialog.getShownDialogs()[0] as AlertDialog).listView.performItemClick(null, 0, 0) // 5 minutes: parts of 3, 1 and 1
        val button = brush.findViewById<Button>(R.id.button)
        // Each click starts the next part, and advancing the clock one second past the part's
        // length lets its end run. After the first two parts the button offers to resume; after
        // the third it offers to save.
        for ((seconds, next) in listOf(180L to "RESUME BRUSHING", 60L to "RESUME BRUSHING", 60L to "SAVE PROGRESS")) {
            button.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1))
            assertEquals(next, button.text.toString())
        }
        // Saving ends the session and finishes the screen.
        button.performClick()
        TestData.idle()
        assertTrue(brush.isFinishing)

        val again = open<BrushSessionActivity>()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        again.findViewById<Button>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // After 30 seconds the shown time starts with "0:", which is under a minute, so the count
        // did not carry on from the first session's five minutes.
        assertTrue(again.findViewById<TextView>(R.id.tvDuration).text.startsWith("0:"))

        // Ending the session from the menu stops the running part's timer.
        shadowOf(again).clickMenuItem(R.id.menu_stop)
        TestData.clickDialog()
        // Read once the stop is confirmed. Ten more seconds of looper time must leave it
        // unchanged, so no part timer is still counting.
        val elapsed = BrushSessionTimer.elapsedMillis
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(elapsed, BrushSessionTimer.elapsedMillis)
    }

    @Test
    fun upAndBackLeaveTheVideoAndJournalScreensWithOrWithoutAnAd() {
        val uid = TestData.member("kim")
        // Extras for a playlist screen with its title.
        val videos = Intent().putExtra("playlist", "list").putExtra("title", "Featured Videos")
        val free = open<YouTubeActivity>(videos)
        shadowOf(free).clickMenuItem(android.R.id.home)
        // With no account value stored, finishing is checked only after posted work runs. The paid
        // case below is checked straight after back, with no work run.
        TestData.idle()
        assertTrue(free.isFinishing)

        // Written with commit so that the next screen reads the new account value at once.
        TestData.prefs.edit().putInt(App.PREF_KEY_ACCOUNT_VALUE, 2).commit()
        val paid = open<YouTubeActivity>(videos)
        paid.onBackPressed()
        assertTrue(paid.isFinishing)
        val log = open<ProgressLogActivity>(Intent().putExtra("userid", uid))
        shadowOf(log).clickMenuItem(android.R.id.home)
        // The journal's up button finishes it without any posted work being run.
        assertTrue(log.isFinishing)
    }

    @Test
    fun addEntryScreenWithoutATypeCloses() {
        TestData.member("lee")
        // Opened with an empty intent, the add screen finishes at once.
        assertTrue(open<AddEventActivity>().isFinishing)
    }

    @Test
    fun journalRowReboundToAnEntryWithoutPhotoDropsTheLastPhoto() {
        val uid = TestData.member("max")
        // A drawable resource URI, so the photo loads from the app's own resources.
        val photo = "android.resource://com.pridebex.foods/${R.drawable.ic_snack}"
        // The 1-day entry with a photo sorts first, and the 2-day entry with no photo sorts
        // second.
        for ((daysAgo, image) in listOf(1 to photo, 2 to "")) {
            TestData.db.collection("events").add(hashMapOf<String, Any>("userid" to uid, "type" to "snack",
                "description" to "d", "date" to System.currentTimeMillis() - daysAgo * 86_400_000L, "timeofday" to "", "imageurl" to image))
        }
        val rv = open<ProgressLogActivity>(Intent().putExtra("userid", uid)).findViewById<RecyclerView>(R.id.rvNotifications)
        TestData.layOut(rv)
        val holder = rv.findViewHolderForAdapterPosition(0)!!
        // Rebinds the row that showed the photo entry to the entry without a photo, as recycling
        // would.
        rv.adapter!!.bindViewHolder(holder, 1)
        // Waits about a second in 20 ms steps, running posted work each time, so a late load for
        // the first entry has time to land.
        repeat(50) { Thread.sleep(20); TestData.idle() } // time for the first entry's photo to load
        // The rebound row must end up with no image; a photo arriving now would show the other
        // entry's picture.
        assertNull(holder.itemView.findViewById<ImageView>(R.id.ivEventPhoto).drawable)
    }

    @Test
    fun leavingBeforeAProductVideoIsSubmittedDoesNotCrash() {
        TestData.member("ned")
        val add = open<AddProductsActivity>()
        // A video link is typed into the code field.
        add.findViewById<EditText>(R.id.etPromoCode).setText("https://video.example/1")
        add.findViewById<Button>(R.id.btnClaimCode).performClick()
        // Leaves before any posted work runs, so the submission completes after the screen is
        // gone.
        add.onBackPressed()
        TestData.idle()
        assertTrue(add.isFinishing)
        // The submission still writes exactly one featuredPosts document.
        assertEquals(1, TestData.docs("featuredPosts").size)
    }
}
