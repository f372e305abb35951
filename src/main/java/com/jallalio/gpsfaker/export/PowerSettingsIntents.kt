/*
 * getPowerIntents maps a fixed list of package and activity pairs, in list order, to explicit
 * intents with no action or extras. It does not check whether they resolve, so that is left to the
 * caller.
 */
package com.jallalio.gpsfaker.export

import android.content.ComponentName
import android.content.Intent

/**
 * The power and auto-start settings screens of device makers that stop background apps. Only the
 * ones that resolve on a device can be opened there.
 */
object PowerSettingsIntents {

    /**
     * A package may appear more than once with another activity each time. For example, the two
     * com.huawei.systemmanager pairs give two separate intents.
     */
    private val screens = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.htc.pitroad" to "com.htc.pitroad.landingpage.activity.LandingPageActivity",
        "com.asus.mobilemanager" to "com.asus.mobilemanager.MainActivity"
    )

    /**
     * Each call builds a new list with new intents, so callers may change them.
     */
    fun getPowerIntents(): List<Intent> =
        screens.map { (packageName, activity) -> Intent().setComponent(ComponentName(packageName, activity)) }
}
