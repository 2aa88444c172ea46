package com.garsavik.android.services

import kotlinx.coroutines.delay

// Drops the user from the typing list after three seconds and forgets its timer job.
internal suspend fun removeTypingUser(service: MessagingService, userName: String) { delay(3000L); service._typingUsers.value = service._typingUsers.value.filter { it != userName }; service.typingTimerJobs.remove(userName) }
