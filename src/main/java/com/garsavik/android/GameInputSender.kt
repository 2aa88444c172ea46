/*
 * Passes the key and pressed state unchanged to the view model's sendInput.
 */
package com.garsavik.android

private class GameInputSender(private val receiver: GameViewModel) : (String, Boolean) -> Unit {
    override fun invoke(key: String, pressed: Boolean) = receiver.sendInput(key, pressed)
}
