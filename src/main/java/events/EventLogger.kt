package events

import android.content.Context
import android.os.Bundle
import app.dispatch.TaskDispatcher
import auth.SdkRuntime
import session.TokenAccess

/** Logs app events of [applicationId], or of SdkRuntime's application when it is null. */
class EventLogger(val context: Context, applicationId: String?) {
    private val applicationId = applicationId ?: SdkRuntime.getApplicationId()

    fun logEvent(params: Bundle?, name: String) {
        logSdkEvent(params, name)
    }

    /** Queues the event under the current token and the application id, through kind 18. */
    fun logSdkEvent(params: Bundle?, name: String) {
        val key = TokenAppKey(TokenAccess.currentToken()?.token, applicationId)
        EventQueue.executor.execute(TaskDispatcher(18, key, LoggedEvent(name, params)))
    }
}
