/*
 * Clips a FrameLayout's whole drawing, background and children included, to a rounded rectangle
 * whose corners are picked by a bit mask, and can paint a soft gradient shadow around it. Setting
 * cornerRadius, cornersFlag or shouldUseMaxCorners fills the radius arrays. invalidateEraserPath
 * turns those arrays, clamped to the current size, into eraserPath, and onMeasure, onSizeChanged
 * and onAttachedToWindow rebuild it. draw() then paints the optional shadow outside the clip and
 * runs the normal drawing inside eraserPath. The same path feeds the outline provider used for
 * elevation shadows, and the settings round-trip through a Bundle on save and restore.
 */
package com.pelrano.views

import android.animation.StateListAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.res.use
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.withSave
import androidx.core.os.bundleOf
import com.pelrano.R
import kotlin.math.max
import kotlin.math.min

/**
 * FrameLayout which can be rounded
 *
 * Note: use [android.R.attr.elevation] to apply elevation shadow.
 * Also you can use [shouldDrawCustomShadow] to draw a gradient shadow
 * around the view.
 */
open class RoundedFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * A non-null result becomes the return value of onInterceptTouchEvent, while null leaves the
     * decision to FrameLayout.
     */
    interface OnInterceptTouchEventListener{
        fun onInterceptTouchEvent(ev: MotionEvent): Boolean?
    }

    var onInterceptTouchEventListener: OnInterceptTouchEventListener? = null


    /**
     * Holds the measured size as a float rectangle, set in onMeasure; the rounded path and every
     * custom-shadow strip and corner wedge are placed relative to it.
     */
    private val boundsF = RectF()
    private val bounds = Rect()
    /**
     * This shape clips drawing, gives the elevation outline its shape and is filled, moved by the
     * offset, for the custom shadow. It is left empty when no clamped radius is above zero, and
     * that turns clipping off.
     */
    private val eraserPath = Path()

    /**
     * The value in the range [0..1] for alpha value for outline
     */
    var elevationAlpha: Float = 1f
        set(value) {
            // Out-of-range values are pinned, so 1.5 becomes 1. invalidateOutline() makes the
            // provider run getOutline again, which copies this alpha into the outline.
            val newVal = value.coerceIn(0f, 1f)
            if (field == newVal) return
            field = newVal
            invalidateOutline()
        }

    /**
     * Holds eight radii in the order Path.addRoundRect reads them: x and y for left-top,
     * right-top, right-bottom, then left-bottom. This initializer runs before cornerRadius is
     * assigned, so every slot starts as 0f; init() later fills real values through cornersFlag.
     */
    @Suppress("LeakingThis")
    private val cornersRadii: FloatArray = FloatArray(8) { cornerRadius }

    /**
     * The path is built from these values: cornersRadii capped at half the shorter side, or that
     * half in every slot when shouldUseMaxCorners is set.
     */
    private val clampedCornerRadii: FloatArray = FloatArray(8) { cornerRadius }

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            // Assigning the flag to itself runs its setter again, which spreads the new radius
            // over the chosen corners.
            cornersFlag = cornersFlag
        }

    var cornersFlag: Int = 0
        set(value) {
            // A negative mask becomes 0, which is ALL.
            field = max(0, value)
            // ALL is 0, and a mask of 0 has no corner bits, so without this equality branch every
            // radius would end up 0.
            if (field == CornerFlag.ALL) {
                cornersRadii.fill(cornerRadius)
            } else {
                // Each corner's x and y slots get cornerRadius when its bit is set and 0
                // otherwise. For example, LEFT_TOP or RIGHT_TOP (3) with radius 16 gives
                // [16,16,16,16,0,0,0,0].
                cornersRadii[0] = if (containsFlag(field, CornerFlag.LEFT_TOP))
                    cornerRadius else 0f
                cornersRadii[1] = if (containsFlag(field, CornerFlag.LEFT_TOP))
                    cornerRadius else 0f

                cornersRadii[2] = if (containsFlag(field, CornerFlag.RIGHT_TOP))
                    cornerRadius else 0f
                cornersRadii[3] = if (containsFlag(field, CornerFlag.RIGHT_TOP))
                    cornerRadius else 0f

                cornersRadii[4] = if (containsFlag(field, CornerFlag.RIGHT_BOTTOM))
                    cornerRadius else 0f
                cornersRadii[5] = if (containsFlag(field, CornerFlag.RIGHT_BOTTOM))
                    cornerRadius else 0f

                cornersRadii[6] = if (containsFlag(field, CornerFlag.LEFT_BOTTOM))
                    cornerRadius else 0f
                cornersRadii[7] = if (containsFlag(field, CornerFlag.LEFT_BOTTOM))
                    cornerRadius else 0f
            }
            // The new radii reach eraserPath through onMeasure, which calls invalidateEraserPath
            // during the layout pass this requests.
            requestLayout()
        }

    var shouldUseMaxCorners = false
        set(value) {
            if (field == value) return
            field = value
            // Rebuilds the path at once from the current size, and invalidate() then redraws with
            // the new clip.
            invalidateEraserPath()
            invalidate()
        }

    /**
     * One paint is reused for the offset fill, the four edge strips and the four corner wedges,
     * and its shader and colour are reset before each of them.
     */
    private val shadowPaint = ShadowPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * Should custom shadow be drawn
     */
    var shouldDrawCustomShadow = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The multiplier for custom shadow width and offsets
     */
    var shadowFraction: Float = 1f
        set(value) {
            if (field == value) return
            // Only this factor is clamped to [0, 1]. Width and offsets keep their raw values and
            // are scaled when read, so a width of 32 at fraction 0.5 reads as 16, and fraction 0
            // collapses the shadow to the unshifted fill.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /**
     * The width of custom shadow
     */
    var shadowWidth: Float = 32f
        get() = field * shadowFraction
        set(value) {
            // Compares with the stored unscaled value, not the scaled value the getter returns.
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The x axis offset of custom shadow
     */
    var shadowOffsetX: Float = 0f
        get() = field * shadowFraction
        set(value) {
            // Stored unscaled like shadowWidth; draw() moves the fill, the strips and the corner
            // wedges by the scaled value.
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The y axis offset of custom shadow
     */
    var shadowOffsetY: Float = 0f
        get() = field * shadowFraction
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The start color of shadow
     */
    @ColorInt
    var shadowStartColor: Int = Color.parseColor("#15000000")
        set(@ColorInt value) {
            if (field == value) return
            field = value
            // The end colour is the same colour at alpha 0, so every gradient fades to transparent
            // in one hue; the default 0x15000000 ends at 0x00000000.
            shadowEndColor = ColorUtils.setAlphaComponent(field, 0)
            invalidate()
        }

    /**
     * The end color of shadow
     */
    @ColorInt
    private var shadowEndColor = ColorUtils.setAlphaComponent(shadowStartColor, 0)

    /**
     * This block runs after the property initializers above it, so the setters called from init()
     * find shadowPaint, the radius arrays and shadowEndColor already created.
     */
    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // A ViewGroup starts with willNotDraw set, and clearing it lets the overridden draw() run
        // so it can apply the clip and shadow.
        setWillNotDraw(false)
        // use{} recycles the TypedArray. Each optional attribute goes through its setter only when
        // present, so otherwise the property defaults stay as they are and no setter side effects
        // run.
        context.obtainStyledAttributes(
            attrs, R.styleable.RoundedFrameLayout
        ).use { ta ->
            cornersFlag = ta.getInt(R.styleable.RoundedFrameLayout_cornerFlag, CornerFlag.ALL)
            // The radius setter applies the flag read just above again, so a radius from XML lands
            // only on the flagged corners.
            if (ta.hasValue(R.styleable.RoundedFrameLayout_cornerRadius)) {
                cornerRadius = ta.getDimension(
                    R.styleable.RoundedFrameLayout_cornerRadius,
                    resources.getDimension(R.dimen.corner_4)
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_shouldUseMaxCorners)) {
                shouldUseMaxCorners = ta.getBoolean(
                    R.styleable.RoundedFrameLayout_shouldUseMaxCorners,
                    shouldUseMaxCorners
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_elevationAlpha)) {
                elevationAlpha = ta.getFloat(
                    R.styleable.RoundedFrameLayout_elevationAlpha,
                    elevationAlpha
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_customShadow)) {
                shouldDrawCustomShadow = ta.getBoolean(
                    R.styleable.RoundedFrameLayout_customShadow,
                    shouldDrawCustomShadow
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_shadow_width)) {
                shadowWidth = ta.getDimension(
                    R.styleable.RoundedFrameLayout_shadow_width,
                    shadowWidth
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_shadow_offsetX)) {
                shadowOffsetX = ta.getDimension(
                    R.styleable.RoundedFrameLayout_shadow_offsetX,
                    shadowOffsetX
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_shadow_offsetY)) {
                shadowOffsetY = ta.getDimension(
                    R.styleable.RoundedFrameLayout_shadow_offsetY,
                    shadowOffsetY
                )
            }
            if (ta.hasValue(R.styleable.RoundedFrameLayout_shadow_color)) {
                // Goes through the setter, so shadowEndColor becomes the transparent version of
                // this colour.
                shadowStartColor = ta.getColor(
                    R.styleable.RoundedFrameLayout_shadow_color,
                    shadowStartColor
                )
            }
        }
    }

    private fun invalidateEraserPath() {
        // Half the shorter side is the largest radius that fits, so 200x100 gives 50. Before
        // layout, width and height are 0, and the cap becomes Float.MAX_VALUE instead of forcing
        // every radius to 0.
        val maxBounds = min(width, height).toFloat()
            .div(2)
            .takeIf { it > 0f } ?: Float.MAX_VALUE

        if (shouldUseMaxCorners) {
            // With every slot at half the shorter side, the short ends are fully round: a pill, or
            // a circle when the view is square.
            clampedCornerRadii.fill(maxBounds)
        } else {
            clampedCornerRadii.forEachIndexed { index, _ ->
                clampedCornerRadii[index] = cornersRadii[index].coerceAtMost(maxBounds)
            }
        }

        val shouldRoundRect = clampedCornerRadii.any { it > 0f }
        if (shouldRoundRect) {
            // rewind() clears the old contours so the path can be reused, and the rectangle added
            // is boundsF, the measured size.
            eraserPath.rewind()
            eraserPath.addRoundRect(
                boundsF,
                clampedCornerRadii,
                Path.Direction.CW
            )
            eraserPath.close()
        } else {
            // An empty path makes draw() skip clipping and the outline provider skip setting a
            // shape.
            eraserPath.reset()
        }

        // A new provider is installed on each rebuild, through the overridden setOutlineProvider.
        // It reads eraserPath, elevation and elevationAlpha each time the outline is fetched, so
        // invalidateOutline() alone picks up later changes. The path is passed only when it has
        // content and elevation is positive, but the alpha is always set.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                if (!eraserPath.isEmpty && elevation > 0) {
                    outline.setConvexPath(eraserPath)
                }
                outline.alpha = elevationAlpha
            }
        }
    }

    override fun setStateListAnimator(stateListAnimator: StateListAnimator?) {
        // When isInEditMode is true, the given animator is dropped and null is set in its place.
        if (isInEditMode) {
            super.setStateListAnimator(null)
        } else {
            super.setStateListAnimator(stateListAnimator)
        }
    }

    override fun setOutlineProvider(provider: ViewOutlineProvider?) {
        // The same edit-mode rule applies here, so the provider installed by invalidateEraserPath
        // becomes null in that mode.
        if (isInEditMode) {
            super.setOutlineProvider(null)
        } else {
            super.setOutlineProvider(provider)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Width and height hold their new values here, so the clamp cap is recomputed from the
        // size that layout just assigned.
        invalidateEraserPath()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // boundsF comes from the measured size, but the clamp in invalidateEraserPath reads width
        // and height, which here may still hold the previous layout. onSizeChanged rebuilds the
        // path again once they change.
        boundsF.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        bounds.set(0, 0, measuredWidth, measuredHeight)
        invalidateEraserPath()
    }

    private val shadowTempRect = RectF()

    override fun draw(canvas: Canvas) {
        // The shadow parts are painted first and are not clipped, so they lie outside the rounded
        // shape; only the content drawn afterwards is clipped to eraserPath.
        canvas?.let { canvas ->
            if (shouldDrawCustomShadow) {
                // Shadow offset
                val dx = shadowOffsetX
                val dy = shadowOffsetY

                // Fill the shape itself, moved by the shadow offset
                val checkpoint = canvas.save()
                // Translating the canvas moves the whole path by the offset, and restoreToCount in
                // the finally block undoes the move even if drawing throws.
                canvas.translate(dx, dy)
                try {
                    // The shader must be cleared so this fill uses the plain start colour.
                    shadowPaint.setShader(null)
                    shadowPaint.color = shadowStartColor
                    canvas.drawPath(eraserPath, shadowPaint)
                } finally {
                    canvas.restoreToCount(checkpoint)
                }

                // With a shader set, the paint's alpha still scales the result, and opaque black
                // keeps the gradients at the colours given to them.
                shadowPaint.color = Color.BLACK

                // Shadow from left side
                shadowPaint.setShader(
                    LinearGradient(
                        boundsF.left + shadowOffsetX, boundsF.top,
                        boundsF.left - shadowWidth + shadowOffsetX, boundsF.top,
                        shadowStartColor, shadowEndColor,
                        Shader.TileMode.CLAMP
                    )
                )
                // Each edge strip is shadowWidth deep and stops cornerRadius short of both ends,
                // leaving the corners to the wedges below. Its gradient runs from the start colour
                // at the edge to the transparent end colour shadowWidth outward, shifted by the
                // same offset as the strip.
                shadowTempRect
                    .set(
                        boundsF.left - shadowWidth,
                        boundsF.top + cornerRadius,
                        boundsF.left,
                        boundsF.bottom - cornerRadius
                    )
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                canvas.drawRect(shadowTempRect, shadowPaint)

                // Shadow from top side
                shadowPaint.setShader(
                    LinearGradient(
                        boundsF.left, boundsF.top + shadowOffsetY,
                        boundsF.left, boundsF.top - shadowWidth + shadowOffsetY,
                        shadowStartColor, shadowEndColor,
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect
                    .set(
                        boundsF.left + cornerRadius,
                        boundsF.top - shadowWidth,
                        boundsF.right - cornerRadius,
                        boundsF.top
                    )
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                canvas.drawRect(shadowTempRect, shadowPaint)

                // Shadow from right side
                shadowPaint.setShader(
                    LinearGradient(
                        boundsF.right + shadowOffsetX, boundsF.top,
                        boundsF.right + shadowWidth + shadowOffsetX, boundsF.top,
                        shadowStartColor, shadowEndColor,
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect
                    .set(
                        boundsF.right,
                        boundsF.top + cornerRadius,
                        boundsF.right + shadowWidth,
                        boundsF.bottom - cornerRadius
                    )
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                canvas.drawRect(shadowTempRect, shadowPaint)

                // Shadow from bottom side
                shadowPaint.setShader(
                    LinearGradient(
                        boundsF.left, boundsF.bottom + shadowOffsetY,
                        boundsF.left, boundsF.bottom + shadowWidth + shadowOffsetY,
                        shadowStartColor, shadowEndColor,
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect
                    .set(
                        boundsF.left + cornerRadius,
                        boundsF.bottom,
                        boundsF.right - cornerRadius,
                        boundsF.bottom + shadowWidth
                    )
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                canvas.drawRect(shadowTempRect, shadowPaint)

                // For example, cornerRadius 16 and shadowWidth 32 give radius 48 and stopPoint
                // 1/3. Each wedge is then transparent for its inner third, the rounded corner
                // itself, and fades from the start colour to the end colour over the outer two
                // thirds. The wedges use cornerRadius as set, not clampedCornerRadii or
                // cornersFlag.
                val radius = cornerRadius + shadowWidth
                val stopPoint = cornerRadius / radius

                // Draw corners
                // 1 corner
                shadowPaint.setShader(
                    RadialGradient(
                        boundsF.left + cornerRadius + shadowOffsetX,
                        boundsF.top + cornerRadius + shadowOffsetY,
                        radius,
                        intArrayOf(
                            Color.TRANSPARENT, Color.TRANSPARENT, shadowStartColor, shadowEndColor
                        ),
                        floatArrayOf(
                            0f, stopPoint, stopPoint, 1f
                        ),
                        Shader.TileMode.CLAMP
                    )
                )
                // A zero-size rectangle at the corner's centre, grown by radius on every side,
                // becomes the square that bounds the wedge's circle; the offset then moves it
                // together with the gradient centre.
                shadowTempRect.left = boundsF.left + cornerRadius
                shadowTempRect.right = boundsF.left + cornerRadius
                shadowTempRect.top = boundsF.top + cornerRadius
                shadowTempRect.bottom = boundsF.top + cornerRadius
                shadowTempRect.inset(-radius, -radius)
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                // Angles run clockwise from the positive x axis, so 180 to 270 is the top-left
                // quarter. useCenter set to true draws a filled wedge.
                canvas.drawArc(shadowTempRect, 180f, 90f, true, shadowPaint)

                // 2 corner
                shadowPaint.setShader(
                    RadialGradient(
                        boundsF.right - cornerRadius + shadowOffsetX,
                        boundsF.top + cornerRadius + shadowOffsetY,
                        radius,
                        intArrayOf(
                            Color.TRANSPARENT, Color.TRANSPARENT, shadowStartColor, shadowEndColor
                        ),
                        floatArrayOf(
                            0f, stopPoint, stopPoint, 1f
                        ),
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect.left = boundsF.right - cornerRadius
                shadowTempRect.right = boundsF.right - cornerRadius
                shadowTempRect.top = boundsF.top + cornerRadius
                shadowTempRect.bottom = boundsF.top + cornerRadius
                shadowTempRect.inset(-radius, -radius)
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                // 270 to 360 covers the top-right quarter.
                canvas.drawArc(shadowTempRect, 270f, 90f, true, shadowPaint)

                // 3 corner
                shadowPaint.setShader(
                    RadialGradient(
                        boundsF.right - cornerRadius + shadowOffsetX,
                        boundsF.bottom - cornerRadius + shadowOffsetY,
                        radius,
                        intArrayOf(
                            Color.TRANSPARENT, Color.TRANSPARENT, shadowStartColor, shadowEndColor
                        ),
                        floatArrayOf(
                            0f, stopPoint, stopPoint, 1f
                        ),
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect.left = boundsF.right - cornerRadius
                shadowTempRect.right = boundsF.right - cornerRadius
                shadowTempRect.top = boundsF.bottom - cornerRadius
                shadowTempRect.bottom = boundsF.bottom - cornerRadius
                shadowTempRect.inset(-radius, -radius)
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                // 0 to 90 covers the bottom-right quarter.
                canvas.drawArc(shadowTempRect, 0f, 90f, true, shadowPaint)

                // 0 corner
                shadowPaint.setShader(
                    RadialGradient(
                        boundsF.left + cornerRadius + shadowOffsetX,
                        boundsF.bottom - cornerRadius + shadowOffsetY,
                        radius,
                        intArrayOf(
                            Color.TRANSPARENT, Color.TRANSPARENT, shadowStartColor, shadowEndColor
                        ),
                        floatArrayOf(
                            0f, stopPoint, stopPoint, 1f
                        ),
                        Shader.TileMode.CLAMP
                    )
                )
                shadowTempRect.left = boundsF.left + cornerRadius
                shadowTempRect.right = boundsF.left + cornerRadius
                shadowTempRect.top = boundsF.bottom - cornerRadius
                shadowTempRect.bottom = boundsF.bottom - cornerRadius
                shadowTempRect.inset(-radius, -radius)
                shadowTempRect.offset(shadowOffsetX, shadowOffsetY)
                // 90 to 180 covers the bottom-left quarter.
                canvas.drawArc(shadowTempRect, 90f, 90f, true, shadowPaint)
            }
            // super.draw paints the background, children and foreground. Inside withSave the clip
            // applies to all of them and is dropped afterwards.
            if (!eraserPath.isEmpty) {
                canvas.withSave {
                    clipPath(eraserPath)
                    super.draw(this)
                }
            } else {
                super.draw(canvas)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds the path and installs a new outline provider on each attach.
        invalidateEraserPath()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a Bundle is unpacked here, and any other state goes straight to super.
        val bundle = state as? Bundle

        if (bundle != null) {
            super.onRestoreInstanceState(bundle.getParcelable(EXTRA_KEY_SUPER_STATE))
            // Setting cornerRadius runs the flag setter, and cornersFlag below runs it again. The
            // final radii therefore come from cornerRadius and the saved flag, which overwrites
            // the values copied from the array.
            cornerRadius = bundle.getFloat(EXTRA_KEY_CORNER_RADIUS)
            val cornerRadii = bundle.getFloatArray(EXTRA_KEY_CORNER_RADII)
            cornerRadii?.forEachIndexed { index, r ->
                cornersRadii[index] = r
            }
            shouldUseMaxCorners = bundle.getBoolean(EXTRA_KEY_SHOULD_USE_MAX_CORNERS)
            elevationAlpha = bundle.getFloat(EXTRA_KEY_ELEVATION_ALPHA)
            cornersFlag = bundle.getInt(EXTRA_KEY_CORNER_FLAG)
            shouldDrawCustomShadow = bundle.getBoolean(EXTRA_KEY_SHOULD_DRAW_CUSTOM_SHADOW)
            // The fraction is restored before width and offsets, which were saved unscaled and are
            // compared unscaled by their setters.
            shadowFraction = bundle.getFloat(EXTRA_KEY_CUSTOM_SHADOW_FRACTION)
            shadowWidth = bundle.getFloat(EXTRA_KEY_CUSTOM_SHADOW_WIDTH)
            shadowOffsetX = bundle.getFloat(EXTRA_KEY_CUSTOM_SHADOW_OFFSET_X)
            shadowOffsetY = bundle.getFloat(EXTRA_KEY_CUSTOM_SHADOW_OFFSET_Y)
            shadowStartColor = bundle.getInt(EXTRA_KEY_CUSTOM_SHADOW_START_COLOR)
            // Assigned after shadowStartColor, because that setter replaces the end colour with
            // the derived transparent one.
            shadowEndColor = bundle.getInt(EXTRA_KEY_CUSTOM_SHADOW_END_COLOR)
            // The layout pass reaches onMeasure, which rebuilds eraserPath from the restored
            // values.
            requestLayout()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The shadow width and offsets read scaled by the fraction; they are saved unscaled, as
        // restoring sets them.
        val fraction = shadowFraction
        // When the fraction is not already 1, this change and the one in also{} each call
        // invalidate(), so saving also requests a redraw.
        shadowFraction = 1f
        return bundleOf(
            EXTRA_KEY_SUPER_STATE to super.onSaveInstanceState(),
            EXTRA_KEY_CORNER_RADIUS to cornerRadius,
            EXTRA_KEY_CORNER_RADII to cornersRadii,
            EXTRA_KEY_SHOULD_USE_MAX_CORNERS to shouldUseMaxCorners,
            EXTRA_KEY_ELEVATION_ALPHA to elevationAlpha,
            EXTRA_KEY_CORNER_FLAG to cornersFlag,
            EXTRA_KEY_SHOULD_DRAW_CUSTOM_SHADOW to shouldDrawCustomShadow,
            EXTRA_KEY_CUSTOM_SHADOW_FRACTION to fraction,
            EXTRA_KEY_CUSTOM_SHADOW_WIDTH to shadowWidth,
            EXTRA_KEY_CUSTOM_SHADOW_OFFSET_X to shadowOffsetX,
            EXTRA_KEY_CUSTOM_SHADOW_OFFSET_Y to shadowOffsetY,
            EXTRA_KEY_CUSTOM_SHADOW_START_COLOR to shadowStartColor,
            EXTRA_KEY_CUSTOM_SHADOW_END_COLOR to shadowEndColor
        ).also { shadowFraction = fraction }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The listener decides when it returns a value, otherwise default handling
        onInterceptTouchEventListener?.onInterceptTouchEvent(ev)?.let { return it }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * These are the bits for cornersFlag, combined with or. ALL is 0 rather than all four bits,
     * though a mask of 15 also rounds every corner through the per-corner branch.
     */
    object CornerFlag {
        const val ALL = 0
        const val LEFT_TOP = 1 shl 0
        const val RIGHT_TOP = 1 shl 1
        const val RIGHT_BOTTOM = 1 shl 3
        const val LEFT_BOTTOM = 1 shl 2
    }

    /**
     * onSaveInstanceState and onRestoreInstanceState both use these Bundle keys, so each value
     * must be written and read under the same key.
     */
    companion object {
        private const val EXTRA_KEY_SUPER_STATE = "EXTRA_KEY_SUPER_STATE"
        private const val EXTRA_KEY_CORNER_RADIUS = "EXTRA_KEY_CORNER_RADIUS"
        private const val EXTRA_KEY_CORNER_RADII = "EXTRA_KEY_CORNER_RADII"
        private const val EXTRA_KEY_SHOULD_USE_MAX_CORNERS = "EXTRA_KEY_SHOULD_USE_MAX_CORNERS"
        private const val EXTRA_KEY_ELEVATION_ALPHA = "EXTRA_KEY_ELEVATION_ALPHA"
        private const val EXTRA_KEY_CORNER_FLAG = "EXTRA_KEY_CORNER_FLAG"
        private const val EXTRA_KEY_SHOULD_DRAW_CUSTOM_SHADOW = "EXTRA_KEY_SHOULD_DRAW_CUSTOM_SHADOW"
        private const val EXTRA_KEY_CUSTOM_SHADOW_WIDTH = "EXTRA_KEY_CUSTOM_SHADOW_WIDTH"
        private const val EXTRA_KEY_CUSTOM_SHADOW_FRACTION = "EXTRA_KEY_CUSTOM_SHADOW_FRACTION"
        private const val EXTRA_KEY_CUSTOM_SHADOW_OFFSET_X = "EXTRA_KEY_CUSTOM_SHADOW_OFFSET_X"
        private const val EXTRA_KEY_CUSTOM_SHADOW_OFFSET_Y = "EXTRA_KEY_CUSTOM_SHADOW_OFFSET_Y"
        private const val EXTRA_KEY_CUSTOM_SHADOW_START_COLOR = "EXTRA_KEY_CUSTOM_SHADOW_START_COLOR"
        private const val EXTRA_KEY_CUSTOM_SHADOW_END_COLOR = "EXTRA_KEY_CUSTOM_SHADOW_END_COLOR"
    }
}

/** Whether [flag] is set in the combined [flags]. */
fun containsFlag(flags: Int, flag: Int): Boolean = flags and flag == flag
