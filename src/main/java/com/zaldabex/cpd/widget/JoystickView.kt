/*
 * A round on-screen joystick where the user presses the knob in the middle and drags it within a
 * travel circle, and the view reports a direction, a leave or a release through its Callback. The
 * touch listener routes down, move and up or cancel events to the companion handlers. These keep
 * per-view state in touchX/touchY (the press start, -1 when idle), offsetX/offsetY (the knob
 * displacement) and pressed, then invalidate the view. onDraw reads that state to draw the rings,
 * the triangle bitmap and the knob shifted by the offset. The paints are companion objects shared
 * by every JoystickView, and onDraw changes the knobPaint colors on each draw.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.MathUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class JoystickView : View {

    companion object {
        private val ringPaint = Paint()
        private val knobPaint = Paint()
        private val bitmapPaint = /*@formatter:off*/Paint().also {
            it.alpha = 100
            it.isDither = true
        }!!/*@formatter:on*/

        /**
         * A press counts only when it lands within the knob radius, 15% of the width from the
         * center. Otherwise touchX and touchY stay -1, and onTouchMove ignores the whole drag.
         */
        private fun onTouchDown(view: JoystickView, e: MotionEvent) {
            val touchX = e.x
            val touchY = e.y
            val knobWidth: Float = view.getControlWidth()
            val distance: Float = MathUtils.distance(touchX, touchY, view.width / 2f, view.height / 2f)
            if (distance <= knobWidth / 2) {
                if (FileLogger.isEnabled()) FileLogger.info("JoystickView", "touch inside: $touchX, $touchY")
                view.touchX = touchX
                view.touchY = touchY
            }
        }

        private fun onTouchMove(view: JoystickView, e: MotionEvent) {
            val touchX = e.x
            val touchY = e.y
            // -1 marks that no press was accepted; it is the initial value and is set again by
            // onTouchUp.
            if (view.touchX < 0 || view.touchY < 0) {
                return
            }
            val distanceX: Float = touchX - view.touchX
            val distanceY: Float = touchY - view.touchY
            // Travel radius is half the width minus the knob radius. With a width of 300 the knob
            // is 90 wide, so the travel radius is 150 - 45 = 105.
            val controlWidth = (view.width / 2f - view.getControlWidth() / 2).toDouble()
            // A horizontal drag gives slope 0. A vertical one gives an infinite slope, and
            // intersectionX then becomes 0.
            val slope = (distanceY / distanceX).toDouble()
            val intersectionX = controlWidth / sqrt(slope.pow(2.0) + 1)
            // can be positive or negative; a vertical drag has an infinite slope and meets the
            // circle straight above or below
            val intersectionY = if (distanceX == 0f) controlWidth else slope * intersectionX
            // minX and minY are the negative magnitudes of that point, so each axis is clamped
            // between minus and plus its magnitude. This keeps the knob on the travel circle along
            // the drag direction.
            val minX = min(-intersectionX, intersectionX).toInt()
            val minY = min(-intersectionY, intersectionY).toInt()
            val maxX = -minX
            val maxY = -minY
            // Worked case, width 300, drag 200 right and 0 down: the intersection is (105, 0), so
            // x clamps to 105 and y to 0. Both sit on their bounds, and the angle below comes out
            // as 90, giving direction 2.
            val limitedX: Int = MathUtils.clamp(distanceX.toInt(), minX, maxX)
            val limitedY: Int = MathUtils.clamp(distanceY.toInt(), minY, maxY)
            view.offsetX = limitedX.toFloat()
            view.offsetY = limitedY.toFloat()
            // only a knob pushed to its bound reports a direction
            if (limitedX != minX && limitedX != maxX || limitedY != minY && limitedY != maxY
                || limitedX == 0 && limitedY == 0) {
                // The callback hears onLeave, pressed clears, and the knob is still redrawn at its
                // clamped offset.
                view.callback?.onLeave()
                view.pressed = false
                view.invalidate()
                return
            }
            // The angle runs clockwise in degrees from straight up on screen (negative y), from 0
            // to 360. A rightward drag with distanceY 0 makes atan see infinity and gives 90, and
            // a leftward one gives 270 through the last branch.
            val angle: Double = if (distanceX == 0f) {
                when {
                    distanceY > 0f -> 180.0
                    else -> 0.0
                }
            } else {
                Math.toDegrees(when {
                    distanceX > 0f && distanceY <= 0f -> {
                        atan(/*first quadrant*/abs(distanceX / abs(distanceY))).toDouble()
                    }
                    distanceX > 0f && distanceY > 0f -> {
                        /*second quadrant*/PI / 2 + atan(abs(distanceY) / abs(distanceX)).toDouble()
                    }
                    distanceX <= 0f && distanceY > 0f -> {
                        /*third quadrant*/PI + atan(abs(distanceX) / abs(distanceY)).toDouble()
                    }
                    else -> {
                        /*4th quadrant*/PI * 2 - atan(abs(distanceX) / abs(distanceY)).toDouble()
                    }
                })
            }
            // Each direction covers 60 degrees around up (1), right (2), down (3) and left (4).
            // The 30-degree gaps between them give 0, which clears pressed without any callback.
            val direction: Int = when (angle) {
                in 330.0..360.0 -> 1
                in 0.0..30.0 -> 1
                in 60.0..120.0 -> 2
                in 150.0..210.0 -> 3
                in 240.0..300.0 -> 4
                else -> 0
            }
            view.pressed = direction != 0
            view.invalidate()
            // onDirection fires on every move event that stays inside a sector, not only when the
            // direction changes.
            if (view.pressed) {
                view.callback?.onDirection(direction)
            }
        }

        /**
         * Puts the knob back at the center and the press marker back to -1, so later moves are
         * ignored until a new press lands on the knob. It then reports onRelease, which a cancel
         * also triggers.
         */
        private fun onTouchUp(view: JoystickView) {
            if (FileLogger.isEnabled()) FileLogger.info("JoystickView", "on action up")
            view.pressed = false
            view.offsetX = 0f
            view.offsetY = 0f
            view.touchX = -1f
            view.touchY = -1f
            view.invalidate()
            view.callback?.onRelease()
        }
    }

    interface Callback {
        fun onDirection(direction: Int)
        fun onRelease()
        fun onLeave()
    }

    private var offsetX = 0f
    private var offsetY = 0f
    private var touchX = -1f
    private var touchY = -1f
    private var pressed = false
    private val bounds = RectF()
    private var triangleBitmap : Bitmap? = null

    /**
     * Knob diameter, 30% of the view width.
     */
    private fun getControlWidth() : Float = width * .3f

    var callback : Callback? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // These writes change the shared companion paints, so each new JoystickView sets them
        // again to the same values.
        ringPaint.color = Color.WHITE
        ringPaint.isAntiAlias = true
        knobPaint.isAntiAlias = true
        knobPaint.strokeWidth = App.instance.resources.getDimensionPixelSize(R.dimen.joystick_stroke).toFloat()

        // Always returns true so the rest of the gesture keeps arriving. A cancel ends the drag as
        // up does; other actions are ignored.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    onTouchDown(this, event)
                }
                MotionEvent.ACTION_MOVE -> {
                    onTouchMove(this, event)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onTouchUp(this)
                }
                else -> {
                }
            }
            true
        }

        // Decoded once per view, and drawn scaled to the full view bounds.
        triangleBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.control_triangle)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width.toFloat()
        val contentHeight = height.toFloat()
        val centerX = contentWidth / 2
        val centerY = contentHeight / 2

        // outside ring
        val ringWidth = contentWidth
        // A pressed direction makes both rings more opaque.
        ringPaint.alpha = if (pressed) 200 else 153
        canvas.drawCircle(centerX, centerY, ringWidth / 2, ringPaint)

        // inside ring
        val insideRingWidth = contentWidth * .57f
        ringPaint.alpha = if (pressed) 240 else 200
        canvas.drawCircle(centerX, centerY, insideRingWidth / 2, ringPaint)

        // direction indicator
        bounds.set(0f, 0f, contentWidth, contentHeight)
        triangleBitmap?.let {
            canvas.drawBitmap(
                it,
                null,
                bounds,
                bitmapPaint
            )
        }

        // knob
        canvas.save()
        // Everything drawn until restore is centered on the knob position, so the knob follows the
        // clamped drag offset.
        canvas.translate(centerX + offsetX, centerY + offsetY)

        // button
        val knobWidth = getControlWidth()
        // knobPaint is reused for the fill, the outline and the inner dot, so its color and style
        // are set again before each circle.
        knobPaint.color = 0xFFD9E7FD.toInt()
        knobPaint.style = Paint.Style.FILL
        canvas.drawCircle(0f, 0f, knobWidth / 2, knobPaint)

        knobPaint.color = 0xFF5490F7.toInt()
        knobPaint.style = Paint.Style.STROKE
        canvas.drawCircle(0f, 0f, knobWidth / 2, knobPaint)

        // inner round knob
        val innerKnobWidth = contentWidth * .25f
        knobPaint.color = 0xFF5490F7.toInt()
        knobPaint.style = Paint.Style.FILL
        canvas.drawCircle(0f, 0f, innerKnobWidth / 2, knobPaint)
        canvas.restore()
    }
}
