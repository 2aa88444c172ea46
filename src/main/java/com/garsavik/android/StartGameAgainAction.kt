/*
 * Callable wrapper whose only action is calling startGame on the receiver.
 */
package com.garsavik.android

private class StartGameAgainAction(private val receiver: GameViewModel) : () -> Unit {
    override fun invoke() = receiver.startGame()
}
