/*
 * Acts as the hub between quiz levels. onCreate resets Analytics and Level and shows the level-1
 * rules, and the Next button launches MainActivity for the current level. When a level returns
 * RESULT_OK, this screen scores it, derives the next level's time from recorded answer times,
 * shows Summary and loads the next level's rules. A quit or a finished level 5 leads to
 * FinalScoreActivity instead. onStart asks for FirebaseUI sign-in when nobody is signed in, and
 * otherwise passes the user's id and name to Analytics.
 */
package com.melvobex.summit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

/**
 * These two codes let onActivityResult tell a sign-in result from a finished level.
 */
const val REQUEST_CODE = 1122
const val SIGN_ON_REQUEST_CODE = 2001

class RuleActivity : AppCompatActivity() {

    private var user : FirebaseUser? = null
    private lateinit var firebaseAuthProviders: List<AuthUI.IdpConfig>;

    /**
     * Runs on every return to this screen, including after the sign-in flow, so the signed-in
     * check is repeated each time.
     */
    override fun onStart() {
        super.onStart()

        val auth : FirebaseAuth = FirebaseAuth.getInstance()
        user = auth.currentUser

        if (user == null) {
            showSignInOptions()
        }else{
            // The string template turns a null display name into the text "null" rather than
            // failing.
            analytics.updateUserDetails(user!!.uid,"${user!!.displayName}")
        }
    }

    /**
     * firebaseAuthProviders is assigned in onCreate, which always runs before onStart, so the
     * lateinit list is ready here.
     */
    private fun showSignInOptions() {
        startActivityForResult(
            AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(firebaseAuthProviders)
                .setTheme(R.style.AppTheme)
                .build(), SIGN_ON_REQUEST_CODE
        )
    }

    private val analytics = Analytics;
    private val level = Level;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule)
        // Both singletons are reset before the level is set, so a new run starts from empty
        // scores.
        analytics.reset();
        level.reset();
        firebaseAuthProviders = listOf(
            AuthUI.IdpConfig.EmailBuilder().build(),
            AuthUI.IdpConfig.GoogleBuilder().build()
        )

        level.setLevel(ELevel.L0)
        level.moveToNextLevel(0) // on entry add 0 time to auto move to level L1 and LoadWelcome
        loadWelcome(level.currentLevelIndex()) // welcome with level 1

        val buttonNext : Button = findViewById(R.id.buttonNext);

        buttonNext.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val levelScreen = Intent(this@RuleActivity, MainActivity::class.java);
                startActivityForResult(levelScreen,REQUEST_CODE);
            } // on click
        }) // on click listener
    } // onCreate

    private fun loadWelcome(l: Int) {
        val welcome: TextView = findViewById(R.id.textViewWelcomeAndCongrats);
        val rules: TextView = findViewById(R.id.textViewLevelRules);
        val rulesApp: TextView = findViewById(R.id.textViewRules);
        // The millisecond value goes to Analytics, while branches 2 to 5 put timerValue(true) into
        // the rules text; an index outside 1 to 5 changes nothing.
        val time = level.timerValue(false) // timer value in millisec

        when (l) {
            1 -> {
                welcome.text = getString(R.string.welcome_l1);
                rules.text = getString(R.string.rules_level1);
                rulesApp.text = getString(R.string.rules);
                level.setLevel(ELevel.L1);
                analytics.setTimeAllotted(level.currentLevelIndex(),time);
            }
            2 -> {
                welcome.text = getString(R.string.welcome_l2);
                rules.text = getString(R.string.rules_level2,level.timerValue(true).toString());
                rulesApp.text = getString(R.string.rules);
                level.setLevel(ELevel.L2);
                analytics.setTimeAllotted(level.currentLevelIndex(),time)
            }
            3 -> {
                welcome.text = getString(R.string.welcome_l3);
                rules.text = getString(R.string.rules_level3,level.timerValue(true).toString());
                rulesApp.text = getString(R.string.rules);
                level.setLevel(ELevel.L3);
                analytics.setTimeAllotted(level.currentLevelIndex(),time)
            }
            4 -> {
                welcome.text = getString(R.string.welcome_l4);
                rules.text = getString(R.string.rules_level4,level.timerValue(true).toString());
                rulesApp.text = getString(R.string.rules);
                level.setLevel(ELevel.L4);
                analytics.setTimeAllotted(level.currentLevelIndex(),time)
            }

            5 -> {
                welcome.text = getString(R.string.welcome_l5);
                rules.text = getString(R.string.rules_level5,level.timerValue(true).toString());
                rulesApp.text = getString(R.string.rules);
                level.setLevel(ELevel.L5);
                analytics.setTimeAllotted(level.currentLevelIndex(),time)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_ON_REQUEST_CODE) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                user = FirebaseAuth.getInstance().currentUser
                 analytics.updateUserDetails(user!!.uid,"${user!!.displayName}")
                 Toast.makeText(this, "" + user!!.email, Toast.LENGTH_SHORT).show();
            } else if (response != null) { // null when the user backs out of the sign-in
                Toast.makeText(this,"Error"+ response.error!!.errorCode +"Response"+ response.error!!.message,Toast.LENGTH_SHORT).show();
            }
            return
        }
        // A level left with the back key returns RESULT_CANCELED and is neither scored nor advanced.
        if (resultCode != Activity.RESULT_OK) return

        // Read before any move, so it is the level that just finished.
        val levelIx = level.currentLevelIndex()
        // The game ends on a quit or when level 5 is reported done; a quit level is neither scored
        // nor moved to the game-complete level.
        if(level.hasQuit() || (requestCode == REQUEST_CODE && levelIx == 5)){
            if (!level.hasQuit()){
                analytics.computeScore(levelIx)
                level.moveToGameCompleteLevel()
            } // if
            val completeScreen = Intent(this@RuleActivity, FinalScoreActivity::class.java)
            startActivity(completeScreen)
            finish()
        }else {
            analytics.computeScore(levelIx)
            // The next level's time comes from the recorded answer times plus slack: a level-1
            // average of 3200 ms gives 4200 ms. Level 3 adds 500 ms and level 4 adds nothing.
            var timeForComputing: Long = 0
            when (levelIx) {
                1 -> timeForComputing = analytics.averageTime(false, levelIx, false).toLong() + 1000
                2 -> timeForComputing = analytics.averageTime(false, 0, false).toLong() + 1000
                3 -> timeForComputing = analytics.averageTime(true, 0, false).toLong() + 500
                4 -> timeForComputing = analytics.averageTime(true, 0, false).toLong()
            }

            // Capped at 10 seconds: a level-3 average of 12000 ms gives 12500, which is cut to
            // 10000.
            if (timeForComputing > 10000) {
                timeForComputing = 10000
            }
            // Only indexes above 5 jump straight to the final score here; level 5 itself is
            // handled by the branch above.
            if (levelIx > 5) {
                val completeScreen = Intent(this@RuleActivity, FinalScoreActivity::class.java)
                startActivity(completeScreen)
                finish()
            } else {
                val summaryScreen = Intent(this@RuleActivity, Summary::class.java)
                startActivity(summaryScreen)
                // The computed time is handed to Level, and loadWelcome then shows the new level's
                // rules and records its allotted time in Analytics.
                level.moveToNextLevel(timeForComputing)
                loadWelcome(level.currentLevelIndex())
            } // if

        } // If levelQuit
    } // onActivityResult

} // class
