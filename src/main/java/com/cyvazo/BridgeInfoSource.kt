/*
 * Declares BridgeModel, a value type made of a bridge's name, version and id, and a singleton
 * holding the current model.
 */
package com.cyvazo

data class BridgeModel(val name: String, val version: String, val id: String)

/**
 * The bridge that is connected now, or null. The connection code sets it on connect and clears it
 * on disconnect.
 */
class BridgeInfoSource private constructor() {
    /**
     * Volatile, so a model set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var bridgeModel: BridgeModel? = null

    fun getBridgeModel(): BridgeModel? = bridgeModel

    fun setBridgeModel(model: BridgeModel?) {
        bridgeModel = model
    }

    companion object {
        val instance = BridgeInfoSource()
    }
}
