package com.quanevo.bfg.placeholder

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Hands messages to the game's native engine, which is not in this repo: the engine takes each
 * pushed id and text, in order, from m_messages.
 */
class GameNativeMsgProcessor {

    val m_messages = ConcurrentLinkedQueue<Pair<Int, String>>()

    fun pushMessage(msgId: Int, text: String) {
        m_messages.add(Pair(msgId, text))
    }
}
