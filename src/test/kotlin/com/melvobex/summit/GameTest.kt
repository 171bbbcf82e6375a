/*
 * Runs the whole app on Robolectric's Android by building RuleActivity from the package's launcher
 * intent, then clicking through levels. Each level is a MainActivity started for result: openLevel
 * builds it from the intent the rules screen started, answer types into it, and handBack passes
 * its result code and data back to the rules screen, which moves the game on. The tests then check
 * Summary, FinalScoreActivity, toasts, started intents and the Analytics and Level singletons.
 * Time passes only when advance idles the main looper. FirebaseAuth, FirebaseDatabase, Analytics
 * and Level live for the whole process, so their state carries from one test to the next unless
 * the @Before or a launch clears it.
 */
package com.melvobex.summit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.jjoe64.graphview.GraphView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * The single FirebaseAuth instance. Its currentUser is the signed-in user that the app reads,
     * and it outlives each test.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun nobodySignedIn() {
        // Clears the user before every test so no sign-in carries over. Tests that need a user
        // call signIn before launch, because the launch reads the user when it starts.
        auth.currentUser = null
    }

    private fun signIn() {
        // A fixed user whose uid, name and email the tests compare with Analytics and the toasts.
        auth.currentUser = FirebaseUser("u1", "Ann", "ann@example.com")
    }

    private fun launch(): RuleActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup runs create, start and resume, so the screen is ready and any sign-in request has
        // already been started.
        return Robolectric.buildActivity(RuleActivity::class.java, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        // Fails if the app started some other activity, then builds the expected one from that
        // same intent so its extras reach it.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun sum(main: MainActivity) =
        (text(main, R.id.textViewArg1).toInt() + text(main, R.id.textViewArg2).toInt()).toString()

    /**
     * Runs every main-looper task due within ms. This is the only way answer times and level
     * timers move forward.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun answer(main: MainActivity, typed: String, afterMs: Long = 0) {
        // Waits first so the answer is timed at afterMs, then submits it with IME_ACTION_DONE.
        advance(afterMs)
        val field = main.findViewById<EditText>(R.id.editTextResult)
        field.setText(typed)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** Presses Next on the rules screen; the level's MainActivity and the intent that started it. */
    private fun openLevel(rule: RuleActivity): Pair<MainActivity, Intent> {
        rule.findViewById<TextView>(R.id.buttonNext).performClick()
        // Next starts the level for result, and this same intent is needed later to route the
        // level's result back.
        val request = shadowOf(rule).nextStartedActivityForResult.intent
        return Pair(open(MainActivity::class.java, request), request)
    }

    private fun handBack(rule: RuleActivity, level: Pair<MainActivity, Intent>) {
        val main = shadowOf(level.first)
        // Delivers the level's result code and intent to the rules screen's onActivityResult.
        shadowOf(rule).receiveResult(level.second, main.resultCode, main.resultIntent)
    }

    /** Plays a level with [wrong] wrong answers, then 7 right ones, each answered after [ms] ms. */
    private fun playLevel(rule: RuleActivity, wrong: Int = 0, ms: Long = 0) {
        val level = openLevel(rule)
        // 999 is always a wrong sum, because both shown arguments are at most 99 (99 + 99 = 198).
        repeat(wrong) { answer(level.first, "999", ms) }
        // sum reads the current pair each time, so every answer fits the new problem. Seven right
        // answers end the level.
        repeat(7) { answer(level.first, sum(level.first), ms) }
        handBack(rule, level)
    }

    private fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun quitToFinal(levelsPlayed: Int = 0): FinalScoreActivity {
        signIn()
        val rule = launch()
        // Each full level is answered at 1000 ms per answer. Closing the next level must then
        // finish the rules screen and start FinalScoreActivity.
        repeat(levelsPlayed) { playLevel(rule, ms = 1000) }
        val level = openLevel(rule)
        level.first.findViewById<ImageButton>(R.id.imageButtonClose).performClick()
        handBack(rule, level)
        assertTrue(rule.isFinishing)
        return open(FinalScoreActivity::class.java, shadowOf(rule).nextStartedActivity)
    }

    @Test
    fun startShowsLevelOneAndStoresTheSignedInUser() {
        // Marks the game as quit and stores a level-3 allotment first, so the assertions show that
        // launch clears both and starts again at L1.
        Level.levelQuit()
        Analytics.setTimeAllotted(3, 5000)
        signIn()
        val rule = launch()
        assertEquals(ELevel.L1, Level.currentLevel())
        assertFalse(Level.hasQuit())
        assertEquals(0.0, Analytics.getTimeAllotted(3), 0.0)
        assertEquals(rule.getString(R.string.welcome_l1), text(rule, R.id.textViewWelcomeAndCongrats))
        assertEquals(rule.getString(R.string.rules_level1), text(rule, R.id.textViewLevelRules))
        assertEquals(rule.getString(R.string.rules), text(rule, R.id.textViewRules))
        assertEquals("u1", Analytics.userID)
        assertEquals("Ann", Analytics.displayName)
        // With a user already signed in, no sign-in screen is started.
        assertNull(shadowOf(rule).nextStartedActivityForResult)
    }

    @Test
    fun startWithNobodySignedInOpensTheSignIn() {
        // With no user after the @Before, launch starts the sign-in intent with
        // SIGN_ON_REQUEST_CODE.
        val signIn = shadowOf(launch()).nextStartedActivityForResult
        assertEquals(SIGN_ON_REQUEST_CODE, signIn.requestCode)
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.action)
    }

    @Test
    fun signInStoresTheUserAndToastsTheEmail() {
        val rule = launch()
        val request = shadowOf(rule).nextStartedActivityForResult.intent
        // The user is set only now, so the sign-in result handler, not the launch, stores it and
        // toasts the email.
        signIn()
        shadowOf(rule).receiveResult(request, Activity.RESULT_OK, Intent())
        assertEquals("u1", Analytics.userID)
        assertEquals("Ann", Analytics.displayName)
        assertEquals("ann@example.com", ShadowToast.getTextOfLatestToast())
        assertEquals(ELevel.L1, Level.currentLevel())
    }

    @Test
    fun failedSignInToastsItsError() {
        val rule = launch()
        val request = shadowOf(rule).nextStartedActivityForResult.intent
        val failure = Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, 3)
            .putExtra(IdpResponse.EXTRA_ERROR_MESSAGE, "no network")
        shadowOf(rule).receiveResult(request, Activity.RESULT_CANCELED, failure)
        // The toast joins Error, the code 3, Response and the message with no spaces between them.
        assertEquals("Error3Responseno network", ShadowToast.getTextOfLatestToast())
        // backing out of the sign-in screen returns no response
        shadowOf(rule).receiveResult(request, Activity.RESULT_CANCELED, null)
        // The count is still 1, because IdpResponse.fromResultIntent returns null for null data,
        // so no second toast appears.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun playingALevelCountsAnswersUntilSevenRight() {
        signIn()
        val main = openLevel(launch()).first
        // Arguments stay within 0..99, which is what makes 999 a certain wrong answer.
        assertTrue(text(main, R.id.textViewArg1).toInt() in 0..99)
        // Level 1 is untimed, so no timer text shows.
        assertEquals("", text(main, R.id.textViewTimer))
        answer(main, "999")
        assertEquals("1", text(main, R.id.textViewWrong))
        // A wrong answer plays one tone and starts the vibrator.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(shadowOf(main.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        answer(main, "")
        // An empty answer and one beyond Int range each count as wrong, making 3 wrong answers so
        // far.
        answer(main, "99999999999")
        assertEquals("3", text(main, R.id.textViewWrong))
        repeat(6) { answer(main, sum(main)) }
        assertEquals("6", text(main, R.id.textViewRight))
        // 85 is 6 × 100 / 7 in integer arithmetic: six of the seven needed right answers.
        assertEquals(85, main.findViewById<ProgressBar>(R.id.stackBar).progress)
        assertFalse(main.isFinishing)
        answer(main, sum(main))
        assertTrue(main.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(main).resultCode)
        // 3 wrong plus 7 right gives 10 answers, all recorded under level index 1.
        assertEquals(10, Analytics.getTotalProblems(1))
    }

    @Test
    fun timeUpCountsAsWrongWithTheFullTime() {
        signIn()
        val rule = launch()
        // Answering level 1 at 2500 ms each sets level 2's timer, which shows as 3s.
        playLevel(rule, ms = 2500)
        val main = openLevel(rule).first
        assertEquals("3s", text(main, R.id.textViewTimer))
        // Letting the timer run out records one wrong answer at index 2, timed at the full timer,
        // and the level carries on.
        advance(Level.timerValue())
        assertEquals(1, Analytics.getScoreWrong(2))
        assertEquals(Level.timerValue(), Analytics.getTotalTime(2))
        assertFalse(main.isFinishing)
    }

    @Test
    fun leavingATimedLevelStopsItsTimerAndBackDoesNotAdvance() {
        signIn()
        val rule = launch()
        playLevel(rule, ms = 2500)
        rule.findViewById<TextView>(R.id.buttonNext).performClick()
        val request = shadowOf(rule).nextStartedActivityForResult.intent
        // Kept as a controller so the lifecycle can be driven one step at a time.
        val main = Robolectric.buildActivity(MainActivity::class.java, request).setup()
        val time = Level.timerValue()
        advance(time / 2)
        // Half the timer runs before the screen leaves and returns. The remaining half plus 100 ms
        // would overrun one unbroken timer, yet no wrong answer is expected, so the elapsed half
        // must not carry across the pause.
        main.pause().stop().restart().resume()
        advance(time / 2 + 100)
        assertEquals(0, Analytics.getScoreWrong(2))
        main.get().onBackPressed()
        main.pause().stop().destroy()
        // After back and destroy, twice the timer passes and still no wrong answer is recorded.
        advance(2 * time)
        assertEquals(0, Analytics.getScoreWrong(2))
        // Drops earlier started intents so the check below sees only what the back result starts.
        shadowOf(rule).clearNextStartedActivities()
        // A back press hands over no data. The game must stay at L2 and start nothing.
        shadowOf(rule).receiveResult(request, shadowOf(main.get()).resultCode, null)
        assertEquals(ELevel.L2, Level.currentLevel())
        assertNull(shadowOf(rule).nextStartedActivity)
    }

    @Test
    fun quittingShowsTheCededFinalScreen() {
        // One level is completed before quitting, so the ceded text names L1.
        val final = quitToFinal(levelsPlayed = 1)
        assertTrue(Level.hasQuit())
        assertEquals(final.getString(R.string.string_final_score_game_ceded), text(final, R.id.textViewFinalScoreTitle))
        assertEquals(final.getString(R.string.string_final_score_game_ceded_level, "L1"),
            text(final, R.id.textViewGameComplete))
    }

    @Test
    fun nextLevelGetsItsTimerFromTheAverageAnswerTime() {
        signIn()
        val rule = launch()
        val level = openLevel(rule)
        // These seven waits add up to 21000 ms, an average of 3000 ms.
        for (ms in listOf(2000L, 3000, 4000, 2000, 3000, 4000, 3000)) answer(level.first, sum(level.first), ms)
        handBack(rule, level)
        // A finished level opens Summary and moves the game to L2.
        assertEquals(Summary::class.java.name, shadowOf(rule).nextStartedActivity.component!!.className)
        assertEquals(ELevel.L2, Level.currentLevel())
        // the host's first frame adds a few ms to the first answer
        assertEquals(4L, Level.timerValue(true))
        assertEquals(4.0, Analytics.getTimeAllotted(2), 0.01)
        // 7 right of 7 earns level 1's full points, 100.
        assertEquals(100, Analytics.getSumLevelScore(1))
        assertEquals(rule.getString(R.string.welcome_l2), text(rule, R.id.textViewWelcomeAndCongrats))
        assertEquals(rule.getString(R.string.rules_level2, "4"), text(rule, R.id.textViewLevelRules))
    }

    @Test
    fun summaryShowsAndSavesTheLevel() {
        signIn()
        val rule = launch()
        playLevel(rule, wrong = 3)
        val summary = open(Summary::class.java, shadowOf(rule).nextStartedActivity)
        assertEquals(summary.getString(R.string.level_completed, "1"), text(summary, R.id.textViewSummaryRawText))
        // computeScore gives 100 points × 7 right / 10 problems = 70. The strike rate is 7 × 100.0
        // / 10 = 70.0.
        assertEquals("70", text(summary, R.id.textViewScore))
        assertEquals("70.0", text(summary, R.id.textViewStrikeRate))
        assertEquals("10", text(summary, R.id.textViewTotalProblems))
        assertEquals("7", text(summary, R.id.textViewRight))
        // The level is saved as a GameRecord under the path uid/level/gameID.
        val record = FirebaseDatabase.getInstance().values["u1/L1/${Analytics.gameID}"] as GameRecord
        assertEquals(70L, record.score)
        assertEquals(10L, record.totalProblems)
        assertEquals("Ann", record.userName)
        // The save's Task calls its listener as soon as the listener is added, so the saved toast
        // is already shown.
        assertEquals(summary.getString(R.string.level_saved), ShadowToast.getTextOfLatestToast())
        summary.findViewById<TextView>(R.id.buttonExit).performClick()
        assertTrue(summary.isFinishing)
    }

    @Test
    fun completingLevelFiveShowsTheFinalScoreAndGraphs() {
        grantStorage()
        signIn()
        val rule = launch()
        for (l in 1..4) {
            // Levels 1–4 are played at 1000 ms per answer, and each one's Summary is opened.
            playLevel(rule, ms = 1000)
            open(Summary::class.java, shadowOf(rule).nextStartedActivity)
        }
        // Level 5 is played at 500 ms per answer. Finishing it opens FinalScoreActivity instead of
        // Summary.
        playLevel(rule, ms = 500)
        val final = open(FinalScoreActivity::class.java, shadowOf(rule).nextStartedActivity)
        assertEquals("1500", text(final, R.id.textViewScoreValue))
        assertEquals(3, final.findViewById<GraphView>(R.id.graphScore).series.size)
        val performance = final.findViewById<GraphView>(R.id.graphPerformance)
        // A lowest value of 100 fits getStrikeRate for levels that have no wrong answer.
        assertEquals(100.0, performance.series[0].lowestValueY, 0.0)
        assertEquals(2.0, performance.secondScale.series[0].highestValueY, 0.01)
        assertEquals(1.0, performance.secondScale.series[0].lowestValueY, 0.01)
        // The final screen also starts level 5's Summary, which saves that level.
        val summary = open(Summary::class.java, shadowOf(final).nextStartedActivity)
        assertEquals(summary.getString(R.string.level_completed, "5"), text(summary, R.id.textViewSummaryRawText))
        assertTrue(FirebaseDatabase.getInstance().values.containsKey("u1/L5/${Analytics.gameID}"))
    }

    @Test
    fun closingTheFinalScreenSignsOut() {
        // No level is played and storage is not granted.
        val final = quitToFinal()
        final.findViewById<TextView>(R.id.buttonClose).performClick()
        assertEquals(final.getString(R.string.logging_off), ShadowToast.getTextOfLatestToast())
        // Close signs out through AuthUI, which clears currentUser.
        assertNull(auth.currentUser)
        assertTrue(final.isFinishing)
    }

    @Test
    fun shareNeedsThePermissionAndSendsTheScoreToWhatsApp() {
        // Without storage, share starts disabled and the permission is requested.
        val denied = quitToFinal()
        val deniedShare = denied.findViewById<ImageButton>(R.id.imageButtonShare)
        assertFalse(deniedShare.isEnabled)
        val asked = shadowOf(denied).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // A denial keeps share disabled, and a grant then enables it.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(deniedShare.isEnabled)
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(deniedShare.isEnabled)

        grantStorage()
        val final = quitToFinal()
        val share = final.findViewById<ImageButton>(R.id.imageButtonShare)
        assertTrue(share.isEnabled)
        val picture = ByteArrayOutputStream()
        val pictureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        // Fixes the id that the insert gets, so the picture's uri is known before the click and
        // its output stream can be captured.
        shadowOf(final.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(final.contentResolver).registerOutputStream(pictureUri, picture)
        share.performClick()
        // Some JPEG bytes were written to the captured stream.
        assertTrue(picture.size() > 0)
        val sent = shadowOf(final).nextStartedActivity
        assertEquals(pictureUri, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/jpeg", sent.type)
        assertEquals("com.whatsapp", sent.`package`)
        // The text is the share line with score 0, since no level was played, then the download
        // line with the app name, then a newline and the user's name.
        assertEquals(final.getString(R.string.shareText, "0") +
            final.getString(R.string.downloadApp, final.getString(R.string.app_name)) + "\nAnn",
            sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun nextTimerFollowsEachLevelsRuleAndIsCapped() {
        signIn()
        // level played, its right and wrong answer times, the next level's timer
        for ((lv, times, expected) in listOf(
            Triple(ELevel.L1, listOf(2000L, 8000L), 6000L),
            Triple(ELevel.L2, listOf(2000L, 8000L), 6000L),
            Triple(ELevel.L3, listOf(2000L, 8000L), 2500L),
            Triple(ELevel.L4, listOf(2000L, 8000L), 2000L),
            Triple(ELevel.L2, listOf(12000L, 12000L), 10000L))) {
            // Each round starts with a fresh launch, then forces the level to lv and adds one
            // right time and one wrong time at its index.
            val rule = launch()
            Level.setLevel(lv)
            Analytics.addToAnalytics(true, times[0], lv.ordinal)
            Analytics.addToAnalytics(false, times[1], lv.ordinal)
            rule.findViewById<TextView>(R.id.buttonNext).performClick()
            // Next followed by an OK result with no data moves to the next level and sets its
            // timer from lv's answers.
            shadowOf(rule).receiveResult(shadowOf(rule).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            assertEquals(lv.ordinal + 1, Level.currentLevelIndex())
            // With the same answers, L3 and L4 expect 2500 and 2000, so each level has its own
            // rule. The last L2 case expects 10000 even though both answers took 12000: the cap.
            assertEquals("$lv", expected, Level.timerValue())
        }
    }

    @Test
    fun finalScoreDrawsTheCategoryLinesAroundTheScore() {
        // score, then the upper (achiever) and lower (my category) lines
        for ((score, upper, lower) in listOf(
            Triple(1500, 1500.0, 1200.0), Triple(1000, 1200.0, 900.0), Triple(750, 900.0, 600.0),
            Triple(500, 600.0, 300.0), Triple(250, 300.0, 250.0))) {
            signIn()
            val rule = launch()
            // The level stays L5, so every computeScore call here uses L5's points.
            Level.setLevel(ELevel.L5)
            // Adds score / 500 levels with one right answer each (3 for 1500), assuming each
            // scores 500.
            for (l in 1..score / 500) {
                Analytics.addToAnalytics(true, 0, l)
                Analytics.computeScore(l)
            }
            // 750 and 250 add level 5 with one right answer of two, which is half its points: 500
            // + 250 = 750.
            if (score % 500 != 0) {
                Analytics.addToAnalytics(true, 0, 5)
                Analytics.addToAnalytics(false, 0, 5)
                Analytics.computeScore(5)
            }
            rule.finish()
            // FinalScoreActivity is built directly, with no intent, from the state set up above.
            val final = Robolectric.buildActivity(FinalScoreActivity::class.java).setup().get()
            val series = final.findViewById<GraphView>(R.id.graphScore).series
            // series[0] is the line above the score and series[2] the line below. 1500 sits on the
            // top line and 250 on the bottom one.
            assertEquals("$score", upper, series[0].highestValueY, 0.0)
            assertEquals("$score", lower, series[2].highestValueY, 0.0)
        }
    }
}
