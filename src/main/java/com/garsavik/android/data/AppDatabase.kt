/*
 * Room database for the messages and conversations tables; getInstance builds it once per process
 * and callers reach the tables through the two DAOs.
 */
package com.garsavik.android.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Offline cache of conversations and messages.
 */
@Database(entities = [MessageEntity::class, ConversationEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao

    abstract fun conversationDao(): ConversationDao

    companion object {
        /**
         * The volatile field is paired with the double check below: once built, the unlocked read
         * returns it, and the second null check inside synchronized stops two threads from each
         * building a database.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "garsavik.db"
                ).build().also { instance = it }
            }
    }
}
