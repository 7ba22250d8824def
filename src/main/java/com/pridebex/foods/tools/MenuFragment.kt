/*
 * Builds the tools menu and sends each tap to an app screen, an outside app or a share sheet.
 * onCreateView inflates the layout and fills a ListView through MenuAdapter with the items from
 * loadTools. It then dispatches taps by list position, so the add order in loadTools and the
 * position switch must change together. goProgressLog and goBrushSession first check for a
 * signed-in Firebase user and otherwise offer onboarding in a dialog. A gallery pick started with
 * request code 1000 returns through onActivityResult and is passed on to photo editing.
 */
package com.pridebex.foods.tools

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.pridebex.foods.R
import com.pridebex.foods.battle.BattleActivity
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.profile.EditPhotoActivity
import com.pridebex.foods.providers.fav.ui.SavedActivity
import com.pridebex.foods.providers.maps.MapsActivity
import com.pridebex.foods.subscriptions.UpgradeActivity
import com.pridebex.foods.swim.SwimActivity
import com.pridebex.foods.tools.brushsession.BrushSessionActivity
import com.pridebex.foods.tools.brushsession.YouTubeActivity
import com.pridebex.foods.tools.log.ProgressLogActivity
import com.pridebex.foods.tools.rankings.RankingsActivity
import com.pridebex.foods.tools.search.SearchActivity
import com.valronix.waver.tools.MenuAdapter
import com.google.firebase.auth.FirebaseAuth

class MenuFragment : Fragment() {
    /**
     * Content URI of the last gallery image passed to photo editing; stays Uri.EMPTY until
     * onActivityResult accepts a result.
     */
    var theUri: Uri = Uri.EMPTY
    /**
     * Set after one accepted gallery result and cleared by the next call to onActivityResult, so
     * two results in a row are never both passed on; the second one only resets this flag.
     */
    var galleryLaunched: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_tools, container, false)
        var listView = view.findViewById(R.id.toolsListView) as ListView

        // Both calls remove the row separators, so the adapter's rows sit flush against each
        // other.
        listView.setDividerHeight(0)
        listView.setDivider(null);
        val menuItems = loadTools()
        // getContext()!! throws if the fragment has no context at this point.
        listView.setAdapter(MenuAdapter(menuItems, getContext()!!))
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Positions follow the order of the items returned by loadTools()
                when (position) {
                    // loadTools returns eight items, so positions 0 through 7 are all handled, and
                    // any other position falls through the when and does nothing. Example: a tap
                    // on the fourth row, position 3, opens the browse link.
                    0 -> goSwim()
                    1 -> goRankings()
                    2 -> goProgressLog()
                    3 -> goBrowse()
                    4 -> goSaved()
                    5 -> shareApp()
                    6 -> goIG()
                    7 -> goTwitter()
                }
            }

        })
        return view
    }

    /**
     * Opens the maps screen on top of the host activity's stack.
     */
    private fun goMaps(){
        val mapsIntent = Intent(activity, MapsActivity::class.java)
        activity?.startActivity(mapsIntent);
    }

    private fun goBrowse(){
        // ACTION_VIEW on a web URI lets the system choose a handler such as a browser;
        // startActivity throws ActivityNotFoundException if no handler exists, and nothing here
        // catches it.
        val browseIntent: Intent = Intent(Intent.ACTION_VIEW, (Uri.parse("http://www.demobrand.example")))
        startActivity(browseIntent);
    }

    private fun shareApp(){
        val txt = "www.demobrand.example/download"
        // ACTION_SEND with a text/plain type and EXTRA_TEXT matches apps that accept shared plain
        // text.
        val share = Intent(Intent.ACTION_SEND)
        share.setAction(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_TEXT, txt)
        share.setType("text/plain");
        // createChooser shows a picker with the given label every time, instead of reusing a
        // default share target.
        startActivity(
            Intent.createChooser(share, "Share Demo Brand To:"))
    }

    private fun goBrushSession(){
        val mAuth = FirebaseAuth.getInstance()
        // Only a signed-in Firebase user may start a session; otherwise the account dialog below
        // is shown.
        if(mAuth.currentUser != null) {
            var brushSessionIntent = Intent(activity, BrushSessionActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            brushSessionIntent = Intent(activity, BrushSessionActivity::class.java)

            startActivity(brushSessionIntent);
        }else{
            val dialogBuilder = AlertDialog.Builder(requireContext())
            // setCancelable(false) stops the back press and outside taps from closing the dialog.
            // The user must choose OK, which opens onboarding, or Not Now, which only closes it.
            dialogBuilder.setMessage("Log in or create an account to start a brush session")
                .setTitle("Account Required").setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        val getStarted = Intent(
                            context,
                            OnboardingActivity::class.java
                        )
                        activity?.startActivity(getStarted);
                    }).setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->
                    })

            val alert = dialogBuilder.create()
            alert.show()
        }
    }

    private fun goSaved(){
        // Target of position 4; unlike goProgressLog, it needs no sign-in.
        var savedIntent = Intent(activity, SavedActivity::class.java)
        activity?.startActivity(savedIntent);
    }

    private fun goProgressLog(){
        val mAuth = FirebaseAuth.getInstance()
        // Target of position 2; a signed-out user gets the account dialog instead.
        if(mAuth.currentUser != null) {
            var progressLogIntent = Intent(activity, ProgressLogActivity::class.java)
            // currentUser was checked non-null just above, and its uid is passed under the key
            // userid.
            progressLogIntent.putExtra("userid", mAuth.currentUser!!.uid)
            activity?.startActivity(progressLogIntent);
        }else{
            val dialogBuilder = AlertDialog.Builder(requireContext())
            // The same non-cancelable account dialog as in goBrushSession, with a different
            // message.
            dialogBuilder.setMessage("Log in or create an account to keep track of your wave journey")
                .setTitle("Account Required").setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        val getStarted = Intent(
                            context,
                            OnboardingActivity::class.java
                        )
                        activity?.startActivity(getStarted);
                    }).setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->
                    })

            val alert = dialogBuilder.create()
            alert.show()
        }
    }

    fun goBattle() {
        var battlesIntent = Intent(activity, BattleActivity::class.java)
        activity?.startActivity(battlesIntent);
    }

    /**
     * Target of list position 0.
     */
    fun goSwim() {
        var swimIntent = Intent(activity, SwimActivity::class.java)
        activity?.startActivity(swimIntent);

    }

    fun goSearch() {
        var searchIntent = Intent(activity, SearchActivity::class.java)
        activity?.startActivity(searchIntent);

    }

    /**
     * Target of list position 1.
     */
    fun goRankings() {
        var rankingsIntent = Intent(activity, RankingsActivity::class.java)
        activity?.startActivity(rankingsIntent);

    }

    fun showUpsellDialog() {
        // activity!! throws if the fragment is detached. The content root is passed only so the
        // inflated layout gets proper layout params; attachToRoot is false, and the dialog hosts
        // the view.
        val root = activity!!.findViewById<View>(android.R.id.content) as ViewGroup
        val dialogView = LayoutInflater.from(context).inflate(R.layout.upsell_dialog, root, false)
        val title = dialogView.findViewById<TextView>(R.id.tvUpsellDialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.tvUpsellDialogMessage)
        val btnUpgrade: Button = dialogView.findViewById(R.id.btnUpgrade)

        btnUpgrade.setOnClickListener {
            startActivity(Intent(activity, UpgradeActivity::class.java))
        }

        title.text = "Feature Locked"
        message.text = "Please upgrade to a subscription to get featured on our social media! "

        // Uses the framework AlertDialog, not the AppCompat one used elsewhere here; show()
        // creates and displays it in one call.
        android.app.AlertDialog.Builder(context).setView(dialogView).show()
    }

    fun goIG() {

        var uri: Uri = Uri.parse("http://instagram.com/demoaccount")
        var instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        // setPackage limits resolution to the Instagram app. If that app is absent, startActivity
        // throws, and the catch opens a plain view intent that any browser can handle.
        instagramIntent.setPackage("com.instagram.android")
        try {
            startActivity(instagramIntent);
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/demobrand")
                )
            )
        }
    }

    fun goTwitter() {
        // getPackageInfo throws NameNotFoundException when the Twitter app is missing, which
        // switches to the web URL. Otherwise the app's own scheme is used with
        // FLAG_ACTIVITY_NEW_TASK.
        var intent: Intent
        try {
            //Check if the twitter app is installed on the phone.
            activity!!.packageManager.getPackageInfo("com.twitter.android", 0)
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=demobrand"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (e: Exception) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/demobrand"));
        }
        // Both branches assign intent, so it is always set here; activity!! throws if the fragment
        // is detached.
        activity!!.startActivity(intent);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Accepts a result only if it carries an Intent, uses request code 1000 as sent by
        // goToGallery, and the previous call did not already pass one on. Example: a first pick is
        // passed on and sets the flag; a second pick then goes to the else branch and only clears
        // the flag. data.data!! throws if the returned Intent has no URI.
        if(data!=null && !galleryLaunched && requestCode == 1000) {
            theUri = data.data!!
            val editPhotoIntent = Intent(activity, EditPhotoActivity::class.java)
            // The URI is passed as a string under the key photoUri.
            editPhotoIntent.putExtra("photoUri", theUri.toString())
            startActivity(editPhotoIntent)
            galleryLaunched = true
        }else{
            galleryLaunched = false
        }
    }

    private fun goVideos(){
        var ytIntent = Intent(activity, YouTubeActivity::class.java)
        // Passes the playlist id and a screen title to YouTubeActivity as extras.
        ytIntent.putExtra("playlist", "PLguU3CGPFUwPNogz_DW-2f268mscxC4Cl")
        ytIntent.putExtra("title", "Featured Videos")
        activity?.startActivity(ytIntent)
    }

    private fun goToGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // onActivityResult checks for request code 1000 before it passes the picked image on.
        startActivityForResult(intent, 1000)
    }

    /**
     * Each item pairs a display title with a drawable resource id, and the returned list is handed
     * to MenuAdapter.
     */
    fun loadTools(): ArrayList<WaverMenuItem> {
        val tools = ArrayList<WaverMenuItem>()

        val topFoodies = WaverMenuItem()
        topFoodies.title = "Top Foodies"
        topFoodies.image = R.drawable.ic_featured_modern

        val indulge = WaverMenuItem()
        indulge.title = "Indulge"
        indulge.image = R.drawable.ic_indulge_modern

        val search = WaverMenuItem()
        search.title = "Search"
        search.image = R.drawable.ic_search_wavers

        val videos = WaverMenuItem()
        videos.title = "Videos"
        videos.image = R.drawable.ic_videos_menu

        val battle = WaverMenuItem()
        battle.title = "Battles"
        battle.image = R.drawable.ic_battle

        val brushSession = WaverMenuItem()
        brushSession.title = "Brush Session"
        brushSession.image = R.drawable.ic_brush_tools

        val journal = WaverMenuItem()
        journal.title = "Journal"
        journal.image = R.drawable.ic_progress_log_modern

        val studio = WaverMenuItem()
        studio.title = "Studio"
        studio.image = R.drawable.ic_studio

        val profile = WaverMenuItem()
        profile.title = "My Profile"
        profile.image = R.drawable.no_photo

        val feature = WaverMenuItem()
        feature.title = "Get Featured"
        feature.image = R.drawable.ic_fire

        val buy = WaverMenuItem()
        buy.title = "Shop"
        buy.image = R.drawable.ic_shop_new

        val saved = WaverMenuItem()
        saved.title = "Saved"
        saved.image = R.drawable.ic_saved_modern

        val wolfTracker = WaverMenuItem()
        wolfTracker.title = "Wolf Tracker"
        wolfTracker.image = R.drawable.ic_wolf

        val story = WaverMenuItem()
        story.title = "Stories"
        story.image = R.drawable.ic_news_new

        val upgrade = WaverMenuItem()
        upgrade.title = "Upgrades"
        upgrade.image = R.drawable.ic_upgrade

        val share = WaverMenuItem()
        share.title = "Share Demo Brand!"
        share.image = R.drawable.ic_share_app_rounded

        val insta = WaverMenuItem()
        insta.title = "Instagram"
        insta.image = R.drawable.ic_instagram_modern

        val twitter = WaverMenuItem()
        twitter.title = "Twitter"
        twitter.image = R.drawable.ic_twitter_modern

        val browse = WaverMenuItem()
        browse.title = "Browse"
        browse.image = R.drawable.ic_browse_modern

        // This add order sets the positions used by the click handler: indulge 0, topFoodies 1,
        // journal 2, browse 3, saved 4, share 5, insta 6, twitter 7. Reordering these lines
        // changes which action each row runs.
        tools.add(indulge)
        tools.add(topFoodies)
        tools.add(journal)
        tools.add(browse)
        tools.add(saved)
        tools.add(share)
        tools.add(insta)
        tools.add(twitter)
        return tools
    }
}
