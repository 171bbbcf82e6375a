/*
 * Checks the Level and Analytics singletons without Android. Every test starts from a reset of
 * both, then checks level progression, the timer, scoring and the per-level timing statistics
 * against hand-worked numbers.
 */
package com.melvobex.summit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class LevelAnalyticsTest {
    @Before
    fun newGame() {
        Level.reset()
        Analytics.reset()
    }

    @Test
    fun levelMovesUpToGameCompleteAndStopsThere() {
        // Six moves go from L0 through L5 to LW. A seventh move returns false and stays at LW, and
        // L5 is recorded as the last level completed.
        repeat(6) { assertTrue(Level.moveToNextLevel(0)) }
        assertEquals(ELevel.LW, Level.currentLevel())
        assertFalse(Level.moveToNextLevel(0))
        assertEquals(ELevel.LW, Level.currentLevel())
        assertEquals(ELevel.L5, Level.getLastLevelCompleted())
    }

    @Test
    fun setLevelOnlyLowersTheTimer() {
        // The first move sets 5000 ms. A larger setLevel timer is ignored and a smaller one is
        // taken, and 2500 ms reads as 2 whole seconds.
        Level.moveToNextLevel(5000)
        Level.setLevel(ELevel.L2, 8000)
        assertEquals(5000L, Level.timerValue())
        Level.setLevel(ELevel.L2, 2500)
        assertEquals(2500L, Level.timerValue())
        assertEquals(2L, Level.timerValue(true))
    }

    @Test
    fun onlyLevelsTwoToFiveAreTimed() {
        // The filter sets each level before asking, which leaves L0, L1, LW and L_ERROR untimed.
        val timed = ELevel.values().filter { Level.setLevel(it); Level.isTimedLevel() }
        assertEquals(listOf(ELevel.L2, ELevel.L3, ELevel.L4, ELevel.L5), timed)
    }

    @Test
    fun levelCompletesAtMaxRight() {
        Level.setLevel(ELevel.L3)
        // Six right answers complete nothing, while seven complete L3.
        assertFalse(Level.isLevelComplete(6))
        assertEquals(ELevel.L0, Level.getLastLevelCompleted())
        assertTrue(Level.isLevelComplete(7))
        assertEquals(ELevel.L3, Level.getLastLevelCompleted())
    }

    @Test
    fun noAnswersGiveZero() {
        // Every statistic checks for the empty case and gives 0 instead of dividing by zero.
        assertEquals(0.0, Analytics.getStrikeRate(1), 0.0)
        assertEquals(0.0, Analytics.averageTime(), 0.0)
        assertEquals(0.0, Analytics.fastestTime(1), 0.0)
        assertEquals(0.0, Analytics.slowestTime(1), 0.0)
        Analytics.computeScore(1)
        assertEquals(0, Analytics.getSumLevelScore(1))
    }

    @Test
    fun averagesAndTimesOverOneLevelOrTheGameAndRightOnly() {
        Analytics.addToAnalytics(true, 1000, 1)
        Analytics.addToAnalytics(false, 3000, 1)
        Analytics.addToAnalytics(true, 5000, 2)
        // Level 1: (1000 + 3000) / 2 = 2000. All levels: 9000 / 3 = 3000. Right answers only:
        // (1000 + 5000) / 2 = 3000, and 1000 for level 1 alone.
        assertEquals(2000.0, Analytics.averageTime(level = 1, forLevel = true), 0.0)
        assertEquals(3000.0, Analytics.averageTime(), 0.0)
        assertEquals(3000.0, Analytics.averageTime(true), 0.0)
        assertEquals(1000.0, Analytics.averageTime(true, 1, true), 0.0)
        // The totals are 4000 in all and 1000 for right answers, the slowest is 3000, and the
        // strike rate is 1 of 2 = 50.
        assertEquals(4000L, Analytics.getTotalTime(1))
        assertEquals(1000L, Analytics.getTimeTakenForRight(1))
        assertEquals(3000.0, Analytics.slowestTime(1), 0.0)
        assertEquals(5000.0, Analytics.fastestTime(2, true), 0.0)
        assertEquals(50.0, Analytics.getStrikeRate(1), 0.0)
    }

    @Test
    fun scoresUseTheLevelsPointsAndSumToTheTotal() {
        // L2's points × 1 right / 2 problems gives 100, and L3 with 1 of 1 gives 300. Level 0 sums
        // them to 400.
        Level.setLevel(ELevel.L2)
        Analytics.addToAnalytics(true, 1000, 2)
        Analytics.addToAnalytics(false, 1000, 2)
        Analytics.computeScore(2)
        Level.setLevel(ELevel.L3)
        Analytics.addToAnalytics(true, 1000, 3)
        Analytics.computeScore(3)
        assertEquals(100, Analytics.getSumLevelScore(2))
        assertEquals(400, Analytics.getSumLevelScore(0))
        // The allotment is stored in ms and read back in seconds.
        Analytics.setTimeAllotted(3, 4500)
        assertEquals(4.5, Analytics.getTimeAllotted(3), 0.0)
    }
}
