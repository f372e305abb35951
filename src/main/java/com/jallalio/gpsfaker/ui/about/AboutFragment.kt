/*
 * Builds an about screen as a scrolling list of three cards: app details and actions, third-party
 * libraries, and icon credits. The adapter is created with the fragment and attached to the list
 * in onCreateView. The list is unhooked again in onDestroyView. After the host activity exists,
 * onActivityCreated starts a coroutine that builds the cards on the IO dispatcher and hands them
 * to the adapter on the main thread. The cards are built from the host activity, so they can only
 * be built while the fragment is attached.
 */
package com.jallalio.gpsfaker.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.toolbar.ToolbarFragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.ViewIds
import com.danielstone.materialaboutlibrary.ConvenienceBuilder
import com.danielstone.materialaboutlibrary.adapters.MaterialAboutListAdapter
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard
import com.danielstone.materialaboutlibrary.model.MaterialAboutList
import com.danielstone.materialaboutlibrary.util.DefaultViewTypeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutFragment : ToolbarFragment() {
    /**
     * The adapter lives as long as the fragment, not its view, so each view made by onCreateView
     * is given this same instance and the cards it already holds.
     */
    private var adapter: MaterialAboutListAdapter = MaterialAboutListAdapter(DefaultViewTypeManager())
    /**
     * Non-null only between onCreateView and onDestroyView, and only if the layout has a view with
     * ViewIds.recyclerView.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Items appear in the order they are added: title, version, licenses, rate, then email.
     */
    private fun buildAppCard(activity: FragmentActivity): MaterialAboutCard.Builder {
        return MaterialAboutCard.Builder().apply {
            addItem(MaterialAboutTitleItem.Builder().apply {
                text(R.string.app_name)
                desc(R.string.about_us)
                icon(R.drawable.splash)
            }.build())
            addItem(ConvenienceBuilder.createVersionActionItem(activity, activity.getDrawable(R.drawable.ic_info),
                activity.getString(R.string.about_version), false))
            addItem(MaterialAboutActionItem.Builder().apply {
                text(R.string.about_licenses)
                icon(R.drawable.ic_book)
                setOnClickAction(object : MaterialAboutItemOnClickAction {
                    override fun onClick() {
                        // Pass in a title to override default one
                        OssLicensesMenuActivity.setActivityTitle(getString(R.string.about_licenses))
                        // Uses the activity the card was built with, not the fragment's current
                        // activity at click time.
                        val intent = Intent(activity, OssLicensesMenuActivity::class.java)
                        activity.startActivity(intent)
                    }
                })
            }.build())
            addItem(ConvenienceBuilder.createRateActionItem(activity, activity.getDrawable(R.drawable.ic_nav_star),
                activity.getString(R.string.nav_menu_rate), null))
            addItem(ConvenienceBuilder.createEmailItem(activity, activity.getDrawable(R.drawable.ic_email),
                activity.getString(R.string.about_email_title),
                true,
                activity.getString(R.string.about_email),
                activity.getString(R.string.about_email_subject)))
        }
    }

    /**
     * Adds four credit rows, each opening its Uri when tapped. The texts are inline literals, not
     * string resources.
     */
    private fun buildIconsCard(activity: FragmentActivity) = MaterialAboutCard.Builder().apply {
        title(R.string.about_icons)
        addItem(ConvenienceBuilder.createWebsiteActionItem(activity, activity.getDrawable(R.drawable.ic_snap),
            "Icon made by Dave Gandy from www.flaticon.com", false,
            Uri.parse("https://www.flaticon.com/authors/dave-gandy")))

        addItem(ConvenienceBuilder.createWebsiteActionItem(activity, activity.getDrawable(R.drawable.ic_search_place),
            "Icon made by Freepik from www.flaticon.com", false,
            Uri.parse("https://www.flaticon.com/authors/freepik")))

        addItem(ConvenienceBuilder.createWebsiteActionItem(activity, activity.getDrawable(R.drawable.ic_promo_settings),
            "Icon made by Freepik from www.flaticon.com", false,
            Uri.parse("https://www.flaticon.com/authors/freepik")))

        addItem(ConvenienceBuilder.createWebsiteActionItem(activity, activity.getDrawable(R.drawable.ic_snap_promo),
            "Icon made by surang from www.flaticon.com", false,
            Uri.parse("https://www.flaticon.com/authors/surang")))
    }

    /**
     * One row per entry of libraries, in list order, all with the same icon. The label comes from
     * first, and the Uri is parsed from second.
     */
    private fun buildLibrariesCard(activity: FragmentActivity) = MaterialAboutCard.Builder().apply {
        title(R.string.about_libraries)

        libraries.forEach { library ->
            addItem(ConvenienceBuilder.createWebsiteActionItem(activity, activity.getDrawable(R.drawable.ic_copyright),
                library.first, true,
                Uri.parse(library.second)))
        }
    }

    /**
     * A getter, so each read builds a new list. Each pair is a display label and a link address.
     */
    private val libraries : List<Pair<String, String>> get() {
        return listOf(
            Pair("Galileo - JosedlPozo", "https://github.com/josedlpozo/galileo"),
            Pair("Material About Library - Daniel Stone",
                "https://github.com/daniel-stoneuk/material-about-library"),
            Pair("Material Dialogs - Aidan Follestad",
                "https://github.com/afollestad/material-dialogs"),
            Pair("Keepsafe Software Inc.",
                "https://github.com/KeepSafe/TapTargetView"),
            Pair("Retrofit - Square, Inc.",
                "https://github.com/square/retrofit"),
            Pair("Koin - Arnaud Giuliani, Laurent Baresse",
                "https://github.com/InsertKoinIO"),
            Pair("Seismic - Square, Inc.",
                "https://github.com/square/seismic"),
            Pair("Toasty - GrenderG",
                "https://github.com/GrenderG/Toasty"),
            Pair("Glide - Bumptech",
                "https://github.com/bumptech/glide"),
            Pair("Shimmer - Facebook, Inc.",
                "https://github.com/facebook/shimmer-android"),
            Pair("Facebook SDK - Facebook, Inc.",
                "https://github.com/facebook/facebook-android-sdk"),
            Pair("ColorPickerPreference - Skydoves",
                "https://github.com/skydoves/ColorPickerPreference"),
            Pair("Android GPX Parser - Fabio Tiriticco/Fabway",
                "https://github.com/ticofab/android-gpx-parser"),
            Pair("Joda Time - Daniel Lew",
                "https://github.com/dlew/joda-time-android")
        )
    }

    /**
     * Returns an empty MaterialAboutList with no cards when the fragment has no activity, such as
     * after it is detached. Otherwise the caller suspends until the cards are built.
     */
    suspend fun getMaterialAboutList(): MaterialAboutList {
        return activity?.let { act ->
            withContext(Dispatchers.IO) {
                // Cards are shown in this order: app, libraries, icons. This differs from the
                // order the builder methods are declared in.
                MaterialAboutList(
                    buildAppCard(act).build(),
                    buildLibrariesCard(act).build(),
                    buildIconsCard(act).build()
                )
            }
        } ?: MaterialAboutList()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Sets the title on the host activity, not on the fragment's own toolbar.
        activity?.setTitle(getString(R.string.nav_menu_about))

        // populate the adapter; use the IO dispatcher for any blocking operation
        GlobalScope.launch(Dispatchers.Main) { // use the Main dispatcher here
            // getMaterialAboutList switches to IO itself. Control then returns here on the main
            // thread, so setData runs where the adapter may update its views.
            adapter.setData(getMaterialAboutList().cards)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The value returned by super is not used. This method's own inflated view replaces it.
        super.onCreateView(inflater, container, savedInstanceState)
        // Cloning the inflater with a theme wrapper styles only this layout's views. The host
        // activity's theme is left unchanged.
        val rootView = inflater
            .cloneInContext(ContextThemeWrapper(activity,
                R.style.AppTheme_MaterialAboutActivity_Fragment))
            .inflate(R.layout.about_fragment, container, false)

        // If the id is not found, no adapter is attached and the cards stay off screen, but the
        // view is still returned.
        recyclerView = rootView.findViewById<RecyclerView>(ViewIds.recyclerView)?.also {
            // Gives the list a vertical layout, with cards stacked top to bottom.
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The list and its adapter's observer let go of the destroyed view; onCreateView sets both
        // again.
        recyclerView?.adapter = null
        recyclerView = null
    }

    companion object {
        /**
         * Takes no arguments and is the same as calling the constructor directly.
         */
        fun newInstance() = AboutFragment()
    }
}
