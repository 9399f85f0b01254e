package com.obvovan.ph.monitor.ui.base

/**
 * What every screen shows to its presenter.
 */
interface BaseView
