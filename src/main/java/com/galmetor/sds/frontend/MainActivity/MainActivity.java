/*
 * Runs the app's main screen, where a navigation drawer swaps section fragments into one container
 * under the tag "CURRENT_FRAGMENT" and adjusts the toolbar title, home icon and drawer lock mode
 * for each section. selectedItemId records the section on screen. It is saved with the instance
 * state, rebuilt in onCreate by replaying the drawer action, and read by the home button, the back
 * button and title taps. Premium status from AppPreferences decides which drawer header and footer
 * appear; this is refreshed on create, on resume, when the drawer opens and after a purchase.
 * Referral intents and invitation results grant or refuse free periods, and onResume clears these
 * once they expire.
 */
package com.galmetor.sds.frontend.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppLinks;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.appinvite.DeepLinkActivity;
import com.galmetor.sds.dialogs.FaxDialogFragment;
import com.galmetor.sds.dialogs.InvitationDialogFragment;
import com.galmetor.sds.dialogs.PromotionDialogFragment;
import com.galmetor.sds.dialogs.ReviewDialog;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFeedbackFragment;
import com.galmetor.sds.frontend.MainActivity.adapter.MyScansFragment;
import com.galmetor.sds.frontend.MainActivity.settings.SettingsFragment;
import com.galmetor.sds.frontend.MainActivity.share.ShareAppFragment;
import com.galmetor.sds.frontend.MainActivity.premium.PremiumFragment;
import com.galmetor.sds.frontend.SplashActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {
    /**
     * Set by detectAction when the launching intent carries the capture action. onResume consumes
     * it once, resetting it before starting capture and batch import.
     */
    public boolean captureRequested;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout headerView, premiumLayout;
    private RelativeLayout premiumHeaderView;
    /**
     * Bundle key under which selectedItemId survives recreation of the activity.
     */
    private final String selectedFragmentKey = "SELECTED_FRAGMENT";
    /**
     * Menu id of the section on screen; -1 means none has been chosen yet. onCreate reads -1 as
     * "show My Scans", and the restore path sets it to -1 on purpose.
     */
    public int selectedItemId = -1;
    /**
     * The most recently created MyScansFragment. It stays referenced after switching to other
     * sections, and it is used for home, back, title renames and FAB visibility. It is null only
     * until the first one is created, for example when onCreate opens the share section first.
     */
    private MyScansFragment scansFragment;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private AppBarLayout appBarLayout;
    private AppPreferences preferences;
    /**
     * Lets detectAction turn the capture action of the launch intent into a capture request at
     * most once per activity instance.
     */
    private boolean initialIntentPending = true;
    /**
     * Limits the onResume redirect to the share section to once per activity instance, even if the
     * preference flags are set again later.
     */
    private boolean showShareOnResume = true;
    /**
     * Created in onStart and unregistered in onStop, so deep-link broadcasts are received only
     * while the activity is started.
     */
    private BroadcastReceiver deepLinkReceiver = null;

    public MainActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

//        INVITE DIALOG
        boolean showInvitationDialog = getIntent().getBooleanExtra("ShowInvitation", false);
        if (showInvitationDialog) {
            InvitationDialogFragment invitationDialogFragment = new InvitationDialogFragment();
            invitationDialogFragment.show(getFragmentManager(), "InvitationDialog");
        }

        // Toolbar and drawer must exist before any section is chosen below, because showSection
        // and the drawer listener use toolbarTitle, navigationView and drawerLayout.
        setupToolbar();
        setupDrawer();

        preferences = new AppPreferences(this);

//getting the selected fragment id
        if (savedInstanceState != null)
            selectedItemId = savedInstanceState.getInt(selectedFragmentKey);

//setting the selected fragment
        if (preferences.isShareSectionRequested()) {
            // A pending share request takes priority over a saved section. The flag is not cleared
            // here, so the first onResume sees it as well, clears it and shows the share section
            // again.
            showSection(R.id.drawer_share);
        } else if (selectedItemId == -1) {
            // On a fresh start, My Scans is installed directly rather than through the drawer
            // listener. The checked item comes from setupDrawer, and the title keeps its layout
            // value.
            scansFragment = new MyScansFragment();
            scansFragment.setMainActivity(this);
            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, scansFragment, "CURRENT_FRAGMENT").commit();
            selectedItemId = R.id.drawer_myScans;
        } else {
            // The saved section opens again as its drawer item does.
            int savedItemId = selectedItemId;
            // Resetting to -1 is required because the drawer listener ignores an item equal to
            // selectedItemId. For example, a saved drawer_settings becomes -1, so the listener
            // sees a change, builds SettingsFragment and stores drawer_settings again.
            selectedItemId = -1;
            navigationView.getMenu().performIdentifierAction(savedItemId, 0);
        }

        // Both headers are inflated once and kept for the life of the activity. updateHeader moves
        // them in and out of the navigation view.
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
        premiumHeaderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.drawer_header_premium, null);

        // Footer offered to non-premium users. A tap opens the premium section and closes the
        // drawer.
        premiumLayout = (LinearLayout) findViewById(R.id.premiumLayout);
        premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSection(R.id.drawer_goPremium);
                drawerLayout.closeDrawers();
            }
        });

        // Must run after the headers and premiumLayout exist, because updateHeader touches all
        // three. detectAction needs preferences, which is set above.
        updateHeader();
        detectAction();

        // Only on a first creation: a recreated activity skips this, so a referral in the launch
        // intent is not handled again after, for example, a rotation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (AppInviteReferral.hasReferral(intent)) {
                handleInviteIntent(intent);
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built anew on each start. A local broadcast with a referral opens DeepLinkActivity and
        // then runs handleInviteIntent, which for a non-premium user without a stored referral id
        // starts DeepLinkActivity a second time.
        deepLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppInviteReferral.hasReferral(intent)) {
                    Intent deepIntent = new Intent(intent).setClass(MainActivity.this, DeepLinkActivity.class);
                    startActivity(deepIntent);

                    handleInviteIntent(intent);
                }
            }
        };


        // The action name comes from resources. Only senders using LocalBroadcastManager in this
        // process reach this receiver.
        IntentFilter filter = new IntentFilter(getString(R.string.action_deep_link));
        LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, filter);
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (deepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
        }
    }

    private void handleInviteIntent(Intent intent) {
        // Premium users, whether purchased or unlocked, are only logged. Non-premium users with no
        // stored referral id get DeepLinkActivity with the intent's extras; those who already have
        // one see the "already have" toast.
        if (preferences.isPremium() || preferences.isPremiumUnlocked()) {
            // Premium User
            Log.d("User", "Premium");
        } else {
            if (preferences.getReferralId() == null) {
                // A new member was referred
                Intent deepIntent = new Intent(intent).setClass(MainActivity.this, DeepLinkActivity.class);
                startActivity(deepIntent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.already_have_period), Toast.LENGTH_LONG).show();

            }
        }
    }

    void showFaxPromptIfNeeded() {
        PackageManager packageManager = getPackageManager();
        // A null launch intent means the named package is not installed. Only then is the dialog
        // offered, and only if no dialog with the "FaxDialog" tag is already attached, such as one
        // restored after recreation.
        Intent faxAppIntent = packageManager.getLaunchIntentForPackage("com.galmetor.android.fax");
        if (faxAppIntent == null) {
            FaxDialogFragment fragment = (FaxDialogFragment) getFragmentManager().findFragmentByTag("FaxDialog");
            if (fragment == null) {
                FaxDialogFragment faxDialogFragment = new FaxDialogFragment();
                faxDialogFragment.show(getFragmentManager(), "FaxDialog");
            }
        }
        // Recorded as checked whether or not the dialog was shown.
        preferences.setFaxPromptChecked(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can rebuild the same section after recreation.
        outState.putInt(selectedFragmentKey, selectedItemId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            // Home in My Scans first lets the fragment consume the press and opens the drawer only
            // if it did not. The four sections that show a back arrow treat home as back, which
            // returns to My Scans. Others, such as Favorites, open the drawer.
            case android.R.id.home:
                if (selectedItemId == R.id.drawer_myScans) {
                    if (!scansFragment.handleBackPress())
                        drawerLayout.openDrawer(Gravity.START);
                } else if (selectedItemId == R.id.drawer_support ||
                        selectedItemId == R.id.drawer_settings ||
                        selectedItemId == R.id.drawer_share ||
                        selectedItemId == R.id.drawer_goPremium)
                    onBackPressed();
                else
                    drawerLayout.openDrawer(Gravity.START);

                result = true;
                break;
            default:
                // All other items get the framework's default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout=(AppBarLayout) findViewById(R.id.appBarLayout);
        // The built-in title is hidden because toolbarTitle shows it instead. The home icon starts
        // as icon_home, and sub-sections swap it for a back arrow.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_home);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);


        // Tapping the title renames the current folder only while My Scans is selected; in other
        // sections it only logs.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Title", "Click");
                if (selectedItemId == R.id.drawer_myScans)
                    scansFragment.renameCurrentFolder();

            }
        });

    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The activity is its own drawer listener, and only onDrawerOpened does any work.
        drawerLayout.setDrawerListener(this);
        // The coordinator layout consumes every touch that reaches it, so touches no child handles
        // end there.
        findViewById(R.id.coordinatorLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });


        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                drawerLayout.closeDrawers();
                // Choosing the item already shown only closes the drawer.
                if (selectedItemId != menuItem.getItemId()) {
                    // The icon is reset to home first; sub-section cases below set the back arrow
                    // again.
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);

                    // Rate and promotion return before the item is checked or selectedItemId
                    // changes, so the current fragment and title stay as they were.
                    if (menuItem.getItemId() == R.id.drawer_rate) {
                        String link = AppLinks.getRateAppLink();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);

                        return true;
                    }

                    if (menuItem.getItemId() == R.id.drawer_promotion) {
                        PromotionDialogFragment promotionDialogFragment = new PromotionDialogFragment();
                        promotionDialogFragment.show(getFragmentManager(), "PromotionDialog");
                        return true;
                    }


                    // Steps shared by every real section switch: mark the item, set the title and
                    // id, unlock the drawer and set 6dp elevation on API 21+. The 6dp is converted
                    // by display density, for example 12px at density 2.
                    menuItem.setChecked(true);
                    toolbarTitle.setText(menuItem.getTitle());
                    selectedItemId = menuItem.getItemId();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        appBarLayout.setElevation(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
                    }

                    // My Scans and Favorites both build a MyScansFragment, differing only in
                    // starred mode, and replace scansFragment so later calls reach the visible
                    // instance. The other sections lock the drawer closed and show a back arrow,
                    // so home leads through onBackPressed back to My Scans.
                    switch (menuItem.getItemId()) {
                        case R.id.drawer_myScans:
                            scansFragment = new MyScansFragment();
                            scansFragment.setStarredMode(false);
                            scansFragment.setMainActivity(MainActivity.this);
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, scansFragment, "CURRENT_FRAGMENT").commit();
                            break;

                        case R.id.drawer_favorite:
                            scansFragment = new MyScansFragment();
                            scansFragment.setStarredMode(true);
                            scansFragment.setMainActivity(MainActivity.this);
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, scansFragment, "CURRENT_FRAGMENT").commit();
                            break;

                        case R.id.drawer_goPremium:
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new PremiumFragment(), "CURRENT_FRAGMENT").commit();
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;

                        case R.id.drawer_support:
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                // Help sets elevation to 0, overriding the 6dp applied above for
                                // every section.
                                appBarLayout.setElevation(0);
                            }
                            Analytics.trackEvent(MainActivity.this, "Help", "Help", 1l);

                            HelpFeedbackFragment helpFragment = new HelpFeedbackFragment();
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, helpFragment, "CURRENT_FRAGMENT").commit();
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;

                        case R.id.drawer_share:
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            ShareAppFragment shareFragment = new ShareAppFragment();
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, shareFragment, "CURRENT_FRAGMENT").commit();
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;

                        case R.id.drawer_settings:
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            SettingsFragment settingsFragment = new SettingsFragment();
                            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, settingsFragment, "CURRENT_FRAGMENT").commit();
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;
                    }
                }
                return true;
            }
        });

        // Marks the item matching the default section that onCreate installs.
        navigationView.setCheckedItem(R.id.drawer_myScans);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. In My Scans, the fragment may consume back; if it does
        // not, the review dialog appears unless muted, and only a muted dialog lets the activity
        // close. Any other section returns to My Scans with the drawer unlocked.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else if (selectedItemId == R.id.drawer_myScans) {
            if (!scansFragment.handleBackPress())
                if (!preferences.isReviewDialogMuted())
                    new ReviewDialog().show(getFragmentManager(), "ReviewDialog");
                else
                    super.onBackPressed();
        } else {
            showSection(R.id.drawer_myScans);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

    }

    /**
     * Programmatic counterpart of the drawer listener, handling My Scans, premium and share.
     * Unlike the listener, it does not compare with selectedItemId, so it rebuilds a section
     * already shown. It also leaves elevation alone, and for My Scans it leaves the lock mode
     * unchanged, which is why onBackPressed unlocks afterwards.
     */
    public void showSection(int id) {
        // The id is stored even for ids with no case below, which then only get the checked item
        // and home icon.
        selectedItemId = id;
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);

        navigationView.setCheckedItem(id);

        switch (id) {
            case R.id.drawer_myScans:
                toolbarTitle.setText(R.string.navigation_myScan);
                scansFragment = new MyScansFragment();
                scansFragment.setMainActivity(this);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, scansFragment, "CURRENT_FRAGMENT").commit();

                break;
            case R.id.drawer_goPremium:
                toolbarTitle.setText(R.string.go_premium);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new PremiumFragment(), "CURRENT_FRAGMENT").commit();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            case R.id.drawer_share:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbarTitle.setText(R.string.action_share);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new ShareAppFragment(), "CURRENT_FRAGMENT").commit();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
        }
    }


    // Exceptions thrown while dispatching touch events are swallowed
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // If dispatch throws, the event is reported as unhandled by returning false.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // As with dispatchTouchEvent, an exception makes the event count as unhandled.
            return super.onTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so premium changes made on other screens appear.
        updateHeader();
        // Points the existing scans fragment back at this instance.
        if (scansFragment != null) scansFragment.setMainActivity(this);
        // The flag is cleared before acting, so the request is handled once. Capture starts only
        // if capture-on-start is enabled, while batch import runs whenever a scans fragment
        // exists. The share redirect happens only without a capture request, and both preference
        // flags are cleared before the section is shown.
        if (captureRequested) {
            captureRequested = false;
            if (preferences.isCaptureOnStartEnabled())
                SplashActivity.startCapture(this);
            if (scansFragment != null) scansFragment.startBatchImport();
        } else if ((preferences.isInviteSectionRequested() || preferences.isShareSectionRequested()) && showShareOnResume) {
            showShareOnResume = false;
            preferences.setInviteSectionRequested(false);
            preferences.setShareSectionRequested(false);
            showSection(R.id.drawer_share);
        }

        // A stored expiry earlier than now ends the free period: it is set to -1, the "no period"
        // value tested in onActivityResult, and the six-month flag is cleared. A stored -1 is
        // always earlier, so the reset repeats harmlessly on each resume.
        Calendar now = Calendar.getInstance();
        long premiumExpiration = preferences.getFreePeriodExpiration();
        if (premiumExpiration < now.getTimeInMillis()) {
            preferences.setFreePeriodExpiration(-1l);
            preferences.setSixMonthsPeriod(false);
        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void detectAction() {
        // Called only from onCreate. Without the capture action, the fax prompt is considered when
        // it is enabled and not yet handled, and when the stored date is empty or
        // Analytics.daysSince reports 7 or more. For example, 8 days qualifies and 6 does not.
        String action = getIntent().getAction();
        if (action != null && action.equals("com.galmetor.sds.CAPTURE_DOCUMENT") && initialIntentPending) {
            captureRequested = true;
            initialIntentPending = false;
        } else {
            if (preferences.isFaxPromptEnabled() && !preferences.isFaxPromptHandled()) {
                if (preferences.getFaxPromptDate().equals("") || Analytics.daysSince(preferences.getFaxPromptDate()) >= 7) {
                    showFaxPromptIfNeeded();
                }
            }
        }
    }

    public void updateHeader() { // if not premium : show Go premium footer
        // Exactly one header is attached at a time. A header still attached to a parent is
        // detached before addHeaderView adds it again, because a view can have only one parent.
        // Premium users also lose the scans fragment's FAB.
        if (!preferences.isPremium() && !preferences.isPremiumUnlocked()) {
            //remove premium header if exists
            navigationView.removeHeaderView(premiumHeaderView);
            //show footer for go premium
            premiumLayout.setVisibility(View.VISIBLE);
            //add header if not added, OR refresh header
            if (headerView.getParent() != null)
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            navigationView.addHeaderView(headerView);
        } else {
            //hide footer
            navigationView.removeHeaderView(headerView);
            premiumLayout.setVisibility(View.GONE);
            if (premiumHeaderView.getParent() != null)
                ((ViewGroup) premiumHeaderView.getParent()).removeView(premiumHeaderView);
            navigationView.addHeaderView(premiumHeaderView);
            if (scansFragment != null)
                scansFragment.setFabVisible(View.GONE);
        }
    }

    /**
     * Returns the cached toolbar and looks it up only if it has not been set yet.
     */
    public Toolbar getToolbar() {
        if (toolbar == null)
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        return toolbar;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to ShareAppFragment.forwardActivityResult first. Request 1001
        // with RESULT_OK marks premium as purchased, refreshes the header and reads the
        // "INAPP_PURCHASE_DATA" JSON. The product id keeps its default if parsing fails, then is
        // logged with id, name and email joined by " : ".
        ShareAppFragment.forwardActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            preferences.setPremiumPurchased();
            Toast.makeText(MainActivity.this, getResources().getString(R.string.premium_status), Toast.LENGTH_SHORT).show();
            updateHeader();

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String productId = "docufy_lite_offer1";

            try {
                JSONObject jsonObj = new JSONObject(purchaseData);
                productId = jsonObj.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Analytics.logPurchase(this.preferences.getUserId() + " : " + preferences.getUserName() + " : " + this.preferences.getUserEmail(), productId);

        } else {//(NOTE: Invitation Callback) hande invites

            // Invitation result for non-premium users. With no period running, 10 or more sent
            // invitations grant six months and fewer grant until month end. A running six-month
            // period only shows a toast. A running monthly period upgrades to six months with 10
            // or more invitations, for example 12 ids; with 3 ids it stays.
            if (requestCode == 5) {
                // Get the invitation IDs of all sent messages
                if (resultCode == RESULT_OK) {
                    String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                    boolean isPremium = preferences.isPremium() || preferences.isPremiumUnlocked();
                    if (!isPremium) {
                        //if free period not have started
                        if (preferences.getFreePeriodExpiration() == -1) {
                            //start free period unlock premium features
                            if (ids.length >= 10) {
                                Calendar six_month_calender = Calendar.getInstance();
                                // Calendar clamps the day when needed. For example, invitations
                                // sent on 31 August expire on the last day of February.
                                six_month_calender.add(Calendar.MONTH, 6);

                                preferences.setFreePeriodExpiration(six_month_calender.getTimeInMillis());
                                preferences.setSixMonthsPeriod(true);

                                Toast.makeText(this, getString(R.string.free_six_months), Toast.LENGTH_SHORT).show();
                            } else {
                                Calendar this_month_calender = Calendar.getInstance();
                                // Only the date fields change, so the time of day is kept. For
                                // example, invitations sent on 10 April at 15:00 expire on 30
                                // April at 15:00.
                                this_month_calender.set(this_month_calender.get(Calendar.YEAR), this_month_calender.get(Calendar.MONTH), this_month_calender.getActualMaximum(Calendar.DAY_OF_MONTH));

                                preferences.setFreePeriodExpiration(this_month_calender.getTimeInMillis());
                                preferences.setSixMonthsPeriod(false);


                                Toast.makeText(this, getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // check if it is monthly period or six months
                            if (preferences.isSixMonthsPeriod())
                                Toast.makeText(this, getString(R.string.already_have_period), Toast.LENGTH_SHORT).show();
                            else {
                                if (ids.length >= 10) {
                                    Calendar six_month_calender = Calendar.getInstance();
                                    six_month_calender.add(Calendar.MONTH, 6);
                                    preferences.setFreePeriodExpiration(six_month_calender.getTimeInMillis());
                                    preferences.setSixMonthsPeriod(true);

                                    Toast.makeText(this, getString(R.string.free_six_months), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(this, getString(R.string.already_have_period), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                    } else {
                        Log.d("User", "Premium");
                    }

                } else
                    Toast.makeText(this, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void setToolbarTitle(String title) {
        // Ignored while the title view has not been found, which happens before setupToolbar runs.
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Refreshes the header each time the drawer opens, so a change in premium status shows
        // without a restart.
        updateHeader();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    public void setFavoriteMenuVisible(boolean visible){
        // Shows or hides the Favorites item. It has no effect before setupDrawer assigns
        // navigationView.
        if (navigationView != null)
            navigationView.getMenu().findItem(R.id.drawer_favorite).setVisible(visible);
    }

}
