/*
 * Shows the app's label and version name together in one text view. Both are read from the package
 * manager for this app's own package.
 */
package com.obvovan.ph.monitor.ui.info

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity

import kotlinx.android.synthetic.main.activity_version.*

class VersionActivity : SettingBaseActivity() {

    // The displayed text is built by concatenation, with two spaces between the name and the
    // version.
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.id_str_verison)
        setContentView(R.layout.activity_version)

        // The label is loaded through its resource id rather than read as a plain string.
        val labelRes = packageManager.getPackageInfo(baseContext.packageName, 0).applicationInfo.labelRes
        val appName = baseContext.resources.getString(labelRes)

        // A second getPackageInfo call supplies the version name.
        val appVersion = packageManager.getPackageInfo(baseContext.packageName, 0).versionName

        (versionInfo as TextView).text = "$appName  $appVersion"
        backTitleButton.setOnClickListener { super.onBackPressed() }
    }

    override fun showSnackBar(message: String) {
        val snackbar = Snackbar
                .make(findViewById<CoordinatorLayout>(R.id.version_setting_coordinator), message
                        , Snackbar.LENGTH_INDEFINITE)

        // Replaces the indefinite length with 4000 ms.
        snackbar.duration = 4000
        snackbar.show()
    }

    override fun isSupportToObtainSewingStatus() = true
}
