/*
 * No-argument callback that asks the view model to start the game.
 */
package com.garsavik.android

internal class StartGameAction(private val receiver: GameViewModel) : () -> Unit {
    override fun invoke() = receiver.startGame()
}
