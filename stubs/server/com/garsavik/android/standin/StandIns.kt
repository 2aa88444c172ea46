package com.garsavik.android.standin

/**
 * Starts the stand-in servers (chat server, score service, update host) on 127.0.0.1 and points the
 * app's server settings at them; stop() shuts them down and restores the test run's defaults
 * (pom.xml, surefire). Tests call start() in @Before and stop() in @After.
 */
object StandIns {
    lateinit var chat: ChatServer
        private set
    lateinit var score: ScoreServer
        private set
    lateinit var update: UpdateHost
        private set

    fun start() {
        chat = ChatServer()
        score = ScoreServer(userOf = chat::userIdForToken, nameOf = chat::displayNameOf)
        update = UpdateHost()
        System.setProperty("garsavik.chatApiUrl", chat.start())
        System.setProperty("garsavik.scoreApiUrl", score.start())
        System.setProperty("garsavik.updateUrl", update.start())
    }

    fun stop() {
        chat.shutdown()
        score.shutdown()
        update.shutdown()
        System.setProperty("garsavik.chatApiUrl", "http://127.0.0.1:9/v1")
        System.setProperty("garsavik.scoreApiUrl", "http://127.0.0.1:9")
        System.setProperty("garsavik.updateUrl", "http://127.0.0.1:9")
    }
}
