package com.melvobex.summit

/* object to keep the player and the per-level scores, answers and timers of a game */
object Analytics
{
   var userID: String = ""
   var displayName: String = ""
   var gameID: String? = null
   private val levels = ELevel.values().size
   private val scoreRight = IntArray(levels)
   private val scoreWrong = IntArray(levels)
   private val levelScore = IntArray(levels)
   private val timeAllotted = LongArray(levels)
   // one entry per answer: whether it was right and the time it took in ms
   private val answers = Array(levels) { ArrayList<Pair<Boolean, Long>>() }

   fun updateUserDetails(uid: String, name: String) {
      userID = uid
      displayName = name
   }
   fun reset() {
      scoreRight.fill(0)
      scoreWrong.fill(0)
      levelScore.fill(0)
      timeAllotted.fill(0)
      answers.forEach { it.clear() }
      gameID = null
   }

   fun initScore(level: Int) {
      scoreRight[level] = 0
      scoreWrong[level] = 0
   }
   fun addToRight(level: Int) {
      scoreRight[level]++
   }
   fun addToWrong(level: Int) {
      scoreWrong[level]++
   }
   fun getScoreRight(level: Int): Int = scoreRight[level]
   fun getScoreWrong(level: Int): Int = scoreWrong[level]

   fun addToAnalytics(right: Boolean, timeTaken: Long, level: Int) {
      answers[level].add(Pair(right, timeTaken))
   }
   private fun times(level: Int, rightOnly: Boolean): List<Long> =
      answers[level].filter { !rightOnly || it.first }.map { it.second }
   fun getTotalProblems(level: Int): Int = answers[level].size
   fun getRight(level: Int): Int = answers[level].count { it.first }
   fun getTotalTime(level: Int): Long = times(level, false).sum()
   fun getTimeTakenForRight(level: Int): Long = times(level, true).sum()
   fun getStrikeRate(level: Int): Double =
      if (getTotalProblems(level) == 0) 0.0 else getRight(level) * 100.0 / getTotalProblems(level)
   fun fastestTime(level: Int, rightOnly: Boolean = false): Double =
      (times(level, rightOnly).minOrNull() ?: 0L).toDouble()
   fun slowestTime(level: Int): Double = (times(level, false).maxOrNull() ?: 0L).toDouble()
   // mean answer time of one level when forLevel, else of every level of this game so far
   fun averageTime(rightOnly: Boolean = false, level: Int = 0, forLevel: Boolean = false): Double {
      val all = if (forLevel) times(level, rightOnly) else answers.indices.flatMap { times(it, rightOnly) }
      return if (all.isEmpty()) 0.0 else all.average()
   }

   fun setTimeAllotted(level: Int, ms: Long) {
      timeAllotted[level] = ms
   }
   // in seconds
   fun getTimeAllotted(level: Int): Double = timeAllotted[level] / 1000.0

   // the points of the level being played, times right answers, divided by that level's problems
   fun computeScore(level: Int) {
      val problems = getTotalProblems(level)
      levelScore[level] = if (problems == 0) 0 else Level.levelPoints() * getRight(level) / problems
   }
   // level 0 gives the total over all levels
   fun getSumLevelScore(level: Int): Int = if (level == 0) levelScore.sum() else levelScore[level]
}
