package com.obvovan.ph.monitor.ui.monitoring

import android.content.Context
import android.support.v4.widget.DrawerLayout
import android.util.AttributeSet

/**
 * The needle list drawer on tablets; it is opened and closed from code.
 */
class CustomDrawerLayout(context: Context, attrs: AttributeSet?) : DrawerLayout(context, attrs)
