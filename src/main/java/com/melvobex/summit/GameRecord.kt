/*
 * Immutable holder for one finished game: identity, timestamps, score and level reached, plus
 * counts and timings used for analytics; ver defaults to "1".
 */
package com.melvobex.summit

class GameRecord(
    val ver: String = "1",
    val gameID: String,
    val userID: String,
    val userName: String,
    val localTimeStamp: String,
    val serverTimestamp: Long,

    val score: Long,
    val levelCompleted: Long,

    // for Analytics
    val totalProblems: Long,
    val right: Long,
    val totalTimeTaken: Long,
    val totalTimeTakenForRight: Long,
    val fastest: Long,
    val slowest: Long,

    val timeoutValue: Double
)
