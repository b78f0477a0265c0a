// Stand-in for the marketing SDK's configuration: called members only.
package com.optimove.android.main.sdk_configs.configs

/** Gives back the values it was made with. */
class Configs(
    private val appConfig: Any?,
    private val optitrackConfigs: OptitrackConfigs,
    private val realtimeConfigs: Any?,
    private val initConfig: Any?,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
) {
    fun a(): Any? = appConfig

    fun c(): OptitrackConfigs = optitrackConfigs

    fun d(): Any? = realtimeConfigs

    fun e(): Any? = initConfig

    fun f(): Boolean = firstFlag

    fun g(): Boolean = secondFlag
}
