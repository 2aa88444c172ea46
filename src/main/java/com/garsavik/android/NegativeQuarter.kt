package com.garsavik.android

/** Returns `-effectiveAmount / 4` (truncated toward zero). */
internal object NegativeQuarter : (Int) -> Int {
    /**
     * Negation comes before division, so 7 gives -1 and -7 gives 1.
     */
    override fun invoke(effectiveAmount: Int): Int = -effectiveAmount / 4
}
