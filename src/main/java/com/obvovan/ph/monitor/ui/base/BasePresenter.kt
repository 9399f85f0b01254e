/*
 * Presenter contract; in T lets a broader presenter serve narrower views.
 */
package com.obvovan.ph.monitor.ui.base

interface BasePresenter<in T: BaseView> {
    fun attachView(baseView: T)
    fun recoveryResource()
}
