package com.garledor.weldania

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs the work on the given scheduler (a background one by default) and delivers the result on
 * the main thread.
 */
fun <T> Single<T>.async(scheduler: Scheduler = Schedulers.io()): Single<T> =
    subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

/**
 * Disposes the subscription when the owner is destroyed; the observer is removed once the Single
 * ends either way.
 */
fun <T> Single<T>.bindLifeCycle(owner: LifecycleOwner): Single<T> = Single.defer {
    val lifecycle = owner.lifecycle
    lateinit var observer: LifecycleEventObserver
    doOnSubscribe { disposable ->
        observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose()
        }
        lifecycle.addObserver(observer)
    }.doFinally { lifecycle.removeObserver(observer) }
}
