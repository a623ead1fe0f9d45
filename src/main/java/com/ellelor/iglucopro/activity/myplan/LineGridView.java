/*
 * Draws divider lines over a GridView's laid-out children after they have been painted. The number
 * of columns is worked out from the first child's width. Cells in full rows get a right edge and a
 * bottom edge, cells that end a row get only a bottom edge, and cells in a partial last row get
 * only a right edge. When the last row is short, extra vertical lines mark the right edges of the
 * empty slots that follow.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.ellelor.iglucopro.R;

public class LineGridView extends GridView {

    public LineGridView(Context context)
    {
        super(context);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public LineGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawing after super.dispatchDraw puts the lines on top of the cells.
        super.dispatchDraw(canvas);

		/* 绘制列分隔线 */
        // 获取每行显示item个数
        View gridView = this.getChildAt(0);
        if (gridView == null)
        {
            return;
        }
        // For example, a 1080 px grid with 360 px cells gives 3 columns. getChildCount counts only
        // the children currently laid out.
        int columns = getWidth() / gridView.getWidth();
        // 获取gridView中所有item的个数
        int count = this.getChildCount();
        Paint paint = new Paint();
        // A new Paint is made on every draw. Its stroke width is left at 0, which draws one-pixel
        // hairlines.
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(getContext().getResources().getColor(R.color.divide_line));
        for (int pos = 0; pos < count;)
        {
            // pos is incremented first, so it is the 1-based position of the cell taken at pos -
            // 1.
            pos++;
            View cellView;
            cellView = this.getChildAt(pos - 1);
            float left;
            float top;
            float right;
            float bottom;
            // With 7 cells in 3 columns, positions 3 and 6 take this branch. Positions 1, 2, 4 and
            // 5 take the next one, since they are at most 7 - 1 = 6. Position 7 falls to the last
            // branch.
            if (pos % columns == 0)
            { // 处理每行最右边部分
                left = cellView.getLeft();
                top = cellView.getBottom();
                right = cellView.getRight();
                bottom = cellView.getBottom();
            } else if (pos <= count - count % columns)
            {
                // 处理其他行
                canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), paint);
                left = cellView.getLeft();
                top = cellView.getBottom();
                right = cellView.getRight();
                bottom = cellView.getBottom();
            } else
            {
                // 处理最后一行
                left = cellView.getRight();
                top = cellView.getTop();
                right = cellView.getRight();
                bottom = cellView.getBottom();
            }
            canvas.drawLine(left, top, right, bottom, paint);
        }

        // 如果item个数不满列数整数倍，则加最下面的分割线
        if ((count % columns) != 0)
        {
            // With 7 cells in 3 columns, loop is 2. The loop runs with loop at 1 and then 0,
            // drawing at the last cell's right edge plus one cell width and plus none. This marks
            // the right edges of cell 7 and of the empty slot after it.
            int loop = columns - (count % columns);
            while (loop-- > 0)
            {
                View cellView;
                cellView = this.getChildAt(count - 1);

                canvas.drawLine(cellView.getRight() + cellView.getWidth() * loop, cellView.getTop(), cellView.getRight() + cellView.getWidth() * loop,
                        cellView.getBottom(), paint);
            }
        }
    }
}
