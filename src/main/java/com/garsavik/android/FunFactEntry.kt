package com.garsavik.android

/**
 * One entry of the fun-fact list the game page reports. A FloatFact comes from a float definition
 * and can be liked; its floatId may be missing.
 */
sealed class FunFactEntry {
    data class Regular(val text: String) : FunFactEntry()
    data class FloatFact(val floatId: String?, val description: String) : FunFactEntry()
}
