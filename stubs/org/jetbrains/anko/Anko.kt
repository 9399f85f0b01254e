/*
 * Stand-in for the Anko library (not served by any registry): only the members this app calls,
 * doing the real view work with the Android framework.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.dimen(resource: Int): Int = context.resources.getDimensionPixelSize(resource)

/**
 * Anko throws AnkoException here and marks these getters as deprecated at error level, so reading
 * them does not compile; this stub lets such reads compile and throws
 * UnsupportedOperationException at run time.
 */
private fun noGetter(): Nothing = throw UnsupportedOperationException("Property has no getter")

var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)
var TextView.singleLine: Boolean
    get() = noGetter()
    set(v) = setSingleLine(v)
var TextView.textColor: Int
    get() = noGetter()
    set(v) = setTextColor(v)
var TextView.textColorResource: Int
    get() = noGetter()
    set(v) = setTextColor(ContextCompat.getColor(context, v))
var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)
var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)
var View.backgroundColorResource: Int
    get() = noGetter()
    set(v) = setBackgroundColor(ContextCompat.getColor(context, v))

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

private inline fun <T : View> ViewManager.add(view: T, init: T.() -> Unit): T {
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    add(_LinearLayout(AnkoInternals.getContext(this)), init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    add(_RelativeLayout(AnkoInternals.getContext(this)), init)

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
    add(ImageView(AnkoInternals.getContext(this)), init)

fun ViewManager.textView(init: TextView.() -> Unit): TextView =
    add(TextView(AnkoInternals.getContext(this)), init)
