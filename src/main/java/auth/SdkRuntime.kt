package auth

import android.content.Context

/** The application that the SDK runs in, given once by [init]. */
object SdkRuntime {
    private lateinit var appContext: Context
    private lateinit var appId: String

    fun init(context: Context, applicationId: String) {
        appContext = context.applicationContext
        appId = applicationId
    }

    fun getApplicationContext(): Context = appContext

    fun getApplicationId(): String = appId
}
