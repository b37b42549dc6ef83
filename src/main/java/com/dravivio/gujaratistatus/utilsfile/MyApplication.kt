/*
 * Keeps the running Application in a companion field and initializes Firebase at start;
 * getInstance throws if called before onCreate.
 */
package com.dravivio.gujaratistatus.utilsfile

import android.app.Application
import com.google.firebase.FirebaseApp

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
