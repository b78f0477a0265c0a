// Stand-in for the marketing SDK's event stream dispatcher: called members only.
package com.optimove.android.optistream

import app.dispatch.TaskDispatcher
import com.optimove.android.main.sdk_configs.configs.OptitrackConfigs
import common.Tuple
import identity.UserIdentity
import json.JsonSerializer
import network.RequestSender
import storage.EventDatabase
import tracking.EventSink
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class b_2 : EventSink {
    lateinit var a: RequestSender
    lateinit var b: UserIdentity
    lateinit var c: EventDatabase
    lateinit var d: OptitrackConfigs
    lateinit var e: ScheduledExecutorService
    lateinit var f: JsonSerializer

    /** The pending scheduled dispatch, or null. */
    var g: ScheduledFuture<*>? = null

    /** Set while a dispatch is in flight. */
    var h = false
    var i = false

    /** Stores the events through kind 15 on [e], and schedules a dispatch when none is pending. */
    override fun send(events: MutableList<Any?>) {
        e.execute(TaskDispatcher(15, this, ArrayList(events)))
        if (g?.isDone != false) g = e.schedule(Runnable { b() }, 5, TimeUnit.SECONDS)
    }

    /** Posts the stored events as one JSON array; kind 16 removes them once the backend takes them. */
    fun b() {
        if (h) return
        val data = ArrayList<String>()
        var maxId = 0L
        c.readableDatabase.rawQuery("SELECT _id, data FROM optistream_events ORDER BY _id", null).use {
            while (it.moveToNext()) {
                maxId = it.getLong(0)
                data.add(it.getString(1))
            }
        }
        if (data.isEmpty()) return
        h = true
        val status = try {
            a.send("optistream", data.joinToString(",", "[", "]"))
        } catch (ex: IOException) {
            -1
        }
        if (status in 200..299) TaskDispatcher(16, this, Tuple(data.size, maxId.toString())).run() else h = false
    }
}
