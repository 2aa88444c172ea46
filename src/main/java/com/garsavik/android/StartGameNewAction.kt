/*
 * Turns a plain no-argument invocation into the view model's startGame call.
 */
package com.garsavik.android

private class StartGameNewAction(private val receiver: GameViewModel) : () -> Unit {
    override fun invoke() = receiver.startGame()
}
