/*
 * Runs one level of an addition quiz. It shows two random numbers from NextQuestion and reads the
 * typed sum when the keyboard's Done action fires, then passes each answer and its elapsed time to
 * processNext. processNext stops any running countdown, records the answer in Analytics and
 * updates the scoreboard. It then either finishes with RESULT_OK once Level reports the level
 * complete, or draws the next question and restarts the countdown on timed levels.
 * TimeFunctions.start() and end() bracket each question, and timerState records whether `timer` is
 * live.
 */
package com.melvobex.summit

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var tvRight : TextView;
    private lateinit var tvWrong : TextView;
    lateinit var tvTimer : TextView;
    private lateinit var tvLevel : TextView;
    /**
     * Every timer.cancel() is guarded by this state because `timer` is lateinit and only assigned
     * in startTimer, so on untimed levels it must never be touched.
     */
    internal var timerState = TimerState.NOT_RUNNING
    private lateinit var timer : CountDownTimer;

    private lateinit var evResult: EditText;
    private lateinit var stackbar : ProgressBar;

    /**
     * Level and Analytics are referenced as shared singletons: RuleActivity sets the current level
     * before launching this screen and reads the scores back after it finishes.
     */
    private val level = Level;
    private val analytics = Analytics;


    enum class TimerState{
        NOT_RUNNING, RUNNING;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tvRight = findViewById(R.id.textViewRight);
        tvWrong = findViewById(R.id.textViewWrong);
        tvTimer = findViewById(R.id.textViewTimer);
        tvLevel = findViewById(R.id.textViewLevel);
        evResult = findViewById(R.id.editTextResult);

        stackbar = findViewById(R.id.stackBar);
        // Needs the views above to be assigned first; it also clears this level's score in
        // Analytics through initScore.
        initScoreBoard();

        val button : ImageButton = findViewById(R.id.imageButtonClose);
        button.setOnClickListener (object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(timerState == TimerState.RUNNING){
                    timer.cancel();
                    timerState = TimerState.NOT_RUNNING;
                } // if
                level.levelQuit(); // mark we are quitting level
                // A quit still returns RESULT_OK, because RuleActivity ignores any other result;
                // RuleActivity tells a quit from a finished level through level.hasQuit().
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Runs on every return to the foreground, so each return shows a fresh question and, on timed
     * levels, a full new countdown; the editor listener is set again each time and replaces the
     * previous one.
     */
    override fun onStart() {
        super.onStart()
        generateNumbers(NextQuestion);

        if(level.isTimedLevel()){
            startTimer();
        }
        TimeFunctions.start();
        evResult.setText("");
        evResult.requestFocus();

        evResult.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Identifier of the action. This will be either the identifier you supplied,
                // or {@link EditorInfo#IME_NULL EditorInfo.IME_NULL} if
                // being called due to the enter key being pressed.
                var handled = false;
                // timeTaken covers the span since the TimeFunctions.start() call made when this
                // question was shown.
                val timeTaken = TimeFunctions.end();
               // Only IME_ACTION_DONE is consumed; any other action returns false so the system
               // applies its default handling.
               when (actionId) {
                    EditorInfo.IME_ACTION_DONE ->{
                        val answerStr = evResult.text.toString()
                        // Empty or too large input becomes -1, which can never equal a sum of two
                        // numbers in 0..99, so it always counts as wrong.
                        val answered : Int = answerStr.toIntOrNull() ?: -1
                        val isAnswerRight = NextQuestion.isRight(answered)
                        processNext(isAnswerRight,timeTaken);
                        handled = true;
                    } // Case
                } //when
                return handled;
            } // OnEditor
        });
    } // OnStart

    override fun onStop() {
        super.onStop()
        // onStart draws a new question and starts a new timer when the player returns.
        if(timerState == TimerState.RUNNING){
            timer.cancel();
            timerState = TimerState.NOT_RUNNING;
        } // if
    }

    /**
     * Shared by the Done action and by the countdown's onFinish, which passes false and the full
     * allotted time, so a timeout is scored as a wrong answer that took the whole limit.
     */
    internal fun processNext(rightAns : Boolean, timeTaken : Long){

        if(timerState == TimerState.RUNNING){
            timer.cancel();
            timerState = TimerState.NOT_RUNNING;
        } // if

        analytics.addToAnalytics(rightAns,timeTaken,level.currentLevelIndex())
        updateScoreBoard(rightAns);

        // Completion is judged only on the right-answer count for the current level index, so
        // wrong answers alone never end a level.
        if(level.isLevelComplete(analytics.getScoreRight(level.currentLevelIndex()))){
            setResult(Activity.RESULT_OK)
            finish();
        } else {
            evResult.setText("");
            evResult.requestFocus();
            generateNumbers(NextQuestion);
            if(level.isTimedLevel()){
                startTimer();
            }
            // Started last so the measured time excludes clearing the field and drawing the
            // question.
            TimeFunctions.start()
        }
    } // ProcessNext

    /**
     * Redraws the shared question before displaying it; later isRight checks run against this same
     * pair.
     */
    private fun generateNumbers(nQ : NextQuestion) {
        val arg1 : TextView = findViewById(R.id.textViewArg1);
        val arg2 : TextView = findViewById(R.id.textViewArg2);

        nQ.refresh()

        val n1 = nQ.getNum1();
        val n2 = nQ.getNum2();
        arg1.text = n1.toString()
        arg2.text = n2.toString()

    }

    private fun initScoreBoard(){
        val lIx = level.currentLevelIndex();

        analytics.initScore(lIx)
        stackbar.progress = 0;
        stackbar.max = 100;
        tvRight.text = analytics.getScoreRight(lIx).toString()
        tvWrong.text = analytics.getScoreWrong(lIx).toString()
        tvLevel.text = level.currentLevel().toString();
        tvTimer.text = ""
    }

    /**
     * Counts the answer for the current level, gives wrong-answer feedback by tone and vibration,
     * and scales the progress bar to the right-answer count.
     */
    private fun updateScoreBoard(right: Boolean){
        val lIx = level.currentLevelIndex();

        val curRight: Int = if(right){
            analytics.addToRight(lIx)
            tvRight.text = analytics.getScoreRight(lIx).toString()
            analytics.getScoreRight(lIx);
        } else {
            // generate tone on wrong answer
            val toneGenerator = ToneGenerator(
                AudioManager.STREAM_MUSIC,
                ToneGenerator.MAX_VOLUME * 85 / 100
            );
            toneGenerator.startTone(100,150);

            // SDK >= 26 vibrate for 100ms, backwards compatible for older Android devices
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(
                        VibrationEffect.createOneShot(
                            100,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    v.vibrate(100)
                }
            }

            analytics.addToWrong(lIx);
            // The right count is read even on a wrong answer, because it is this branch's value
            // for curRight and still drives the progress bar.
            val cur = analytics.getScoreRight(lIx);
            val curWrong = analytics.getScoreWrong(lIx);
            // update scores
            tvWrong.text = curWrong.toString() // update screen
            tvRight.text = cur.toString()
            // The generator is released once its 150 ms tone has played, so every wrong answer
            // creates a new one.
            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 150)
            cur
        }
        // Progress is the share of right answers needed: with maxRight 10 and curRight 4, the bar
        // shows 4 * 100 / 10 = 40 of 100.
        stackbar.progress = (curRight * 100) / level.maxRight()
    }

    /**
     * timerValue(false) is used as milliseconds here: 10000 shows "10s", and the countdown then
     * updates the label once per second.
     */
    private fun startTimer(){
        val timeInMillis = level.timerValue(false);
        val timeInSec = (timeInMillis / 1000).toString() + "s"
        tvTimer.text = timeInSec

        timer = object: CountDownTimer(timeInMillis,1000){
            override fun onTick(millisUntilFinished: Long) {
                val timeInSec = (millisUntilFinished/1000).toString() + "s"
                tvTimer.text = timeInSec
            }
            // The state is set to NOT_RUNNING before processNext, so processNext does not cancel a
            // countdown that has already ended; end() closes the question's time measurement.
            override fun onFinish() {
                tvTimer.text = getString(R.string.time_up)
                TimeFunctions.end()
                timerState = TimerState.NOT_RUNNING
                processNext(false,timeInMillis);  // out of time, process next
            } // OnFinish
        }.start()
        // Set after start() so the guards above only cancel a timer that was actually created.
        timerState = TimerState.RUNNING
    } // StartTimer

} // class MainActivity
