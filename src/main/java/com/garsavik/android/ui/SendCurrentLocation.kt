/*
 * Sends the current location, with accuracy and place name, to a conversation. It raises the
 * sending flag before the call, clears it afterwards and then dismisses.
 */
package com.garsavik.android.ui

import android.location.Location

import androidx.compose.runtime.MutableState

import com.garsavik.android.services.MessagingService

internal suspend fun sendCurrentLocation(
  messagingService: MessagingService,
  conversationId: String,
  onDismiss: () -> Unit,
  isSending: MutableState<Boolean>,
  currentLocation: MutableState<Location?>,
  placeName: MutableState<String?>
) {
  isSending.value = true;
  // currentLocation must already hold a value, or this throws NullPointerException.
  val location = currentLocation.value!!;
  messagingService.sendLocation(location.latitude, location.longitude, location.accuracy.toDouble(), placeName.value, conversationId);
  isSending.value = false;
  onDismiss.invoke();
}
