/*
 * Shows the EULA from a raw text resource in a TextView, appending it line by line, and makes
 * links in that text respond to taps. The back image in the title bar calls super.onBackPressed.
 * It also supplies the SettingBaseActivity hooks: isSupportToObtainSewingStatus returns true, and
 * snackbars are shown in this layout's coordinator.
 */
package com.obvovan.ph.monitor.ui.info

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatImageView
import android.text.method.LinkMovementMethod
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.jetbrains.anko.sdk27.coroutines.onClick

class EulaActivity : SettingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.id_setting_button_eula)
        setContentView(R.layout.activity_eula)
        val title_button = findViewById<AppCompatImageView>(R.id.backTitleButton)
        title_button.onClick {
            super.onBackPressed()
        }
        // setContentView must run before this, because readEula looks up eulaTextview.
        readEula()
    }

    override fun isSupportToObtainSewingStatus(): Boolean {
        return true
    }


    override fun showSnackBar(message: String) {
        val snackbar = Snackbar.make(
            findViewById<CoordinatorLayout>(R.id.eula_setting_coordinator),
            message,
            Snackbar.LENGTH_INDEFINITE
        )
        // The snackbar is created as indefinite, but this 4000 ms duration overrides that, so it
        // hides after four seconds.
        snackbar.setDuration(4000)
        snackbar.show()
    }

    /**
     * Every line is appended with a newline, so the text ends with one. If an IOException occurs,
     * reading stops and the lines already appended stay. The finally block closes the reader
     * before the raw stream.
     */
    private fun readEula() {

        var inputStream: InputStream? = null
        var bufferedReader: BufferedReader? = null
        try {
            inputStream = resources.openRawResource(R.raw.eula)
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line = bufferedReader.readLine()
            while (line != null) {
                findViewById<TextView>(R.id.eulaTextview).append("$line\n")
                line = bufferedReader.readLine()
            }
            // http link
            findViewById<TextView>(R.id.eulaTextview).movementMethod =
                LinkMovementMethod.getInstance()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            bufferedReader?.close()
            inputStream?.close()
        }
    }
}
