/*
 * Draws a 3x3 grid of circles and lets the user drag across them to enter a pattern, which is
 * reported as the string of touched point indices 0–8 in order. Touches go through onTouch. A down
 * event resets the grid, move events add points and also fill in a skipped middle point on a
 * straight jump, and an up event checks the length against minLength to call onCompleted, or marks
 * the points red and calls onError. onMeasure must run first to size the circles and place their
 * centres, and touches and drawing are ignored until the view has a size. A caller can mark an
 * error and then call delayToClearAndInvalidate, whose one-second clear is cancelled by the next
 * touch.
 */
package com.zaldabex.cpd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zaldabex.cpd.R
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.MathUtils.distance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.min

@SuppressLint("Recycle")
/**
 * A pattern auth view.<br/><br/>
 */
class PatternAuthView(context: Context, attrs: AttributeSet?)
    : View(context, attrs), View.OnTouchListener, CoroutineScope {

    /**
     * Main-thread scope behind coroutineContext, so launch in this view runs the delayed clear on
     * the UI thread.
     */
    private val scope = MainScope()

    private val circlePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * Indices run in row order: 0,1,2 is the top row, 3,4,5 the middle row and 6,7,8 the bottom
     * row. Each index is also the digit written into the result.
     */
    private val points: Array<PatternPoint> = Array(9) { PatternPoint(it) }
    /**
     * Centre-to-centre spacing of neighbouring circles, which is one diameter plus padding on both
     * sides. For example, radius 50 and padding 10 give 120.
     */
    private val circleDistance: Float
        get() = circleRadius * 2 + padding * 2

    /**
     * Store selected points to form a pattern.
     */
    private var selectedPoints = LinkedList<PatternPoint>()

    private var circleRadius = 0f
    /**
     * Current finger position, used for the trailing line from the last selected point. NaN in
     * either coordinate means no trailing line is drawn.
     */
    private var lastX = Float.NaN
    private var lastY = Float.NaN

    private var errorColor: Int = Color.RED
    private var normalColor: Int = Color.BLACK
    private var lineColor: Int = Color.BLACK

    /**
     * Fewest points an accepted pattern needs. A shorter result goes to onError instead of
     * onCompleted.
     */
    private var minLength = 4
    /**
     * Radius of the filled inner dot as a fraction of the circle radius, drawn for selected and
     * error points.
     */
    private var fillRatio = 0.45f
    private var padding = 0

    private var job: Job? = null

    /**
     * Receives the pattern as a digit string such as "0124".
     */
    var onCompleted: ((result: String) -> Unit)? = null
    var onError: ((result: String, reason: String) -> Unit)? = null
    var onClear: (() -> Unit)? = null

    init {
        if (attrs != null) {
            // The numeric indices below are positions in the R.styleable.PatternAuthView array, so
            // they follow the attribute order declared there.
            val a = context.obtainStyledAttributes(attrs, R.styleable.PatternAuthView)
            padding = a.getDimensionPixelSize(0, 0)
            normalColor = a.getColor(1, Color.BLACK)
            circlePaint.strokeWidth = a.getDimensionPixelSize(2, context.resources.getDimensionPixelSize(R.dimen.pattern_circle_stroke_width)).toFloat()
            lineColor = a.getColor(4, Color.BLACK)
            linePaint.color = lineColor
            linePaint.strokeWidth = a.getDimensionPixelSize(5, context.resources.getDimensionPixelSize(R.dimen.line_width)).toFloat()
            errorColor = a.getColor(3, Color.RED)
            minLength = a.getInteger(6, 4)
            fillRatio = a.getFloat(7, 0.45f)
            // Must recycle
            a.recycle()
        }
        setOnTouchListener(this)
    }

    /**
     * Edge midpoints in clockwise order. Two entries an even number of steps apart in this list
     * are opposite edges with centre 4 between them.
     */
    private val sideIndices = listOf(1, 5, 7, 3)
    /**
     * Corners in clockwise order. Any two different corners share a row, column or diagonal whose
     * middle point is their average index, e.g. 0 and 8 give 4.
     */
    private val cornerIndices = listOf(0, 2, 8, 6)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!hasSize() || !isEnabled) {
            return false
        }
        // Any touch cancels a pending delayed clear, so it cannot wipe the pattern being drawn.
        runBlocking {
            job?.cancel()
        }
        // Restores the normal line colour after markError changed it.
        linePaint.color = lineColor

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resetPattern()
                selectAt(event.x, event.y)
            }

            MotionEvent.ACTION_UP -> {
                val result = getResult()
                if (FileLogger.isEnabled()) {
                    FileLogger.info("PatternAuthView", "result length is ${result.length}")
                }
                if (result.length >= minLength) {
                    onCompleted?.invoke(result)
                } else {
                    // No redraw is requested here because onTouch invalidates at its end anyway.
                    markError(false)
                    onError?.invoke(result, Configurations.getString("points_required"))
                }
            }

            MotionEvent.ACTION_MOVE -> {
                selectAt(event.x, event.y)
                // Stored after selectAt so that onDraw extends the trailing line to the current
                // finger position.
                lastX = event.x
                lastY = event.y
            }
        }
        // Every event is consumed, including action types not handled above.
        invalidate()
        return true
    }

    /**
     * Turns the selected points and connecting lines to errorColor and drops the trailing line.
     * Pass redraw true when calling from outside onTouch. The error state lasts until resetPattern
     * runs.
     */
    fun markError(redraw: Boolean) {
        clearTouchPoint()
        for (point in selectedPoints) {
            point.state = POINT_STATE_ERROR
        }
        linePaint.color = errorColor
        if (redraw) {
            invalidate()
        }
    }

    /**
     * Runs finishClear one second later on the main scope. CoroutineErrorHandler swallows
     * exceptions thrown in the job, and a touch within that second cancels it.
     */
    fun delayToClearAndInvalidate() {
        job = launch(CoroutineErrorHandler()) {
            delay(1000)
            finishClear()
        }
    }

    fun finishClear() {
        resetPattern()
        invalidate()
        onClear?.invoke()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The shorter side must hold three diameters plus six paddings. For example, 360 px with
        // padding 10 gives (360 - 60) / 3 / 2 = 50.
        circleRadius = ((min(measuredWidth, measuredHeight) - padding * 6) / 3f) / 2f

        for (point in points) {
            point.radius = circleRadius
        }

        // The top-left centre sits one padding plus one radius from both edges, so the grid is
        // anchored to the top-left corner rather than centred along the longer side.
        points[0].x = padding + points[0].radius
        points[0].y = points[0].x
        layoutPoints(0)

        // Each row starts circleDistance below the previous row, and layoutPoints then fills in
        // the rest of that row.
        points[3].x = points[0].x
        points[3].y = points[0].y + circleDistance
        layoutPoints(3)

        points[6].x = points[3].x
        points[6].y = points[3].y + circleDistance
        layoutPoints(6)
    }

    private fun hasSize(): Boolean = measuredWidth != 0 && measuredHeight != 0

    /**
     * Find index of the touched point.
     * @param x the touched x coordinate
     * @param y the touched y coordinate
     * @return the point's index, returns -1 if no point can be found.
     */
    private fun findPointIndex(x: Float, y: Float): Int {
        for (i in points.indices) {
            val point = points[i]
            // A touch hits a point only inside its circle, i.e. at a distance no greater than the
            // radius. The first circle that contains the touch is chosen.
            if (distance(x, y, point.x, point.y) <= point.radius) {
                return i
            }
        }
        return -1
    }

    private fun getResult(): String = selectedPoints.map { it.index }.joinToString("")

    private fun resetPattern() {
        for (point in points) {
            point.state = POINT_STATE_NORMAL
        }
        selectedPoints.clear()
        clearTouchPoint()
    }

    private fun clearTouchPoint() {
        lastX = Float.NaN
        lastY = Float.NaN
    }

    /**
     * The point is added to the path only once, so a pattern visits each point at most once.
     * Revisiting a point only re-marks it as selected.
     */
    private fun selectPoint(index: Int) {
        val point = points[index]
        point.state = POINT_STATE_SELECTED
        if (point !in selectedPoints) {
            selectedPoints.add(points[index])
        }
    }

    /**
     * On reaching a new point, a straight jump over a middle point adds that middle point first.
     * For example, going from 0 to 2 adds 1 and going from 1 to 7 adds 4. Going from 1 to 5 adds
     * nothing, because those sides are one step apart in sideIndices.
     */
    private fun selectAt(x: Float, y: Float) {
        val index = findPointIndex(x, y)
        if (index >= 0) {
            // Staying on the last selected point skips the jump check.
            selectedPoints.lastOrNull()?.takeIf {
                it != points[index]
            }?.let { lastPoint ->
                val lastIndex = points.indexOf(lastPoint)
                if (index in sideIndices && lastIndex in sideIndices) {
                    if (abs(sideIndices.indexOf(index) - sideIndices.indexOf(lastIndex)) % 2 == 0) {
                        selectBetween(index, lastIndex)
                    }
                } else if (index in cornerIndices && lastIndex in cornerIndices) {
                    selectBetween(index, lastIndex)
                }
            }
            selectPoint(index)
        }
    }

    private fun selectBetween(i1: Int, i2: Int) {
        // Both indices lie on one line through the grid, so their average is the point between
        // them, e.g. (2 + 6) / 2 = 4.
        selectPoint(abs(i1 + i2) / 2)
    }

    /**
     * Places the second and third points of a row circleDistance apart to the right of the row's
     * first point, which must already be positioned.
     */
    private fun layoutPoints(startOffset: Int) {
        points[startOffset + 1].x = points[startOffset].x + circleDistance
        points[startOffset + 1].y = points[startOffset].y

        points[startOffset + 2].x = points[startOffset + 1].x + circleDistance
        points[startOffset + 2].y = points[startOffset + 1].y
    }

    override fun onDraw(canvas: Canvas) {
        if (!hasSize()) {
            return
        }
        // Lines are drawn before the circles so that each white-filled circle covers the line ends
        // inside it.
        for (i in selectedPoints.indices) {
            if (i != 0) {
                val point = selectedPoints[i - 1]
                val point1 = selectedPoints[i]
                canvas.drawLine(point.x, point.y, point1.x, point1.y, linePaint)
            }
        }
        if (selectedPoints.isNotEmpty() && !lastX.isNaN() && !lastY.isNaN()) {
            val lastPoint = selectedPoints.last()
            canvas.drawLine(lastPoint.x, lastPoint.y, lastX, lastY, linePaint)
        }

        val paint = circlePaint
        for (point in points) {
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            canvas.drawCircle(point.x, point.y, point.radius, paint)

            paint.style = Paint.Style.STROKE
            // Only error points get an errorColor outline; selected points keep normalColor.
            paint.color = if (point.state == POINT_STATE_ERROR) errorColor else normalColor
            canvas.drawCircle(point.x, point.y, point.radius, paint)

            // Any state above normal, whether selected or error, gets a filled inner dot in the
            // outline colour.
            if (point.state > POINT_STATE_NORMAL) {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(point.x, point.y, point.radius * fillRatio, paint)
                paint.style = Paint.Style.STROKE
            }
        }
    }

    /**
     * x, y and radius are set by onMeasure, and state holds one of the POINT_STATE constants.
     */
    private inner class PatternPoint(val index: Int) {
        var radius = 0f
        var x = 0f
        var y = 0f
        var state = 0
    }

    /**
     * NORMAL must stay the lowest value because onDraw treats every higher state as filled.
     */
    companion object {
        private const val POINT_STATE_NORMAL = 0
        private const val POINT_STATE_SELECTED = 1
        private const val POINT_STATE_ERROR = 2
    }

}
