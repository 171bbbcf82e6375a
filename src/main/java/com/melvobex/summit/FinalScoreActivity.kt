/*
 * Shows the end-of-game screen. When Level reports the game was quit, it sets ceded titles naming
 * the last completed level; otherwise it launches Summary on top. It then reads Analytics to draw
 * two graphs: a bar of the summed score between two horizontal lines marking a score bracket, and
 * a per-level line of strike rate with the allotted timer on a second axis. The share button
 * starts disabled and is enabled only from onStart or onRequestPermissionsResult once storage
 * write permission is held; clicking it stores a snapshot of the score graph in MediaStore and
 * sends it with text through ACTION_SEND. The close button signs out and finishes.
 */
package com.melvobex.summit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.firebase.ui.auth.AuthUI
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.LegendRenderer
import com.jjoe64.graphview.series.BarGraphSeries
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.DataPointInterface
import com.jjoe64.graphview.series.LineGraphSeries

import java.io.ByteArrayOutputStream

/**
 * Request code passed to requestPermissions in onStart and matched in onRequestPermissionsResult;
 * any other code there is only logged.
 */
private const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2211

class FinalScoreActivity : AppCompatActivity() {
    /**
     * Set together with bShare.isEnabled wherever the permission is checked or answered, so it
     * mirrors the button state.
     */
    private var canShare = false
    /**
     * Assigned first thing in onCreate from Level and used in the ceded-level message.
     */
    private lateinit var lastLevelCompleted: ELevel
    private var userId: String = ""
    private var displayName: String = ""
    private lateinit var bShare: ImageButton
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_score)
        val tvScoreTitle: TextView = findViewById(R.id.textViewFinalScoreTitle)
        val tvGameComplete: TextView = findViewById(R.id.textViewGameComplete)

         // check if the game has been completed or ceded early
        lastLevelCompleted = Level.getLastLevelCompleted()
        // The quit flag comes from Level.levelQuit(). Otherwise the layout's default titles stay
        // and Summary is started above this activity, which stays in the back stack and shows when
        // Summary closes.
        if(Level.hasQuit()) {   // ceded early
            tvScoreTitle.text = this.getString(R.string.string_final_score_game_ceded)
            tvGameComplete.text = this.getString(R.string.string_final_score_game_ceded_level, lastLevelCompleted)
        } else {   // game complete
            val i = Intent(this, Summary::class.java)
            startActivity(i)
        }

        userId = Analytics.userID
        displayName = Analytics.displayName
        val tvScoreKey: TextView = findViewById(R.id.textViewScoreValue)
        // The result is shown as text and drives both the bar height and the bracket chosen below.
        val score: Int = Analytics.getSumLevelScore(0)
        tvScoreKey.text = score.toString()

        // *** preparing the bar graph ***
        // font size and bar color
        val graph: GraphView = findViewById(R.id.graphScore)
        val series = BarGraphSeries<DataPointInterface>()
        series.isDrawValuesOnTop = true
        series.color = Color.parseColor("#FFD81B60")
        series.valuesOnTopColor = Color.parseColor("#FFD81B60")
        series.setValuesOnTopSize(48f)
        series.title = getString(R.string.my_score)
        series.setDataWidth(1.0)
        val cat0 = getString(R.string.score_category_value0).toDouble()
        val cat1 = getString(R.string.score_category_value1).toDouble()
        val cat2 = getString(R.string.score_category_value2).toDouble()
        val cat3 = getString(R.string.score_category_value3).toDouble()
        val cat4 = getString(R.string.score_category_value4).toDouble()
        // pick the upper (achiever) and lower (my category) lines drawn around the score
        val achieverName: String
        val myCategoryName: String
        val achieverValue: Double
        val myCategoryValue: Double
        // Branches are tested top-down, so with descending thresholds the score lands in the first
        // bracket it exceeds. For example, with cat1..cat4 at 900, 700, 500 and 300 and a score of
        // 600, the cat3 branch gives an upper line at 700 and a lower line at 500. In the
        // outermost branches the score itself is one of the lines, so an extreme score still sits
        // inside the plotted pair.
        when {
            score > cat1 -> {
                achieverName = getString(R.string.score_category0)
                myCategoryName = getString(R.string.score_category1)
                achieverValue = score.toDouble()
                myCategoryValue = cat0
            }
            score > cat2 -> {
                achieverName = getString(R.string.score_category1)
                myCategoryName = getString(R.string.score_category2)
                achieverValue = cat1
                myCategoryValue = cat2
            }
            score > cat3 -> {
                achieverName = getString(R.string.score_category2)
                myCategoryName = getString(R.string.score_category3)
                achieverValue = cat2
                myCategoryValue = cat3
            }
            score > cat4 -> {
                achieverName = getString(R.string.score_category3)
                myCategoryName = getString(R.string.score_category4)
                achieverValue = cat3
                myCategoryValue = cat4
            }
            else -> {
                achieverName = getString(R.string.score_category4)
                myCategoryName = getString(R.string.score_category5)
                achieverValue = cat4
                myCategoryValue = score.toDouble()
            }
        }
        // scrollToEnd true and maxDataPoints 1 keep just this single bar, at x = 1.
        series.appendData(DataPoint(1.0, score.toDouble()), true, 1)

        val seriesMyCategory = LineGraphSeries<DataPointInterface>()
        // Two points at x = 0 and x = 2 draw a flat line across the bar at the bracket's lower
        // value; the limit of 6 points is never reached.
        seriesMyCategory.appendData(DataPoint(0.0,myCategoryValue), true, 6)
        seriesMyCategory.appendData(DataPoint(2.0,myCategoryValue), true, 6)
        seriesMyCategory.isDrawDataPoints = true
        seriesMyCategory.color = Color.BLUE
        seriesMyCategory.title = myCategoryName

        val seriesAchiever = LineGraphSeries<DataPointInterface>()
        seriesAchiever.appendData(DataPoint(0.0,achieverValue), true, 6)
        seriesAchiever.appendData(DataPoint(2.0,achieverValue), true, 6)
        seriesAchiever.isDrawDataPoints = true
        seriesAchiever.color = Color.GREEN
        seriesAchiever.title = achieverName

        graph.addSeries(seriesAchiever)
        graph.addSeries(series)
        graph.addSeries(seriesMyCategory)

        // select x range 0..4 and scale y around the category lines
        graph.viewport.setMinX(0.0)
        graph.viewport.setMaxX(4.0)

        // Pads 100 below the lower line and 100 above the upper one, so in the 500/700 example the
        // y axis runs from 400 to 800. These bounds take effect only because the manual flags are
        // set just after.
        graph.viewport.setMinY(myCategoryValue - 100)
        graph.viewport.setMaxY(achieverValue + 100)
        graph.viewport.isXAxisBoundsManual = true
        graph.viewport.isYAxisBoundsManual = true

        // set legend
        graph.legendRenderer.isVisible = true
        graph.legendRenderer.align = LegendRenderer.LegendAlign.MIDDLE
        graph.legendRenderer.backgroundColor = Color.WHITE

        // Populate series
        // line graph
        val graph1: GraphView = findViewById(R.id.graphPerformance)
        val series1 = LineGraphSeries<DataPointInterface>()
        // Strike rate for levels 1 to 5 at x = 1..5 on the left axis, fixed to 0..140 below; the
        // 5-point limit equals the number of points appended.
        series1.appendData(DataPoint(1.0, Analytics.getStrikeRate(1)), true, 5)
        series1.appendData(DataPoint(2.0, Analytics.getStrikeRate(2)), true, 5)
        series1.appendData(DataPoint(3.0, Analytics.getStrikeRate(3)), true, 5)
        series1.appendData(DataPoint(4.0, Analytics.getStrikeRate(4)), true, 5)
        series1.appendData(DataPoint(5.0, Analytics.getStrikeRate(5)), true, 5)
        series1.setAnimated(true)
        graph1.addSeries(series1)

        graph1.viewport.setMinX(0.0)
        graph1.viewport.setMaxX(5.0)
        graph1.viewport.setMinY(0.0)
        graph1.viewport.setMaxY(140.0)
        graph1.viewport.isYAxisBoundsManual = true
        val series2 = LineGraphSeries<DataPointInterface>()

        // Time allotted is plotted only for levels 2 to 5, on the second scale with its own 0..12
        // range, so it does not share the strike-rate axis.
        series2.appendData(DataPoint(2.0, Analytics.getTimeAllotted(2)), true, 5)
        series2.appendData(DataPoint(3.0, Analytics.getTimeAllotted(3)), true, 5)
        series2.appendData(DataPoint(4.0, Analytics.getTimeAllotted(4)), true, 5)
        series2.appendData(DataPoint(5.0, Analytics.getTimeAllotted(5)), true, 5)

        series2.setAnimated(true)
        series2.color = Color.RED
        series2.isDrawDataPoints = true
        graph1.secondScale.addSeries(series2)

        graph1.secondScale.setMinY(0.0)
        graph1.secondScale.setMaxY(12.0)

        series1.title = getString(R.string.labelStrikeRate1)
        series2.title = getString(R.string.labelTimer)

        graph1.legendRenderer.isVisible = true
        graph1.legendRenderer.align = LegendRenderer.LegendAlign.TOP

        graph1.legendRenderer.backgroundColor = Color.TRANSPARENT
        graph1.gridLabelRenderer.horizontalAxisTitle = getString(R.string.levels)
        graph1.gridLabelRenderer.padding = 24


        val bLogOut: Button = findViewById(R.id.buttonClose)
        // Closes this screen right after starting the AuthUI sign-out, without waiting for it to
        // complete.
        bLogOut.setOnClickListener {
            Toast.makeText(this, getString(R.string.logging_off), Toast.LENGTH_SHORT).show()
            AuthUI.getInstance().signOut(this)
            finish()
        }
        bShare = findViewById(R.id.imageButtonShare)
        // Stays disabled until the storage permission is found or answered granted.
        bShare.isEnabled = false
        // Builds the share from a snapshot of the score graph only, plus text holding the score, a
        // download line and the display name captured in onCreate; setPackage limits the intent to
        // one fixed target app.
        bShare.setOnClickListener {
            val bitmap = graph.takeSnapshot()
            val image = getImageUriFromBitmap(this,bitmap)

            var text =
                getString(R.string.shareText, score.toString())
            text += getString(R.string.downloadApp, getString(R.string.app_name)) + "\n" + displayName

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.setPackage("com.whatsapp")
            intent.putExtra(Intent.EXTRA_STREAM, image)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            startActivity(intent)
        }

    }
    /**
     * Runs on every start, so the permission is rechecked each time the screen returns. When it is
     * missing, the button keeps its current state and the user's answer arrives in
     * onRequestPermissionsResult.
     */
    override fun onStart() {
        super.onStart()
        // check for permission, if ok enable share button
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // ask for write permission for graph sharing
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            )
        } else {
            canShare = true
            bShare.isEnabled = true
        }
    }
    /**
     * An empty grantResults, as when the request is interrupted, counts as denied. Only the first
     * result is read, since just one permission is requested.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                canShare = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                bShare.isEnabled = canShare
            }

            else -> {
                Log.e("SHARE:", "No permission for writing and reading external storage")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * insertImage stores the bitmap in the shared image collection with the app name as title and
     * returns its content URI as a string, which is parsed back into a Uri for EXTRA_STREAM.
     */
    private fun getImageUriFromBitmap(context: Context, bitmap: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            context.contentResolver,
            bitmap,
            this.getString(R.string.app_name),
            null
        )
        return Uri.parse(path.toString())
    }

}
