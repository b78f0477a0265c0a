// Stand-in for the marketing SDK's configuration: called members only.
package com.optimove.android.main.sdk_configs.configs

class OptitrackConfigs(private val token: String) {
    /** The tracker's token. */
    fun a(): String = token
}
