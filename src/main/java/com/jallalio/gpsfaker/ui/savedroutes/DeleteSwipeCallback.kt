/*
 * Draws a red strip with a delete icon behind a list row while it is swiped left; subclasses must
 * still supply onSwiped. The constructor loads the icon, its size, the color and an erasing paint
 * once. onChildDraw then runs on every frame: it paints the strip and icon under the row, then
 * lets the default drawing move the row itself. When the row is back at rest and no longer
 * touched, it erases the strip instead. Drag-to-reorder is turned off.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.jallalio.gpsfaker.R

/**
 * Zero drag flags and LEFT only, so right swipes and drags are never started.
 */
internal abstract class DeleteSwipeCallback(
    context: Context
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    /**
     * The !! makes construction throw if the resource resolves to null.
     */
    private val deleteIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_forever)!!
    private val iconWidth: Int = deleteIcon.intrinsicWidth
    private val iconHeight: Int = deleteIcon.intrinsicHeight
    private val background = ColorDrawable()
    private val backgroundColor = ContextCompat.getColor(context, R.color.red_A700)
    /**
     * CLEAR mode makes drawn pixels fully transparent instead of painting a color.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Returning false rejects every move, matching the zero drag flags.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = false

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // A cancelled swipe clears the area instead of drawing the delete background
        if (dX == 0f && !isCurrentlyActive) {
            // Erases the strip between the right edge and right plus dX, wiping leftover red from
            // earlier frames.
            drawRect(
                c,
                itemView.right + dX,
                itemView.top.toFloat(),
                itemView.right.toFloat(),
                itemView.bottom.toFloat()
            )
            // Still delegates so the default code places the row at its rest offset.
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
            return
        }

        // Draw the red delete background
        background.color = backgroundColor
        // dX is negative for a left swipe, so the strip grows leftward from the right edge; for
        // example, right 1080 and dX -200 give a strip from 880 to 1080.
        background.setBounds(
            itemView.right + dX.toInt(),
            itemView.top,
            itemView.right,
            itemView.bottom
        )
        background.draw(c)

        // Calculate position of delete icon
        val deleteIconTop = itemView.top + (itemHeight - iconHeight) / 2
        // Uses the same gap as above the icon, so the icon is as far from the right edge as from
        // the top; for example, height 72 and icon 24 give a margin of 24 and a left edge at right
        // minus 48.
        val deleteIconMargin = (itemHeight - iconHeight) / 2
        val deleteIconLeft = itemView.right - deleteIconMargin - iconWidth
        val deleteIconRight = itemView.right - deleteIconMargin
        val deleteIconBottom = deleteIconTop + iconHeight

        // Draw the delete icon
        deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
        // The icon bounds do not depend on dX, so the growing strip reveals an icon that stays in
        // place.
        deleteIcon.draw(c)

        // The default implementation translates the row by dX over the drawing done above.
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    /**
     * A null canvas makes this a no-op.
     */
    private fun drawRect(canvas: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        canvas?.drawRect(left, top, right, bottom, clearPaint)
    }
}
