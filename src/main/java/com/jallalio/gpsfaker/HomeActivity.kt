/*
 * Hosts the app's main screen. A navigation drawer swaps fragments into R.id.container, and the
 * UpgradeView callbacks this activity implements cover the location permission, the drawer,
 * upgrading, opening a route and starting or stopping the mock. onCreate resolves the incoming
 * intent once, either as a GPX file to import or as a dynamic link to a shared route, and both
 * paths end in showHomeFragment with that route. Results from sign-in, the GPX picker and the
 * upgrade screen return through onActivityResult, keyed by the companion's request codes. The mock
 * service is started with route extras in startMock and bound only between onStart and onStop, and
 * stopMockService relies on the mockService field that this binding sets.
 */
package com.jallalio.gpsfaker

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.format.SpeedFormatter
import com.jallalio.gpsfaker.auth.AuthManager
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.domain.usecase.GetActivePurchaseUseCase
import com.jallalio.gpsfaker.domain.usecase.GetSharedRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.ImportGpxUseCase
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.domain.usecase.SyncRoutesUseCase
import com.jallalio.gpsfaker.events.ClickRateEvent
import com.jallalio.gpsfaker.events.ClickSavedRouteEvent
import com.jallalio.gpsfaker.events.ClickShareEvent
import com.jallalio.gpsfaker.events.OpenSharedRouteEvent
import com.jallalio.gpsfaker.ui.UpgradeActivity
import com.jallalio.gpsfaker.ui.about.AboutFragment
import com.jallalio.gpsfaker.ui.map.HomeFragment
import com.jallalio.gpsfaker.ui.map.UpgradeView
import com.jallalio.gpsfaker.ui.purchase.list.PurchasesFragment
import com.jallalio.gpsfaker.ui.savedroutes.SavedRoutesFragment
import com.jallalio.gpsfaker.ui.settings.SettingsFragment
import com.jallalio.gpsmock.GPSMockService
import com.jallalio.gpsmock.LocationPermissions
import com.jallalio.gpsmock.MockNotifications
import org.koin.android.ext.android.inject
import lib.core.analytics.Analytics
import shared.core.analytics.events.OpenScreenEvent
import app.billing.store.BillingManager
import billing.core.data.model.Product
import lib.core.config.RemoteConfig
import core.kit.ui.extensions.hideDrawer
import core.kit.ui.extensions.isDrawerShown
import core.kit.ui.extensions.showDrawer
import es.dmoral.toasty.Toasty
import java.util.ArrayList

class HomeActivity : AppCompatActivity(), UpgradeView, NavigationView.OnNavigationItemSelectedListener {

    // region Attributes
    private val analytics: Analytics by inject()
    private val localDataSource: LocalDataSource by inject()
    private val billingStore: PurchaseRepository by inject()
    private val networkDataSource: NetworkDataSource by inject()
    private val billingClient: BillingManager by inject()
    private val remoteConfig: RemoteConfig by inject()
    private val locationPermissions: LocationPermissions by inject()
    private val unitsResolver: UnitsResolver by inject()
    /**
     * Built lazily so that it only takes the activity as context once it is first used, from the
     * header click or a sign-in result.
     */
    private val authManager by lazy { AuthManager(this) }

    /**
     * Set only while MockServiceConnection is connected, and cleared when the service disconnects.
     * stopMockService treats null as "no service to stop".
     */
    private var mockService: GPSMockService? = null

    /**
     * Non-null while a bind is outstanding. bindMockService checks it to avoid binding twice, and
     * unbindMockService clears it.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * Kept so that the asynchronous GPX import and deep-link callbacks can pass it to
     * showHomeFragment. After a recreation they then leave the restored fragment in place instead
     * of replacing it.
     */
    private var savedState: Bundle? = null
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        analytics.track(OpenScreenEvent, Bundle().apply {
            putString("origin", "HomeActivity")
        })
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        setTheme(R.style.AppTheme_TransparentTheme)
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        setContentView(R.layout.home_activity)
        setupNavigation()
        setupToolbar()
        setupPurchaseListener()
        // On a fresh start this adds the plain map screen. When savedInstanceState is non-null it
        // does nothing, because the fragment manager restores the previous fragments itself.
        showHomeFragment(savedInstanceState)
        initializeAds()
        remoteConfig.fetch(this)
        val gpxUri = resolveIncomingUri()
        // A GPX file in the intent takes precedence, so a dynamic link is looked up only when no
        // file URI was found.
        if (gpxUri != null) {
            importGpxFile(gpxUri)
        } else handleDeepLink()
        MockNotifications.setLaunchActivity(
            HomeActivity::class.java,
            R.drawable.ic_draw
        )
        MockNotifications.createChannel(this)
    }

    override fun onStart() {
        super.onStart()
        // Binding follows the visible lifetime. onStop releases it, so the activity holds no
        // connection while in the background.
        bindMockService()
    }

    override fun onStop() {
        super.onStop()
        unbindMockService()
    }

    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        // The checks run in order: an open drawer closes first, then a visible search screen, and
        // only then does the default back action (usually finishing) apply.
        when {
            drawerLayout.isDrawerShown() -> closeDrawer()
            closeSearchFragment() -> {
                // Do nothing, fragment was closed
            }
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result hides the header spinner, for any request code. This covers a
        // cancelled sign-in, which would otherwise leave it spinning after the header click.
        if (resultCode != RESULT_OK) {
            findViewById<ProgressBar>(ViewIds.navHeaderProgress)?.visibility = View.GONE
            return
        }
        if (data == null) {
            showGenericError()
            return
        }
        when (requestCode) {
            REQUEST_CODE_UPGRADE_ACTIVITY -> {
                // A missing extra reads as 0 and an unknown chip id also falls to else, so both
                // buy VipProduct.Vip. Only R.id.chipVIPPlus selects VipPlus.
                val purchase = when (data.getIntExtra(CHIP_ID_EXTRA, 0)) {
                    R.id.chipVIP -> VipProduct.Vip
                    R.id.chipVIPPlus -> VipProduct.VipPlus
                    else -> VipProduct.Vip
                }
                billingClient.launchPurchase(this, purchase)
            }
            REQUEST_CODE_GPX_CHOOSER -> {
                val gpxUri = data.data
                if (gpxUri != null) importGpxFile(gpxUri)
                else showGenericError()
            }
            REQUEST_GOOGLE_SIGN_IN -> {
                // On success the header shows the account, and routes are then synced. If that
                // sync succeeds, a SavedRoutesFragment currently added under its tag reloads its
                // list; a failed sync is ignored.
                authManager.handleSignInResult(
                    data, success = { authUser ->
                        showUserHeader(authUser)
                        SyncRoutesUseCase(localDataSource, networkDataSource)(Unit) { result ->
                            result.fold(
                                {},
                                {
                                    (supportFragmentManager.findFragmentByTag(SAVED_ROUTES_FRAGMENT)
                                            as? SavedRoutesFragment)?.reloadRoutes()
                                }
                            )
                        }
                    },
                    error = {
                        findViewById<ProgressBar>(ViewIds.navHeaderProgress)?.visibility = View.GONE
                        showGenericError()
                    }
                )
            }
        }
    }

    /**
     * The map screen asks for the location permission through requestLocationPermission, so its
     * answer goes on to that screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION) {
            supportFragmentManager.findFragmentByTag(HOME_FRAGMENT)
                ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // region UI
    override fun requestLocationPermission() {
        locationPermissions.requestFineLocationPermission(this, MY_PERMISSIONS_ACCESS_FINE_LOCATION)
    }

    override fun openDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        drawerLayout.showDrawer()
    }

    /**
     * A null product is passed through as the extra unchanged. The chosen chip comes back as
     * CHIP_ID_EXTRA under REQUEST_CODE_UPGRADE_ACTIVITY.
     */
    override fun upgrade(product: Product?) {
        val upgradeIntent = Intent(this, UpgradeActivity::class.java)
        upgradeIntent.putExtra(MIN_PRODUCT_EXTRA, product)
        startActivityForResult(upgradeIntent, REQUEST_CODE_UPGRADE_ACTIVITY)
        overridePendingTransition(R.anim.slide_up, R.anim.hold)
    }

    override fun stopMock() {
        stopMockService()
    }

    override fun showMap() {
        showHomeFragment(null)
    }

    override fun startMock(route: Route, isRandom: Boolean) {
        // 3 is only the initial capacity; the bundle grows to hold the seven extras put below.
        val extras = Bundle(3)
        // The pace in metres per second, as the map's time estimate reads it: a pace of 36 in
        // kilometres gives 36 * 1000 / 3600 = 10, in miles 36 * 1609 / 3600 = 16.09.
        val speed = SpeedFormatter.convertSpeed(localDataSource.pace, route.activityType, localDataSource.activityType, unitsResolver)
        // Estimated duration, as distance divided by speed: a distance of 5000 at a speed of 10
        // gives 500. Float division by a zero speed yields Infinity rather than throwing.
        val timeToCompleteRoute = route.distance / speed
        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        extras.putParcelableArrayList(LOCATION_LIST, ArrayList(route.points))
        extras.putFloat(SPEED, speed)
        extras.putFloat(ACCURACY, route.accuracy)
        extras.putFloat(ALTITUDE, route.altitude)
        extras.putFloat(BEARING, route.bearing)
        extras.putFloat(TIME, timeToCompleteRoute)
        extras.putBoolean(RANDOM, isRandom)
        val mockIntent = Intent(this, GPSMockService::class.java)
        mockIntent.putExtras(extras)
        // startService launches the mock service with these extras. A binding made with flags 0 in
        // onStart does not create the service on its own.
        startService(mockIntent)
    }

    override fun openRoute(route: Route) {
        // Runs asynchronously alongside opening the map. A user without VipProduct.Vip sees an
        // interstitial, and a failed purchase check shows nothing.
        loadRouteStore()
        analytics.track(ClickSavedRouteEvent)
        showHomeFragment(null, route)
    }
    // endregion

    // region Private methods
    private fun setupNavigation() {
        val navigationView = findViewById<NavigationView>(ViewIds.navigationView)
        navigationView?.setNavigationItemSelectedListener(this)
        // The header starts the sign-in; its result fills the header (REQUEST_GOOGLE_SIGN_IN).
        navigationView?.getHeaderView(0)?.setOnClickListener {
            findViewById<ProgressBar>(ViewIds.navHeaderProgress)?.visibility = View.VISIBLE
            startActivityForResult(authManager.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN)
        }
        // The navigation view is looked up again here; the item found is the one whose title shows
        // the app version string.
        val navVersion = findViewById<NavigationView>(ViewIds.navigationView)
            ?.menu?.findItem(R.id.navMiscellaneous)
        navVersion?.title = getString(R.string.app_version, "1.2.2")
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                // Settling while the drawer is not fully open, for example when it starts to open,
                // refreshes the chip. The purchase state is then queried once per drawer movement
                // rather than on every slide offset.
                if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(Gravity.START))
                    updateVipChip()
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupPurchaseListener() {
        // Only a PurchasesFragment currently added under its tag is reloaded after a purchase;
        // otherwise the success is not acted on here.
        billingClient.setListener(object : BillingManager.BillingListener {
            override fun onPurchaseSuccess() {
                supportFragmentManager.findFragmentByTag(PURCHASES_FRAGMENT)?.let {
                    (it as? PurchasesFragment)?.reload()
                }
            }
        })
    }

    private fun shareApp() {
        analytics.track(ClickShareEvent)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = PLAIN_TEXT_TYPE
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.nav_menu_share)))
    }

    private fun loadRouteStore() {
        // Only the Vip product is checked, and a failed query falls into the empty branch, so no
        // ad is shown then.
        IsPurchasedUseCase(billingStore)(VipProduct.Vip) { result ->
            result.fold(
                {},
                { isPurchased -> if (!isPurchased) AdManager.showInterstitial() }
            )
        }
    }

    private fun openGpxPicker() {
        val importIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = ALL_FILES_TYPE
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        // If no app can take the chooser intent, an info toast explains that a file manager is
        // missing, and no REQUEST_CODE_GPX_CHOOSER result follows.
        try {
            val chooserIntent = Intent.createChooser(
                importIntent,
                getString(R.string.import_gpx_chooser_title)
            )
            startActivityForResult(chooserIntent, REQUEST_CODE_GPX_CHOOSER)
        } catch (ex: ActivityNotFoundException) {
            Toasty.info(this, getString(R.string.import_gpx_file_manager_missing), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null route opens the plain map, while a route from a link, a GPX file or the saved list
     * opens it with that route.
     */
    private fun showHomeFragment(savedInstanceState: Bundle?, route: Route? = null) {
        // Skipping on saved state keeps a recreated activity from stacking a second map fragment
        // over the restored one.
        if (savedInstanceState != null) return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, HomeFragment.newInstance(route), HOME_FRAGMENT)
        // Callers include asynchronous import and deep-link callbacks that can run after the state
        // was saved, where a plain commit would throw IllegalStateException.
        transaction.commitAllowingStateLoss()
        // Keeps the drawer's checked item in step with the map screen, whichever path opened it.
        findViewById<NavigationView>(ViewIds.navigationView).setCheckedItem(R.id.navMap)
    }

    private fun updateVipChip() {
        // The failure branch covers both an error and no active purchase, and hides the chip. A
        // product other than Vip or VipPlus shows the chip but keeps its previous text.
        GetActivePurchaseUseCase(billingStore).invoke(Unit) { result ->
            result.fold(
                {
                    findViewById<Chip>(ViewIds.inAppChip).visibility = View.GONE
                },
                { purchase ->
                    findViewById<Chip>(ViewIds.inAppChip).visibility = View.VISIBLE
                    if (purchase == VipProduct.VipPlus) {
                        findViewById<Chip>(ViewIds.inAppChip).setText(R.string.word_vip_plus)
                    } else if (purchase == VipProduct.Vip) {
                        findViewById<Chip>(ViewIds.inAppChip).setText(R.string.word_vip)
                    }
                }
            )
        }
    }

    private fun showUserHeader(authUser: FirebaseUser) {
        findViewById<ProgressBar>(ViewIds.navHeaderProgress).visibility = View.GONE
        // The account photo is loaded asynchronously and cropped to a circle for the drawer
        // header.
        Glide.with(this).load(authUser.photoUrl)
            .apply(RequestOptions().circleCrop())
            .into(findViewById<AppCompatImageView>(ViewIds.navHeaderImageView))
        findViewById<AppCompatTextView>(ViewIds.navHeaderTitle)?.text = authUser.displayName
        findViewById<AppCompatTextView>(ViewIds.navHeaderSubtitle)?.text = authUser.email
    }

    private fun showGenericError() {
        Toasty.error(this, R.string.generic_error, Toast.LENGTH_LONG).show()
    }

    private fun stopMockService() {
        // Without a connected binding nothing is stopped, so this depends on onStart having bound
        // to a service that is running.
        if (mockService == null) return
        stopService(Intent(this, GPSMockService::class.java))
    }

    private fun unbindMockService() {
        // Clearing the field after unbinding lets the next bindMockService bind again, and a
        // second call does not unbind twice.
        serviceConnection?.let { unbindService(it) }
        serviceConnection = null
    }

    private fun bindMockService() {
        if (serviceConnection != null) return
        serviceConnection = MockServiceConnection()
        serviceConnection?.let {
            // Flags 0 leave out BIND_AUTO_CREATE, so this binding never creates the service; it
            // connects to one started by startMock.
            bindService(Intent(this, GPSMockService::class.java), it, 0)
        }
    }

    fun closeDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        drawerLayout.hideDrawer()
    }

    /**
     * Returns true when it consumed the back press. Only a visible search fragment inside the map
     * fragment's child manager is removed; without a map fragment or search screen it returns
     * false.
     */
    private fun closeSearchFragment(): Boolean {
        val homeFragment = supportFragmentManager.findFragmentByTag(HOME_FRAGMENT)
        if (homeFragment != null) {
            val searchFragment = homeFragment.childFragmentManager
                .findFragmentByTag(SEARCH_FRAGMENT)
            if (searchFragment != null && searchFragment.isVisible) {
                val transaction = homeFragment.childFragmentManager.beginTransaction()
                transaction.remove(searchFragment)
                transaction.commit()
                return true
            }
        }
        return false
    }

    private fun resolveIncomingUri(): Uri? {
        // VIEW intents carry the file as data (a web link is left to handleDeepLink), while SEND
        // intents carry it in EXTRA_STREAM.
        return when (intent?.action) {
            // Only content or file schemes count as a file; any other VIEW data gives null here.
            Intent.ACTION_VIEW -> intent?.data?.takeIf { it.scheme == "content" || it.scheme == "file" }
            Intent.ACTION_SEND -> {
                // An EXTRA_STREAM that is absent or not a Uri becomes null, so onCreate then tries
                // the dynamic link instead.
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            }
            else -> null
        }
    }

    private fun handleDeepLink() {
        // Only a shared route that the cloud holds replaces the map screen that onCreate added; when
        // the link, its id parameter or the remote fetch is missing, that screen stays.
        val pending = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        pending.addOnSuccessListener { data ->
            val deepLink: Uri? = data?.link
            val mapId = deepLink?.getQueryParameter(MAP_ID_QUERY_PARAM)
            if (mapId == null) {
                return@addOnSuccessListener
            }
            // The shared route's id is tracked before the fetch, so it is recorded even if the
            // route then fails to load.
            analytics.track(OpenSharedRouteEvent, Bundle().apply {
                putString("id", mapId)
            })
            GetSharedRouteUseCase(networkDataSource)(mapId) { result ->
                result.fold(
                    { },
                    { route -> showHomeFragment(savedState, route) }
                )
            }
        }
    }

    private fun importGpxFile(uri: Uri) {
        // The file is read through contentResolver, which handles both content and file URIs. A
        // failed import only shows a toast and leaves the current screen.
        ImportGpxUseCase(contentResolver, analytics)(uri) { result ->
            result.fold(
                {
                    Toasty.error(this, R.string.import_gpx_error, Toast.LENGTH_LONG).show()
                },
                {
                    showHomeFragment(savedState, it)
                }
            )
        }
    }

    private fun rateApp() {
        analytics.track(ClickRateEvent)
        // The market scheme opens the store app directly on this package's page.
        val uri = Uri.parse("market://details?id=$packageName")
        val playIntent = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK open it as its own task.
        playIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        try {
            startActivity(playIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    private fun initializeAds() = AdManager.initialize(this)
    // endregion

    // region Navigation menu listener
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Import, share and rate launch other activities and leave fragment null, so the container
        // keeps its current screen; tag is read only when a fragment exists.
        var fragment: Fragment? = null
        var tag = ""
        val manager = supportFragmentManager
        when (item.itemId) {
            R.id.navMap -> {
                tag = HOME_FRAGMENT
                // An already added fragment found by its tag is reused rather than recreated, so
                // its state survives a switch back to it.
                fragment = manager.findFragmentByTag(tag) ?: HomeFragment.newInstance()
            }
            R.id.navMyRoutes -> {
                tag = SAVED_ROUTES_FRAGMENT
                fragment = manager.findFragmentByTag(tag) ?: SavedRoutesFragment.newInstance()
            }
            R.id.navImportGpx -> openGpxPicker()
            R.id.navSettings -> {
                tag = SETTINGS_FRAGMENT
                fragment = manager.findFragmentByTag(tag) ?: SettingsFragment.create()
            }
            R.id.navPurchases -> {
                tag = PURCHASES_FRAGMENT
                fragment = manager.findFragmentByTag(tag) ?: PurchasesFragment.newInstance()
            }
            R.id.navShare -> shareApp()
            R.id.navRate -> rateApp()
            R.id.navAbout -> {
                tag = ABOUT_FRAGMENT
                fragment = manager.findFragmentByTag(tag) ?: AboutFragment.newInstance()
            }
        }
        fragment?.let {
            val transaction = manager.beginTransaction()
            transaction.replace(R.id.container, it, tag)
            transaction.commit()
        }
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        // The drawer closes for every item, including those that only launch other activities.
        drawerLayout.hideDrawer()
        // Returning true marks the tapped item as selected in the navigation view.
        return true
    }
    // endregion

    // region Menu listener
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in setupToolbar acts as the drawer toggle.
            android.R.id.home -> {
                openDrawer()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    // endregion

    // region Inner classes
    private inner class MockServiceConnection : ServiceConnection {
        /**
         * unbindMockService must run first: it clears serviceConnection, which bindMockService
         * otherwise takes as an existing binding and returns without rebinding.
         */
        override fun onBindingDied(name: ComponentName) {
            unbindMockService()
            bindMockService()
        }

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast works only for a binder from the same process, which
            // GPSMockService.LocalBinder hands out; any other binder would throw
            // ClassCastException.
            mockService = (iBinder as GPSMockService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mockService = null
        }
    }
    // endregion

    companion object {
        /**
         * Request codes must stay distinct so that onActivityResult can route each result to its
         * handler.
         */
        private const val REQUEST_CODE_UPGRADE_ACTIVITY = 1000
        private const val REQUEST_CODE_GPX_CHOOSER = 1001
        private const val REQUEST_GOOGLE_SIGN_IN = 1002
        /**
         * Travels on the permission channel, not onActivityResult, so it may share a value with
         * nothing above; onRequestPermissionsResult forwards only this code to the map fragment.
         */
        private const val MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1

        /**
         * findFragmentByTag finds only fragments added under these same strings, so lookups and
         * transactions must use identical tags.
         */
        private const val HOME_FRAGMENT = "HOME_FRAGMENT"
        private const val SEARCH_FRAGMENT = "SEARCH_FRAGMENT"
        private const val SAVED_ROUTES_FRAGMENT = "SAVED_ROUTES_FRAGMENT"
        private const val PURCHASES_FRAGMENT = "PURCHASES_FRAGMENT"
        private const val SETTINGS_FRAGMENT = "SETTINGS_FRAGMENT"
        private const val ABOUT_FRAGMENT = "ABOUT_FRAGMENT"

        private const val CHIP_ID_EXTRA = "CHIP_ID_EXTRA"
        private const val MIN_PRODUCT_EXTRA = "MIN_PRODUCT_EXTRA"

        /**
         * Each mock_ string is the key under which startMock puts one value into the mock
         * service's intent extras.
         */
        private const val LOCATION_LIST = "mock_latlong_list"
        private const val TIME = "mock_time"
        private const val SPEED = "mock_speed"
        private const val ACCURACY = "mock_accuracy"
        private const val ALTITUDE = "mock_altitude"
        private const val BEARING = "mock_bearing"
        private const val RANDOM = "mock_random"

        private const val PLAIN_TEXT_TYPE = "text/plain"
        private const val ALL_FILES_TYPE = "*/*"
        /**
         * The dynamic link's query parameter that holds a shared route's id. A link without it
         * leaves the map screen unchanged.
         */
        private const val MAP_ID_QUERY_PARAM = "id"
    }
}
