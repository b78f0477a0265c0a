/*
 * Each test builds the outside objects a kind acts on, runs TaskDispatcher once per kind and
 * asserts on what those objects recorded, completed or logged.
 */
package app.dispatch

import android.app.job.JobParameters
import android.os.Parcel
import android.util.Log
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import bridge.ResultHolder
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
import io.flutter.plugins.firebase.database.TransactionExecutor
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Kinds that hand their values to outside code. */
@RunWith(RobolectricTestRunner::class)
class HandOffTest {
    @Test
    fun kind0FinishesTheJobWithoutReschedule() {
        // setupService builds and starts the scheduler service; the empty parcel gives job
        // parameters with default fields.
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        TaskDispatcher(0, service, params).run()
        // The shadow records jobFinished; kind 0 must call it with reschedule set to false.
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun credentialAndFlutterResultsReachTheirCallbacks() {
        // Collects each delivered value in call order, so the final assert also checks the
        // ordering.
        val received = ArrayList<Any?>()
        val created = CreateCredentialResponse()
        val signalled = SignalCredentialStateResponse()
        TaskDispatcher(1, CredentialManagerCallback<CreateCredentialResponse?, Exception> { received.add(it) }, created).run()
        TaskDispatcher(3, CredentialManagerCallback<SignalCredentialStateResponse?, Exception> { received.add(it) }, signalled).run()
        // Only success is recorded; kinds 2, 22 and 23 are expected to answer through it.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                received.add(result)
            }
        }
        // Kind 2 answers the holder's result with null; kinds 22 and 23 pass on their list and
        // map.
        TaskDispatcher(2, ResultHolder(result), null).run()
        TaskDispatcher(22, result, arrayListOf(mapOf("a" to 1))).run()
        TaskDispatcher(23, result, hashMapOf("b" to 2)).run()
        assertEquals(listOf(created, signalled, null, listOf(mapOf("a" to 1)), mapOf("b" to 2)), received)
    }

    @Test
    fun pluginTasksCompleteWithTheirValues() {
        val constants = mapOf<String?, Any?>("k" to "v")
        val auth = TaskCompletionSource<MutableMap<String?, Any?>?>()
        val core = TaskCompletionSource<MutableMap<String?, Any?>?>()
        val database = TaskCompletionSource<MutableMap<String?, Any?>?>()
        val executor = TransactionExecutor()
        // Kinds 4 and 6 complete their sources with the plugin's constants. Kind 5 completes its
        // source with a map naming the app, and kind 7 completes the executor's own completion
        // with the given map.
        TaskDispatcher(4, FlutterFirebaseAuthPlugin(constants), auth).run()
        TaskDispatcher(5, "[DEFAULT]", core).run()
        TaskDispatcher(6, FirebaseDatabasePlugin(constants), database).run()
        TaskDispatcher(7, executor, mutableMapOf<String?, Any?>("value" to 3)).run()
        assertEquals(constants, auth.getResult())
        assertEquals(mapOf("name" to "[DEFAULT]"), core.getResult())
        assertEquals(constants, database.getResult())
        assertEquals(mapOf("value" to 3), executor.completion.getResult())
    }

    @Test
    fun messagesAndViolationsReachListenersAndLog() {
        var message: String? = null
        // Kind 8 delivers the string to the channel, and kind 10 delivers the violation to the
        // policy listener.
        TaskDispatcher(8, JavaScriptChannel { message = it }, "hi").run()
        assertEquals("hi", message)
        val violation = Violation("reuse")
        var seen: Violation? = null
        TaskDispatcher(10, FragmentStrictMode.Policy { seen = it }, violation).run()
        assertSame(violation, seen)
        // Kind 11 logs at error level, with the fragment name in the message and the violation as
        // the throwable; ShadowLog keeps the entry.
        TaskDispatcher(11, "HomeFragment", violation).run()
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("HomeFragment") && it.throwable === violation })
    }

    @Test
    fun streamsAndCountsArePassedOn() {
        // Needs a cat executable, which echoes its standard input back.
        val process = ProcessBuilder("cat").start()
        TaskDispatcher(13, process, ByteArrayInputStream("fed".toByteArray())).run()
        // readBytes waits for end of stream, and cat reaches it only after its input closes, so
        // this line also needs kind 13 to close the process's input after copying.
        assertEquals("fed", process.inputStream.readBytes().decodeToString())
        val processor = AsyncProcessor()
        TaskDispatcher(14, processor, TotalCounter(listOf("a", "b", "c"))).run()
        // Kind 14 sets the processor's total to the counter's item count: three names give 3L.
        assertEquals(3L, processor.totalCount)
        val output = ByteArrayOutputStream()
        // Kind 25 copies the input stream into the output stream byte for byte.
        TaskDispatcher(25, ByteArrayInputStream("copy".toByteArray()), output).run()
        assertEquals("copy", output.toString())
    }
}
