/*
 * Steps through FTUActivity's walkthrough by tapping its next and skip text views, idling after
 * each tap so the slide change lands. Which slide shows is read from those views' labels and from
 * the page indicators' alpha. Both ways out, Finish on the last slide and skip on the first,
 * should finish the activity and start FirstLoginActivity; afterwards the first-use flag is false
 * and MainActivity no longer opens the walkthrough.
 */
package subscribers.usub;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import subscribers.usub.Util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalkthroughTest extends AppTestBase {

    @Test
    public void walkthroughEndsOnSignInAndIsNotShownAgain() {
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class).setup().get();
        TextView next = ftu.findViewById(R.id.txt_ftu_next);
        TextView skip = ftu.findViewById(R.id.txt_ftu_skip);
        // Three Next taps reach the fourth and last slide, where the skip view reads Previous.
        for (int i = 0; i < 3; i++) {
            next.performClick();
            idle();
        }
        skip.performClick(); // Previous: back to the third slide
        idle();
        assertEquals("Next", next.getText().toString());
        assertEquals(1f, ftu.findViewById(R.id.sw_control_indicator3).getAlpha(), 0f);
        next.performClick();
        idle();
        assertEquals("Finish", next.getText().toString());
        assertEquals("Previous", skip.getText().toString());
        assertEquals(1f, ftu.findViewById(R.id.sw_control_indicator4).getAlpha(), 0f);
        // The current slide's indicator is at alpha 1 and the one just left at 0.25.
        assertEquals(0.25f, ftu.findViewById(R.id.sw_control_indicator3).getAlpha(), 0f);

        next.performClick(); // one tap on Finish
        assertTrue(ftu.isFinishing());
        assertStarted(FirstLoginActivity.class, shadowOf(ftu).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(FirstLoginActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void skipOnTheFirstSlideAlsoEndsTheWalkthrough() {
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class).setup().get();
        ftu.findViewById(R.id.txt_ftu_skip).performClick();
        assertTrue(ftu.isFinishing());
        assertStarted(FirstLoginActivity.class, shadowOf(ftu).getNextStartedActivity());
        assertFalse(Prefs.getBoolean(Prefs.KEY_FIRST_TIME_USE, true));
    }

    /**
     * A null intent throws NullPointerException here rather than failing the assertion.
     */
    static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
