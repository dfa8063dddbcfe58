/*
 * Checks that a launcher start of MainActivity on a new install hands over to FTUActivity, and
 * that the walkthrough can be set up from the very intent it was given.
 */
package subscribers.usub;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void newInstallStartsOnTheWalkthrough() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(FTUActivity.class, next).setup();
    }
}
