/*
 * Adapts a key name and pressed flag into a GameViewModel.sendInput call.
 */
package com.garsavik.android

internal class GameInputForwarder(private val receiver: GameViewModel) : (String, Boolean) -> Unit {
    override fun invoke(key: String, pressed: Boolean) = receiver.sendInput(key, pressed)
}
