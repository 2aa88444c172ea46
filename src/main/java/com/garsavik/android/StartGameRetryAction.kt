/*
 * Delegates each invocation directly to GameViewModel.startGame with no other logic.
 */
package com.garsavik.android

private class StartGameRetryAction(private val receiver: GameViewModel) : () -> Unit {
    override fun invoke() = receiver.startGame()
}
