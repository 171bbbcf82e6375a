/*
 * Holds game progress as a process-wide singleton: current level, timer limit in milliseconds,
 * points per level, quit flag and last completed level. Gameplay moves it forward through setLevel
 * or moveToNextLevel and marks completion with isLevelComplete, while FinalScoreActivity reads
 * hasQuit and getLastLevelCompleted. Because the state outlives any screen, reset is what restores
 * the starting values for a new game.
 */
package com.melvobex.summit

/* class to maintain the state across levels */
object Level
{
   private var level: ELevel
   private var maxRight: Int
   private var maxTimeout: Long
   private var quit: Boolean
   private var levelQuit: ELevel
   private var levelPoints: Int
   private var lastLevelCompleted: ELevel
   init {
      level = ELevel.L0
      maxTimeout = 10000L
      maxRight = 7
      quit = false
      levelQuit = ELevel.L_ERROR
      levelPoints = 100
      lastLevelCompleted = ELevel.L0
   }
   // The timeout only decreases here. For example, with maxTimeout at 8000, setLevel(L3, 10000)
   // keeps 8000 and sets levelPoints to 300.
   fun setLevel(l: ELevel, newTimeout: Long = 10000) {
      level = l
      if(newTimeout < maxTimeout) {
          maxTimeout = newTimeout
      }
      levelPoints = when (level) {
          ELevel.L1 -> 100
          ELevel.L2 -> 200
          ELevel.L3 -> 300
          ELevel.L4 -> 400
          ELevel.L5 -> 500
          else -> 0
      }
   }
   fun currentLevel(): ELevel {
      return level
   }
   fun currentLevelIndex(): Int
   {
      return currentLevel().ordinal
   }
    fun moveToGameCompleteLevel()
    {
        level = ELevel.LW
    }
   // Advances by ordinal and records the old level as completed. From ordinal 6 onward it returns
   // false and changes nothing. Unlike setLevel, it overwrites the timeout unconditionally and
   // leaves levelPoints unchanged.
   fun moveToNextLevel(newTimeout: Long): Boolean {
      val levels = ELevel.values()
      val currentLevel = currentLevelIndex()

         // check if any more levels exist
      if(currentLevel < 6)
      {
         lastLevelCompleted = level
         level = levels[currentLevel + 1]
         maxTimeout = newTimeout
         return true
      }
      return false
   }
   fun maxRight(): Int = maxRight
   fun levelPoints(): Int = levelPoints
   fun timerValue(sec: Boolean = false): Long = if(sec) (maxTimeout / 1000) else maxTimeout
   fun isTimedLevel(): Boolean = level.ordinal in 2..5
   // Call this to check and mark as completed
   fun isLevelComplete(score: Int): Boolean {
      if(score >= maxRight) {
         lastLevelCompleted = level
         return true
      }
      return false
   }
   fun levelQuit() {
      quit = true
      levelQuit = level
   }
   fun hasQuit(): Boolean {
      return quit
   }
   fun reset() {
      level = ELevel.L0
      maxTimeout = 10000L
      maxRight = 7
      quit = false
      levelQuit = ELevel.L_ERROR
      levelPoints = 100
      lastLevelCompleted = ELevel.L0
   }
   fun getLastLevelCompleted(): ELevel {
      return lastLevelCompleted
   }
}
