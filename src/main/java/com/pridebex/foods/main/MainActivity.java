/*
 * Hosts the app's main screen: a toolbar with a profile-photo button above a five-tab TabLayout
 * bound to a ViewPager whose pages come from MainFragmentAdapter. onCreate builds the views and
 * the tab icon tinting, then starts background work: refreshing the Firebase instance-ID token for
 * everyone and, for a signed-in user, copying their "wavers" document into SharedPreferences and
 * recomputing their average rating from their posts. Several views and flags are public static
 * fields so other classes can drive the screen through navigateToHomeAndRefresh and
 * hideMenuOptions, which only work after onCreate has assigned those fields. onResume re-reads the
 * user's notification flag and can swap the fourth tab's icon, and permission and activity results
 * are forwarded to every fragment attached to the support fragment manager.
 */
package com.pridebex.foods.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.pridebex.foods.R;
import com.pridebex.foods.onboarding.OnboardingActivity;
import com.pridebex.foods.profile.ProfileActivity;
import com.pridebex.foods.util.Helper;
import com.pridebex.foods.util.Log;
import com.pridebex.foods.util.ThemeUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code compared in onRequestPermissionsResult; results with any code are still handed
     * to the fragments afterwards.
     */
    private static final int PERMISSION_REQUESTCODE = 123;
    RelativeLayout layout;
    public static Toolbar mToolbar;
    /**
     * Set by code outside this activity; navigateToHomeAndRefresh calls it without a null check,
     * so it must be registered before that call.
     */
    public static HomeRefreshListener homeRefreshListener;
    public static String FRAGMENT_CLASS = "transation_target";
    public static String FRAGMENT_DATA = "transaction_data";
    public static TabLayout tabLayout;
    private ViewPager viewPager;
    private ActionBarDrawerToggle toggle;
    public static String customTitle = "";
    boolean hasNotifications;
    public static ImageView ivProfilePhoto;
    public static ImageView ivFilterPosts;
    public static ImageView ivNotifications;
    private MainFragmentAdapter mainFragmentAdapter;
    public static Context context;
    private List<String> senderBattles;
    private List<String> receiverBattles;
    private String profilePhoto = "";
    /**
     * Reset to "home" each time the fifth tab is selected.
     */
    public static String shopType = "home";
    /**
     * True from onPause until onPostResume, so other code can tell whether this screen is in the
     * foreground.
     */
    public static boolean isPaused;

    /**
     * Selecting tab 0 also fires the tab-selected listener, which hides the profile photo, and
     * then the listener reloads the home content. Needs tabLayout from onCreate and a non-null
     * homeRefreshListener.
     */
    public static void navigateToHomeAndRefresh() {
        tabLayout.getTabAt(0).select();
        homeRefreshListener.onReadyToRefresh();
    }

    /**
     * The photo is visible only when isShopping is false, which the tab listener passes for the
     * fifth tab alone. GONE removes it from layout entirely. A null argument would throw on
     * unboxing.
     */
    public static void hideMenuOptions(Boolean isShopping) {
        if (isShopping) {
           ivProfilePhoto.setVisibility(View.GONE);
        } else {
           ivProfilePhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared again in onPostResume.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the notification tab
        // icon is refreshed whenever the user returns.
        checkIfUserHasNotifications();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.setTheme(this);

        // setStatusBarColor exists only from API 21 on, hence the check; the
        // system-bar-backgrounds flag is needed for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbarcolor));
        }			//status bar color

		setContentView(R.layout.activity_main_tabs);


		//the profile photo opens the user's profile, or asks to log in
        ivProfilePhoto = findViewById(R.id.ivHeaderProfile);
        ivProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sign-in state is checked at click time, so the same button works before and
                // after logging in.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    // The profile screen receives the current user's own uid as "profile_id".
                    intent.putExtra("profile_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // Not cancelable, so the user must pick a button; "Not Now" only closes the
                    // dialog and "OK" opens onboarding.
                    builder.setMessage("Log in or create an account to view your profile")
                            .setTitle("Account Required")
                            .setCancelable(false)
                            .setNegativeButton("Not Now",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                       //do nothing
                                        }
                                    })
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent intent = new Intent(MainActivity.this, OnboardingActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });

        mToolbar = findViewById(R.id.toolbar);
        // Any exception while setting the icon is swallowed, so the toolbar is still installed as
        // the action bar without it.
        try {
            mToolbar.setNavigationIcon(R.drawable.ic_toolbar_icon);
        } catch (Exception e) {
            // Do nothing
        }
        setSupportActionBar(mToolbar);


    // Title display is turned off and title and subtitle are emptied, so nothing but the icon
    // shows in the bar.
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    getSupportActionBar().setTitle("");
    getSupportActionBar().setSubtitle("");

    // On devices where the isWideTablet resource is true the home icon is hidden.
    if (!useTabletMenu())
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    else
        getSupportActionBar().setDisplayShowHomeEnabled(false);


		layout = findViewById(R.id.drawer);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // The adapter gets the support fragment manager, so its pages are fragments owned by this
        // activity.
        viewPager.setAdapter(mainFragmentAdapter);
        // keep 4 pages in memory for fast access
        viewPager.setOffscreenPageLimit(4);

        // Binding after the adapter is set makes the TabLayout create one tab per adapter page.
        // The getTabAt(0..4) calls below assume at least five pages and would throw a
        // NullPointerException with fewer.
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_home);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_explore_video);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_add_post);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_fire_menu);
        tabLayout.getTabAt(4).setIcon(R.drawable.ic_tab_menu);

        // Tab text is grey_light when unselected and myAccentColor when selected.
        tabLayout.setTabTextColors(ContextCompat.getColor(this,R.color.grey_light), ContextCompat.getColor(this, R.color.myAccentColor));

        // All five icons start with one fixed grey tint. SRC_IN replaces the icon's colors while
        // keeping its shape, and the listener below recolors icons as tabs change.
        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.parseColor("#9A9E9E"), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(Color.parseColor("#9A9E9E"), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(Color.parseColor("#9A9E9E"), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(Color.parseColor("#9A9E9E"), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(4).getIcon().setColorFilter(Color.parseColor("#9A9E9E"), PorterDuff.Mode.SRC_IN);


        //Setting the color when the tab is selected or unselected

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Setting the tab icon to the accent color
                int tabIconColor = ContextCompat.getColor(MainActivity.this, R.color.myAccentColor);

                // Only the newly selected tab is tinted here; the previous one is reset in
                // onTabUnselected.
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

                // Example: tapping tab 2 calls hideMenuOptions(true) and the photo disappears;
                // tapping tab 4 resets shopType and shows it again.
                if (tab.getPosition() == 4) {
                    MainActivity.shopType = "home";
                    hideMenuOptions(false);
                } else {
                    hideMenuOptions(true);
                }
                // The position is passed but ignored; the title is always cleared.
                setToolbarTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Setting the tab icon to the gray color
                int tabIconColor = ContextCompat.getColor(MainActivity.this, R.color.unselectedTabColor);

                // Unselected icons use the unselectedTabColor resource, not the fixed grey used at
                // startup.
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

		//select the first tab after a short delay
		new Handler().postDelayed(() -> {

            // Posted to this thread's looper and run 100 ms after onCreate.
            tabLayout.getTabAt(0).select();

			//Setting the tab icon to the accent color

			int tabIconColor = ContextCompat.getColor(this, R.color.myAccentColor);
			// If tab 0 is already selected, select() reaches onTabReselected, which does nothing,
			// so the accent tint is applied here directly.
			tabLayout.getTabAt(0).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

		}, 100);

        Helper.updateAndroidSecurityProvider(this);
        // Runs for signed-out users too; refreshToken falls back to the user id stored by an
        // earlier sync.
        refreshToken();

        // Both syncs are asynchronous and independent, so their results can arrive in either
        // order.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            syncAccountData();

            syncRatings(FirebaseAuth.getInstance().getCurrentUser().getUid());

        }
}

    private void setHasNotifications(boolean hasNotifications) {
        this.hasNotifications = hasNotifications;
    }

    /**
     * Reads the signed-in user's "wavers" document and mirrors name, username, pattern, instagram
     * and photo URL into the App.PREF_LOCATION preferences. Any missing field is written as "", so
     * values from an earlier account or sync are overwritten. If the task fails or the document
     * does not exist, nothing is stored and the header photo is not loaded.
     */
    private void syncAccountData() {

        FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {

                                //set variables and store the user's info in their phone for easy access
                                if (document.getString("imageUrl") != null) {
                                    // When imageUrl is null, profilePhoto keeps its previous
                                    // value, "" at first.
                                    profilePhoto = document.getString("imageUrl");
                                }
                                SharedPreferences.Editor editor = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit();

                                if (document.getString("firstName") != null) {
                                    editor.putString(App.PREF_KEY_FIRSTNAME, document.getString("firstName"));
                                } else {
                                    editor.putString(App.PREF_KEY_FIRSTNAME, "");
                                }
                                if (document.getString("lastName") != null) {
                                    editor.putString(App.PREF_KEY_LASTNAME, document.getString("lastName"));
                                } else {
                                    editor.putString(App.PREF_KEY_LASTNAME, "");
                                }
                                if (document.getString("userName") != null) {
                                    editor.putString(App.PREF_KEY_USERNAME, document.getString("userName"));
                                } else {
                                    editor.putString(App.PREF_KEY_USERNAME, "");
                                }
                                if (document.getString("pattern") != null) {
                                    editor.putString(App.PREF_KEY_PATTERN, document.getString("pattern"));
                                } else {
                                    editor.putString(App.PREF_KEY_PATTERN, "");
                                }
                                if (document.getString("instagram") != null) {
                                    editor.putString(App.PREF_KEY_INSTAGRAM_USERNAME, document.getString("instagram"));
                                } else {
                                    editor.putString(App.PREF_KEY_INSTAGRAM_USERNAME, "");
                                }
                                if (document.getString("imageUrl") != null) {
                                    editor.putString(App.PREF_KEY_PROFILE_PHOTO_URL, document.getString("imageUrl"));
                                } else {
                                    editor.putString(App.PREF_KEY_PROFILE_PHOTO_URL, "");
                                }

                                // The document was requested by uid, so its id is the signed-in
                                // uid; refreshToken reads this key when nobody is signed in.
                                editor.putString(App.PREF_KEY_USER_ID, document.getId());

                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background.
                                editor.apply();
                                //load user's info
                                Glide.with(getApplicationContext()).load(profilePhoto).placeholder(R.drawable.no_photo).centerCrop().into(ivProfilePhoto);

                            }
                        }
                    }
                });

    }

    /**
     * Collects every "post" document whose profileId is uid, flattens all their
     * "rates_array_integers" values into one list and writes the mean and that list to the user's
     * "wavers" document. Example: posts holding [4, 5] and [3] give total 12, count 3,
     * averageRating 4.0 and ratings_received [4, 5, 3]. A failed query writes nothing.
     */
    private void syncRatings(String uid) {

        FirebaseFirestore.getInstance().collection("post").whereEqualTo("profileId", uid).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> profileTask) {
                        if (profileTask.isSuccessful()) {

                            Double ratingsLifetimeTotal = 0.0;
                            int ratingsLifetimeCount = 0;
                            ArrayList<Number> ratings = new ArrayList<>();

                            for (QueryDocumentSnapshot document : profileTask.getResult()) {

                                if (document.get("rates_array_integers") != null) {

                                    // Each element is summed through doubleValue, so whole-number
                                    // and fractional ratings both count.
                                    ArrayList<Number> nums = (ArrayList<Number>) document.get("rates_array_integers");

                                    Iterator<Number> it = nums.iterator();

                                    while (it.hasNext()) {
                                        Number num = it.next();
                                        ratingsLifetimeTotal += num.doubleValue();
                                        ratingsLifetimeCount++;
                                        ratings.add(num);
                                    }
                                }

                            }
                            // with no ratings the average is 0, not 0/0
                            Double avg = ratingsLifetimeCount == 0 ? 0.0 : ratingsLifetimeTotal / ratingsLifetimeCount;
                            // update changes only these two fields and fails if the user's
                            // document does not exist; only success is logged.
                            FirebaseFirestore.getInstance().collection("wavers")
                                    .document(uid).update("averageRating", avg, "ratings_received", ratings)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                            Log.d("RATING SYNC", "SUCCESSFULLY UPDATED TO " + avg.toString());
                                        }
                                    });

                        }
                    }
                });


    }

    /**
     * Does nothing when signed out. A true hasNotifications swaps tab 3 to the unread icon; false
     * only clears the flag, and a missing field changes nothing.
     */
    private void checkIfUserHasNotifications() {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseFirestore.getInstance().collection("wavers")
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();

                            if (document.get("hasNotifications") != null) {
                                // equals(true) compares against Boolean.TRUE, so a non-boolean
                                // value such as the string "true" takes the else branch.
                                if (document.get("hasNotifications").equals(true)) {
                                    //update the state in this activity
                                    setHasNotifications(true);
                                    tabLayout.getTabAt(3).setIcon(R.drawable.ic_notifications_unread);
                                    // A newly set icon has no color filter, so the unread tint is
                                    // applied again here.
                                    tabLayout.getTabAt(3).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.notifications_unread), PorterDuff.Mode.SRC_IN);
                                } else {
                                    setHasNotifications(false);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Fetches the instance-ID token and stores it under "token" in a separate preferences file
     * named by App.PREF_KEY_USER_TOKEN. It then merges token, accountType and, when signed in,
     * email into the user's "wavers" document. Signed out, it uses the user id saved by
     * syncAccountData; with no id, nothing is sent to the backend.
     */
    private void refreshToken() {

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {

                    SharedPreferences prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE);
                    // Get current token to add it to account creation object

                    SharedPreferences.Editor editor = getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE).edit();
                    editor.putString("token", task.getResult().getToken());
                    editor.apply();
                    Map<String, Object> userReference = new HashMap<>();
                    userReference.put("token", task.getResult().getToken());
                    // accountType comes from the main preferences and defaults to "free" if never
                    // stored.
                    userReference.put("accountType", prefs.getString(App.PREF_KEY_ACCOUNT_TYPE, "free"));


                    //get the userID so we can update the token
                    String userID = "";
                    try {

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                            userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            userReference.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
                        } else {
                            userID = prefs.getString(App.PREF_KEY_USER_ID, "");
                        }

                        // An empty id means no signed-in user and no earlier sync, so no document
                        // is written.
                        if (!userID.isEmpty() && userID != null) {

                            DocumentReference ref = FirebaseFirestore.getInstance().collection("wavers").document(userID);
                            // merge writes only these keys and creates the document if it is
                            // missing, unlike the update in syncRatings.
                            ref.set(userReference, SetOptions.merge())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("MFTOKEN", "TOKEN UPDATED ON BACKEND");
                                        }
                                    });
                        }

                    } catch (NullPointerException e) {
                        // A NullPointerException in this block is logged and swallowed, so the
                        // callback does not crash.
                        Log.d("BUTTER", "CAUGHT NPE IN MESAGINGSERVICE");
                    }

                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUESTCODE) {
            for (int grantResult : grantResults) {
            }
        }
        // Every fragment receives every result, whatever its request code, so each fragment must
        // check the code itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // hand the result on to the fragments that asked through this activity
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared only after onResume has fully completed.
        isPaused = false;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-null fragment gets every result, so each one must filter on requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        // dispatch activity result to nested fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public boolean useTabletMenu() {
        // The isWideTablet boolean resource is chosen per device configuration by the resource
        // system.
        return getResources().getBoolean(R.bool.isWideTablet);
    }

    private void setToolbarTitle(int tabPosition) {
        //the toolbar title is always left empty

        setTitle("");

    }
}
