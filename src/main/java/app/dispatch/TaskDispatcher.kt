/*
 * Wraps one deferred action in a Runnable that holds a numeric selector and two untyped values. On
 * run() it casts both values to the types that selector expects and does one of these: finish a
 * scheduled job, answer a channel or credential callback, build and link a tracking pipeline,
 * store or delete queued stream events, deliver request responses and apply token refreshes,
 * buffer or persist logged events, record which optional kits are present, schedule or send
 * view-tree indexing, requeue failed items, or advance a sequencer. The instance keeps no state
 * beyond its three constructor values. All shared state lives in the passed objects or in the
 * static holders the branches touch. Each kind must be built with values of the matching types,
 * because a wrong type only throws when run() casts it.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.EditText

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.SignalCredentialStateException
import androidx.credentials.playservices.controllers.CredentialProviderController
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation

import arrays.ArrayChecks

import auth.RequestBatch
import auth.RequestCallback
import auth.RequestResponse
import auth.SdkCoreProvider
import auth.SdkRuntime
import auth.TokenRefreshState
import auth.UserToken

import bridge.ResultHolder
import bridge.SdkCore

import cache.RetryQueue

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.optimove.android.main.sdk_configs.configs.Configs
import com.optimove.android.optistream.OptistreamEvent
import com.optimove.android.optistream.b_2

import common.Tuple

import events.EventBuffer
import events.EventLogger
import events.EventPersistence
import events.EventQueue
import events.FlushBehavior
import events.FlushReason
import events.LoggedEvent
import events.TokenAppKey

import identity.ContextProvider
import identity.InstallationStore
import identity.UserIdentity

import indexing.EventReporter
import indexing.IndexRequests
import indexing.IndexingTask
import indexing.ViewIndexer

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
import io.flutter.plugins.firebase.database.TransactionExecutor
import io.flutter.plugins.webviewflutter.JavaScriptChannel

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.LinkedList
import java.util.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import json.JsonSerializer

import lifecycle.Sequencer
import lifecycle.Step

import logging.SdkLogger

import network.RequestSender

import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

import realtime.RealtimeClient

import safety.CrashShield

import session.TokenAccess

import setup.ComponentHolder

import storage.EventDatabase

import text.TextEncoding

import tracking.DataHolder
import tracking.EventRouter
import tracking.EventSink
import tracking.TrackerBundle

import views.InputTracker

/** Runs one of several deferred tasks, selected by [kind], on the two captured values. */
class TaskDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Runnable {
    override fun run() {
        // Any kind outside 0 to 28 falls to the final branch, which treats the pair as a sequencer
        // and a step, so an unknown selector fails there on its casts.
        when (kind) {
            0 -> {
                val service = first as JobInfoSchedulerService
                val params = second as JobParameters
                // Passing false for rescheduling tells the scheduler this run is complete and
                // should not be retried.
                service.jobFinished(params, false)
            }
            // Kinds 1, 3, 4, 5, 6, 7, 8, 10, 11, 13, 14 and 25 only cast the two values and hand
            // them to a static helper on the named class; all behaviour lives in that helper.
            1 -> CredentialProviderController.a(
                first as CredentialManagerCallback<CreateCredentialResponse?, CreateCredentialException>?,
                second
            )
            2 -> {
                val holder = first as ResultHolder
                val payload = second
                // The captured payload is passed through unchanged, so a null payload is reported
                // as a successful null result.
                holder.result.success(payload)
            }
            3 -> SignalCredentialStateController.e(
                first as CredentialManagerCallback<SignalCredentialStateResponse?, SignalCredentialStateException>?,
                second as SignalCredentialStateResponse?
            )
            4 -> FlutterFirebaseAuthPlugin.K(
                first as FlutterFirebaseAuthPlugin,
                second as TaskCompletionSource<MutableMap<String?, Any?>?>
            )
            5 -> {
                // Here the name is the first captured value but the second argument to the helper,
                // the reverse of the neighbouring forwards.
                val name = first as String
                FlutterFirebaseCorePlugin.m(
                    second as TaskCompletionSource<MutableMap<String?, Any?>?>,
                    name
                )
            }
            6 -> FirebaseDatabasePlugin.r(
                first as FirebaseDatabasePlugin,
                second as TaskCompletionSource<MutableMap<String?, Any?>?>
            )
            7 -> TransactionExecutor.a(
                first as TransactionExecutor,
                second as MutableMap<String?, Any?>?
            )
            8 -> JavaScriptChannel.a(
                first as JavaScriptChannel,
                second as String
            )
            9 -> {
                // The outer holder's second slot must itself be a holder whose slots carry the
                // transport, installation store, database, identity and context, and whose fifth
                // slot holds the pending backlog holder.
                val outer = first as ComponentHolder
                val configs = second as Configs
                val host = outer.second as ComponentHolder
                // One token read from the configs is stored in both the tracker bundle and the
                // data holder, so the two stay in agreement.
                val optistreamToken = configs.c().a()
                val trackerBundle = TrackerBundle()
                trackerBundle.trackerId = optistreamToken
                val appConfig = configs.a()
                val dataHolder = DataHolder(0)
                dataHolder.fourth = appConfig
                dataHolder.third = optistreamToken
                val realtimeConfigs = configs.d()
                val statisticsTransport = host.first as RequestSender
                val appContext = host.fifth as Context
                val realtimeClient = RealtimeClient()
                realtimeClient.transport = statisticsTransport
                // Realtime state goes to a private preferences file with a fixed name, so every
                // client built this way reads and writes the same stored values.
                realtimeClient.preferences = appContext.getSharedPreferences("com.optimove.sdk.realtime_shared_pref", Context.MODE_PRIVATE)
                realtimeClient.configs = realtimeConfigs
                realtimeClient.serializer = JsonSerializer()
                val optitrackConfigs = configs.c()
                val userIdentity = host.fourth as UserIdentity
                val dbHelper = host.third as EventDatabase
                val streamHandler = b_2()
                // Both flags start false; the delete branch (kind 16) later sets h back to false
                // before calling b() again.
                streamHandler.h = false
                streamHandler.i = false
                streamHandler.a = statisticsTransport
                streamHandler.b = userIdentity
                streamHandler.c = dbHelper
                streamHandler.d = optitrackConfigs
                // Each handler gets its own single-thread scheduled executor, so work submitted to
                // it runs one task at a time in order.
                streamHandler.e = Executors.newSingleThreadScheduledExecutor()
                streamHandler.f = JsonSerializer()
                val initConfig = configs.e()
                val installationStore = host.second as InstallationStore
                val contextProvider = ContextProvider(initConfig, installationStore)
                val firstFlag = configs.f()
                val secondFlag = configs.g()
                // The router receives every component built above and is then linked in as the
                // data holder's first slot, which the tracker bundle points to.
                val router = EventRouter(appConfig, streamHandler, realtimeClient, contextProvider, firstFlag, secondFlag)
                trackerBundle.dataHolder = dataHolder
                dataHolder.first = router
                val pending = outer.fifth as DataHolder
                // The finished bundle is attached to the pending holder before the backlog is
                // processed.
                pending.first = trackerBundle
                val list = pending.fourth as LinkedList<*>
                // A copy of the backlog is processed, and only afterwards is the original list
                // emptied, so processing never iterates a list that is being cleared.
                pending.process(ArrayList(list))
                list.clear()
            }
            10 -> FragmentStrictMode.b(
                first as FragmentStrictMode.Policy,
                second as Violation?
            )
            11 -> FragmentStrictMode.a(
                first as String?,
                second as Violation?
            )
            12 -> (first as EventSink).send(
                second as MutableList<Any?>
            )
            13 -> ExternalParser.b(
                first as Process,
                second as InputStream
            )
            14 -> AsyncProcessor.f(
                first as AsyncProcessor,
                second as TotalCounter
            )
            15 -> {
                // Kind 15 stores a batch of stream events, each as its own row with the current
                // time in milliseconds.
                val streamHandler = first as b_2
                val events = second as ArrayList<OptistreamEvent>
                val n = events.size
                var i = 0
                var dispatchNow = false
                while (i < n) {
                    val event = events[i]
                    i++
                    val serialized = streamHandler.f.serialize(event)
                    val helper = streamHandler.c
                    try {
                        val db = helper.writableDatabase
                        val cv = ContentValues()
                        cv.put("data", serialized)
                        cv.put("created_at", System.currentTimeMillis())
                        db.insert("optistream_events", null, cv)
                    } catch (t: Throwable) {
                        // A failed insert is only logged, so one bad event does not stop the rest
                        // of the batch being stored.
                        SdkLogger.error("An error occurred while inserting events - %s", t.message)
                    }
                    // One event with the nested flag set is enough. For example, flags false,
                    // true, false still produce exactly one immediate dispatch after the loop.
                    if (event.a().a()) dispatchNow = true
                }
                if (dispatchNow) {
                    // Any scheduled dispatch is cancelled without interrupting one already
                    // running, then b() is called straight away.
                    streamHandler.g?.cancel(false)
                    streamHandler.b()
                }
            }
            16 -> {
                // Kind 16 removes stored rows up to a given id once they are handled.
                val streamHandler = first as b_2
                val container = second as Tuple
                val maxId = container.second as String
                val helper = streamHandler.c
                val databaseFile = helper.databaseFile
                try {
                    val writable = helper.writableDatabase
                    // Removes every row whose _id is at most maxId, bound as a string argument.
                    // For example, maxId 42 removes rows 1 to 42 and keeps 43 onward.
                    writable.delete(
                        "optistream_events",
                        "_id <= ?",
                        arrayOf(maxId)
                    )
                } catch (e: SQLiteException) {
                    SdkLogger.error(
                        "An SQL error occurred while removing events - %s, deleting the whole DB",
                        e.message
                    )
                    // The helper is closed before its file is deleted, so the failed database is
                    // dropped with all queued events and not left half-open.
                    helper.close()
                    databaseFile.delete()
                } catch (t: Throwable) {
                    SdkLogger.error(
                        "An error occurred while removing events - %s, deleting the whole DB",
                        t.message
                    )
                    helper.close()
                    databaseFile.delete()
                }
                // This runs whether or not the delete succeeded: the flag is cleared and b() is
                // called again.
                streamHandler.h = false
                streamHandler.b()
            }
            17 -> {
                val pendingPairs =
                    first as ArrayList<Pair<RequestCallback, RequestResponse>>
                val batch = second as RequestBatch
                // All response callbacks run first, in list order, before any token refresh is
                // applied.
                for (p in pendingPairs) {
                    val listener = p.first
                    val result = p.second
                    listener.onCompleted(result)
                }
                for (refresh in batch.callbacks) {
                    // Each batch callback must be a TokenRefreshState; any other type throws and
                    // skips the refreshes after it.
                    val state = refresh as TokenRefreshState
                    val response = state.result
                    val oldToken = state.token
                    val permissionsFetched = state.permissionsFetched
                    val permissions = state.permissions
                    val declinedPermissions = state.declinedPermissions
                    val expiredPermissions = state.expiredPermissions
                    // The in-progress flag is read before the try so the finally always clears it,
                    // even when the refresh is skipped or throws.
                    val refreshInProgress = state.owner.refreshInProgress
                    val accessToken = response.accessToken
                    val expiresAt = response.expiresAt
                    val dataAccessExpirationTime = response.dataAccessExpirationTime
                    val graphDomain = response.graphDomain
                    try {
                        val provider = SdkCoreProvider.instance
                        val liveToken = provider.tokenCache().currentToken
                        if (liveToken != null) {
                            val cachedToken = provider.tokenCache().currentToken
                            // same user check
                            if (cachedToken?.userId == oldToken.userId) {
                                // Nothing is written unless the response brings something new:
                                // fetched permissions, an access token, or an absolute expiry. A
                                // response with only expiresIn set is therefore ignored.
                                if (permissionsFetched.get() || accessToken != null || expiresAt != 0) {
                                    var tokenExpiration = oldToken.expires
                                    // An absolute expiresAt in seconds wins, so 100 becomes
                                    // Date(100000). Otherwise a relative expiresIn of 3600 gives
                                    // now plus 3600000 ms. With neither, the old expiry is kept.
                                    if (expiresAt != 0) {
                                        tokenExpiration = Date(expiresAt * 1000L)
                                    } else if (response.expiresIn != 0) {
                                        tokenExpiration = Date(response.expiresIn * 1000L + Date().time)
                                    }
                                    // Each field falls back to the old token's value when the
                                    // response or the permission fetch lacks it, and the
                                    // last-refresh time is always set to now.
                                    val newToken = UserToken(
                                        accessToken ?: oldToken.token,
                                        oldToken.applicationId,
                                        oldToken.userId,
                                        if (!permissionsFetched.get()) oldToken.permissions else permissions,
                                        if (!permissionsFetched.get()) oldToken.declinedPermissions else declinedPermissions,
                                        if (!permissionsFetched.get()) oldToken.expiredPermissions else expiredPermissions,
                                        oldToken.source,
                                        tokenExpiration,
                                        Date(),
                                        if (dataAccessExpirationTime != null) Date(dataAccessExpirationTime * 1000L) else oldToken.dataAccessExpirationTime,
                                        graphDomain ?: oldToken.graphDomain
                                    )
                                    provider.tokenCache().setCurrentToken(newToken, true)
                                }
                            }
                        }
                    } finally {
                        refreshInProgress.set(false)
                    }
                }
            }
            18 -> {
                val key = first as TokenAppKey
                val event = second as LoggedEvent
                // The whole step is skipped while the crash shield has flagged EventQueue, and any
                // throwable inside is handed to the shield instead of propagating.
                if (!CrashShield.isObjectCrashing(EventQueue::class.java)) {
                    try {
                        val collection = EventQueue.eventCollection
                        synchronized(collection) {
                            // The lookup and add run under the collection's lock. If no buffer
                            // exists for the key, the event is silently dropped.
                            val buffer = collection.getBuffer(key)
                            buffer?.addEvent(event)
                        }
                        // Unless flushing is explicit-only, more than 100 buffered events (for
                        // example the 101st) triggers an immediate flush. Otherwise one delayed
                        // flush is scheduled 15 seconds out, and only if none is pending, so
                        // repeated events do not stack timers.
                        if (SdkCore.getFlushBehavior() != FlushBehavior.EXPLICIT_ONLY && EventQueue.eventCollection.eventCount() > 100) {
                            EventQueue.flush(FlushReason.EVENT_THRESHOLD)
                        } else if (EventQueue.scheduledFlush == null) {
                            EventQueue.scheduledFlush = EventQueue.executor.schedule(
                                EventQueue.flushRunnable,
                                15,
                                TimeUnit.SECONDS
                            )
                        }
                    } catch (t: Throwable) {
                        CrashShield.handleThrowable(t, EventQueue::class.java)
                    }
                }
            }
            19 -> {
                val key = first as TokenAppKey
                val buffer = second as EventBuffer
                if (!CrashShield.isObjectCrashing(EventQueue::class.java)) {
                    try {
                        // The buffer is persisted under the shield's guard, so a failure marks
                        // EventQueue instead of crashing the caller.
                        EventPersistence.persistEvents(key, buffer)
                    } catch (t: Throwable) {
                        CrashShield.handleThrowable(t, EventQueue::class.java)
                    }
                }
            }
            20 -> {
                val context = first as Context
                val logger = second as EventLogger
                val params = Bundle()
                // The two arrays are parallel: the class at each index is reported under the event
                // key at the same index, so they must keep the same length and order.
                val classes_to_check = arrayOf(
                    "com.facebook.core.Core",
                    "com.facebook.login.Login",
                    "com.facebook.share.Share",
                    "com.facebook.places.Places",
                    "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks",
                    "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices",
                    "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService"
                )
                val kit_events = arrayOf(
                    "core_lib_included",
                    "login_lib_included",
                    "share_lib_included",
                    "places_lib_included",
                    "messenger_lib_included",
                    "applinks_lib_included",
                    "marketing_lib_included",
                    "gamingservices_lib_included",
                    "all_lib_included",
                    "billing_client_lib_included",
                    "billing_service_lib_included"
                )
                // bit i is set when the i-th kit class is on the classpath
                var kit_num = 0
                var i = 0
                val length = classes_to_check.size
                // The counter is incremented in the loop condition, so the body sees i from 1 to
                // the array length and indexes with i - 1.
                while (i++ < length) {
                    try {
                        Class.forName(classes_to_check[i - 1])
                        params.putInt(kit_events[i - 1], 1)
                        // Each class found sets its key to 1 and adds bit i - 1. For example, only
                        // the first and third classes present gives 1 + 4 = 5.
                        kit_num += 1 shl i - 1
                    } catch (e: ClassNotFoundException) {
                        // kit not bundled
                    }
                }
                val preferences = context.getSharedPreferences(
                    "com.facebook.sdk.appEventPreferences",
                    Context.MODE_PRIVATE
                )
                // The init event is logged only when the mask differs from the stored one, which
                // defaults to 0. So a fresh install with no kits logs nothing, and a later run
                // with unchanged kits logs nothing either.
                if (preferences.getInt(
                        "kitsBitmask",
                        0
                    ) != kit_num
                ) {
                    preferences.edit().putInt("kitsBitmask", kit_num)
                        .apply()
                    logger.logSdkEvent(params, "fb_sdk_initialize")
                }
            }
            21 -> {
                val rootView = first as View
                val tracker = second as InputTracker
                if (!CrashShield.isObjectCrashing(InputTracker::class.java)) {
                    try {
                        // Only an EditText root is tracked; any other view type is ignored.
                        if (rootView is EditText) tracker.trackView(rootView)
                    } catch (t: Throwable) {
                        CrashShield.handleThrowable(t, InputTracker::class.java)
                    }
                }
            }
            22 -> {
                val result = first as MethodChannel.Result
                // Kinds 22 and 23 only cast the value for its declared type and report it as the
                // channel's successful result.
                val list = second as ArrayList<Map<String, Any>>?
                result.success(list)
            }
            23 -> {
                val result = first as MethodChannel.Result
                val map = second as HashMap<String?, Any?>?
                result.success(map)
            }
            24 -> {
                val statusCode = first as Int?
                val failedItems = second as MutableList<Any?>
                // Skipped codes return at once. Codes in neither list leave the pending queue
                // untouched.
                if (ArrayChecks.contains(RetryQueue.skippedCodes, statusCode)) return
                if (ArrayChecks.contains(RetryQueue.retryCodes, statusCode)) {
                    // Starting from 0, five retryable failures requeue and raise the count to 5.
                    // The sixth drops the whole pending list and resets the count.
                    if (RetryQueue.retryCount >= 5) {
                        RetryQueue.pendingItems().clear()
                        RetryQueue.retryCount = 0
                    } else {
                        // Inserting at index 0 puts the failed items back ahead of newer ones, in
                        // their original order.
                        RetryQueue.pendingItems().addAll(0, failedItems)
                        RetryQueue.retryCount++
                    }
                }
            }
            25 -> ExternalEmbedder.a(
                first as InputStream,
                second as OutputStream
            )
            26 -> {
                val eventName = first as String
                val bundle = second as Bundle
                // The step is skipped while EventReporter is flagged. Otherwise it builds a new
                // logger for the application context on each call, passing null as its second
                // argument.
                if (CrashShield.isObjectCrashing(EventReporter::class.java)) return
                try {
                    val context = SdkRuntime.getApplicationContext()
                    EventLogger(context, null).logEvent(
                        bundle,
                        eventName
                    )
                } catch (t: Throwable) {
                    CrashShield.handleThrowable(t, EventReporter::class.java)
                }
            }
            27 -> {
                val indexer = first as ViewIndexer
                val task = second as IndexingTask
                if (CrashShield.isObjectCrashing(ViewIndexer::class.java)) return
                try {
                    try {
                        // Any earlier timer is cancelled first so only one indexing timer runs.
                        // Clearing the stored digest makes the next tree be sent even if
                        // unchanged.
                        indexer.timer?.cancel()
                        indexer.previousDigest = null
                        val timer = Timer()
                        // The task runs immediately and then every 1000 ms until a later call
                        // replaces the timer.
                        timer.scheduleAtFixedRate(task, 0, 1000)
                        indexer.timer = timer
                    } catch (e: Exception) {
                        // Ordinary exceptions are only logged here; errors that are not exceptions
                        // reach the outer catch and the crash shield.
                        Log.e(ViewIndexer.TAG, "Error scheduling indexing job", e)
                    }
                } catch (t: Throwable) {
                    CrashShield.handleThrowable(t, ViewIndexer::class.java)
                }
            }
            28 -> {
                val tree = first as String
                val indexer = second as ViewIndexer
                if (CrashShield.isObjectCrashing(ViewIndexer::class.java)) return
                try {
                    // The view tree is hashed with MD5 and sent only when its digest differs from
                    // the last one, or when no digest could be made.
                    val treeBytes = tree.toByteArray(TextEncoding.charset)
                    val digest: MessageDigest? = try
                    { MessageDigest.getInstance("MD5") } catch (e: NoSuchAlgorithmException) {
                        null
                    }
                    var md5str: String? = null
                    if (digest != null) {
                        digest.update(treeBytes)
                        val byteData = digest.digest()
                        val sb = StringBuilder()
                        // Each byte becomes two lowercase hex digits, high nibble first, so 16
                        // bytes give 32 characters. Masking with 0xF removes sign extension, so
                        // byte -1 gives ff.
                        for (signByte in byteData) sb.append(
                            Integer.toHexString((signByte.toInt() shr 4) and 0xF)
                        )
                            .append(Integer.toHexString(signByte.toInt() and 0xF))
                        md5str = sb.toString()
                    }
                    val currentToken = TokenAccess.currentToken()
                    // A null digest always sends, so without MD5 every tree is sent regardless of
                    // repetition.
                    if (md5str == null || md5str != indexer.previousDigest) {
                        indexer.sendRequest(IndexRequests.build(tree, currentToken, SdkRuntime.getApplicationId()), md5str)
                    }
                } catch (t: Throwable) {
                    CrashShield.handleThrowable(t, ViewIndexer::class.java)
                }
            }
            else -> {
                val sequencer = first as Sequencer
                val step = second as Step
                // The step's action runs before it is marked current, so if the action throws,
                // current stays unchanged and no change notification fires.
                step.action.run()
                sequencer.current = step
                sequencer.onChanged.run()
            }
        }
    }
}
