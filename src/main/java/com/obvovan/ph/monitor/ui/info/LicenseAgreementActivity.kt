/*
 * Shows the license text from a raw resource in a TextView. Each line that is exactly "%s" is
 * replaced in order by the next localized string from translateStringList. The back image calls
 * super.onBackPressed, and the SettingBaseActivity hooks return true for
 * isSupportToObtainSewingStatus and show snackbars in this layout's coordinator.
 */
package com.obvovan.ph.monitor.ui.info

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatImageView
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class LicenseAgreementActivity : SettingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.id_str_license)
        setContentView(R.layout.activity_license_agreement)
        // Called after setContentView because it looks up license_agreement.
        readLicense()
        val title_button = findViewById<AppCompatImageView>(R.id.backTitleButton)
        //back
        title_button.setOnClickListener {
            super.onBackPressed()
        }
    }

    /**
     * Built lazily on first use in readLicense. Its order decides which placeholder gets which
     * text: the first "%s" gets the third-party string, then sentence2, then sentence1, then
     * sentence3 filled with "1-10" and "Apache License, Version 2.0".
     */
    private val translateStringList by lazy {
        mutableListOf(
            getString(R.string.id_str_license_third_pirty),
            getString(R.string.id_str_license_sentence2),
            getString(R.string.id_str_license_sentence1),
            String.format(
                getString(R.string.id_str_license_sentence3),
                "1-10",
                "Apache License, Version 2.0"
            )
        )
    }

    private fun readLicense() {

        var inputStream: InputStream? = null
        var bufferedReader: BufferedReader? = null
        val translateStringIterator = translateStringList.iterator()

        try {
            inputStream = resources.openRawResource(R.raw.license);
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line = bufferedReader.readLine()
            while (line != null) {
                var licenseLine = line
                // Only an exact "%s" line is replaced. Once all four strings are used, a fifth
                // "%s" line is shown literally, and with fewer placeholders the remaining strings
                // are never shown.
                if (licenseLine == "%s" && translateStringIterator.hasNext()) {
                    licenseLine = translateStringIterator.next()
                }
                findViewById<TextView>(R.id.license_agreement).append("$licenseLine\n")
                line = bufferedReader.readLine()
            }

        } catch (e: IOException) {
            // If reading fails, the lines appended so far stay, and the streams are still closed
            // in finally.
            e.printStackTrace()
        } finally {
            bufferedReader?.close()
            inputStream?.close()
        }
    }


    override fun showSnackBar(message: String) {
        val snackbar = Snackbar.make(
            findViewById<CoordinatorLayout>(R.id.license_setting_coordinator),
            message,
            Snackbar.LENGTH_INDEFINITE
        )
        // This overrides the indefinite length, so the snackbar hides after 4000 ms.
        snackbar.setDuration(4000)
        snackbar.show()
    }

    override fun isSupportToObtainSewingStatus(): Boolean {
        return true
    }
}
