// Stand-in for BadgeView (not served): a badge bound to a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View target);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /** A number above 0 is shown, 0 hides the badge, below 0 shows a plain dot. */
    Badge setBadgeNumber(int badgeNum);

    int getBadgeNumber();

    void hide(boolean animate);
}
