// Stand-in for the BadgeView library (not served by any registry): stores the badge settings and draws a filled circle.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

/**
 * Draws only a filled circle; the text size and gravity set here are stored but never used, unlike
 * the library, which draws the badge number or text.
 */
public class QBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeBackgroundColor = 0xFFE84E40;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float badgeTextSize = 11f;
    private boolean badgeTextSizeSp = true;

    public QBadgeView(Context context) {
        super(context);
    }

    public QBadgeView setBadgeBackgroundColor(int color) {
        badgeBackgroundColor = color;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        badgeTextSize = size;
        badgeTextSizeSp = isSpValue;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(badgeBackgroundColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
