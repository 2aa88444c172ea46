/*
 * Function object that forwards each key press or release straight to sendInput.
 */
package com.garsavik.android

private class GameInputRelay(private val receiver: GameViewModel) : (String, Boolean) -> Unit {
    override fun invoke(key: String, pressed: Boolean) = receiver.sendInput(key, pressed)
}
