/*
 * Shows the statistics for the level just finished and saves them as one game record in the
 * Firebase Realtime Database. When the activity is created it reads each figure from Analytics for
 * that level, fills the text views, and then writes the record under the path user ID, then level,
 * then game ID. Finishing level 1 starts a new game ID, and Analytics keeps it for the levels that
 * follow. The exit button closes the screen with RESULT_OK.
 */
package com.melvobex.summit

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.FirebaseDatabase

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date

private const val TAG = "SCORING"


class Summary : AppCompatActivity() {
    override fun onCreate (savedInstanceState : Bundle?) {
        super.onCreate (savedInstanceState)
        setContentView(R.layout.activity_summary)
        var textViewSummaryRawText : TextView = findViewById(R.id.textViewSummaryRawText)
        var textViewScore : TextView = findViewById(R.id.textViewScore)
        var textViewFastest: TextView = findViewById(R.id.textViewFastest)
        var textViewAverage: TextView = findViewById(R.id.textViewAverage)
        var textViewStrikeRate: TextView = findViewById(R.id.textViewStrikeRate)
        var textViewTotalProblems : TextView = findViewById(R.id.textViewTotalProblems)
        var textViewRight : TextView = findViewById(R.id.textViewRight)

        // all the values we need
        val levelNumberJustCompleted = Level.currentLevelIndex() - 1
        val displayName = Analytics.displayName
        val levelJustCompleted = Level.getLastLevelCompleted()
        val userID = Analytics.userID
        // The level number is the current level index minus one, so if the index has moved on to
        // 3, every figure below is read for level 2.
        val levelScore = Analytics.getSumLevelScore (levelNumberJustCompleted)

        textViewSummaryRawText.text = getString (R.string.level_completed, levelNumberJustCompleted.toString())
        textViewScore.text = levelScore.toString()
        // The labels use the calls with the level flag set, but the saved record calls fastestTime
        // without that argument, so the shown and stored values come from different calls.
        textViewFastest.text = Analytics.fastestTime(levelNumberJustCompleted, true).toString()
        textViewAverage.text = Analytics.averageTime(level = levelNumberJustCompleted, forLevel = true).toString()
        textViewStrikeRate.text = Analytics.getStrikeRate(levelNumberJustCompleted).toString()
        textViewTotalProblems.text = Analytics.getTotalProblems(levelNumberJustCompleted).toString()
        textViewRight.text = Analytics.getRight(levelNumberJustCompleted).toString()

        // set up db reference to user
        val database = FirebaseDatabase.getInstance()
        // Each completed level writes under its own node, so one game ID can have one child under
        // each level node.
        val scoreRef = database.getReference ("$userID/$levelJustCompleted")

        // create new game id record if needed
        // if game we are recording is same as previous one, then record over it
        val gameID = if (levelNumberJustCompleted == 1) {
            // push() makes its key on the device without a round trip to the server, so the ID is
            // there before any write happens.
            val newGameID = scoreRef.push().key
            // Saving the key in Analytics lets the later levels of the same game write under that
            // ID again.
            Analytics.gameID = newGameID
            newGameID
        } else {
            // For any level after 1, this is the ID stored when level 1 was finished, or null if
            // level 1 did not run in this process.
            Analytics.gameID
        }

        // With no ID the record is only logged as an error and nothing is written.
        if (gameID != null) {

            // populate game record
            val now = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // LocalDate's string form is already yyyy-MM-dd, which is the same form the
                // older-API branch builds.
                LocalDate.now().toString()
            } else {
                val date = Date()
                // SimpleDateFormat uses the device's default time zone, so the date is the local
                // calendar day.
                val formatToShow = SimpleDateFormat("yyyy-MM-dd")
                formatToShow.format(date)
            }

            // levelCompleted stores the enum ordinal, so reordering Level's constants changes what old
            // records mean.
            val gameRecord = GameRecord(
                ver = "1",
                gameID = gameID,
                userID = userID,
                userName = displayName,
                localTimeStamp = now,
                serverTimestamp = System.currentTimeMillis(),
                score = Analytics.getSumLevelScore(levelNumberJustCompleted).toLong(),
                levelCompleted = levelJustCompleted.ordinal.toLong(),
                totalProblems = Analytics.getTotalProblems (levelNumberJustCompleted).toLong(),
                right = Analytics.getRight (levelNumberJustCompleted).toLong(),
                totalTimeTaken = Analytics.getTotalTime (levelNumberJustCompleted),
                totalTimeTakenForRight = Analytics.getTimeTakenForRight (levelNumberJustCompleted),
                fastest = Analytics.fastestTime (levelNumberJustCompleted).toLong(),
                slowest = Analytics.slowestTime (levelNumberJustCompleted).toLong(),
                timeoutValue = Analytics.getTimeAllotted (levelNumberJustCompleted)
            )
            // Fire off response
            scoreRef.child(gameID).setValue(gameRecord)
                    .addOnCompleteListener {
                        // The toast shows only when the write succeeded.
                        if (it.isSuccessful) Toast.makeText(this, getString(R.string.level_saved),
                            Toast.LENGTH_SHORT).show()
                    }
        } else {
            // Firebase did not generate a gameID
            Log.e(TAG, getString (R.string.game_id_null))
        }

        //set up exit button
        val activityExitButton : Button = findViewById(R.id.buttonExit)
        activityExitButton.setOnClickListener{
            // This returns RESULT_OK to the activity that started this screen for a result.
            setResult (Activity.RESULT_OK)
            finish()
        }

    }
}
