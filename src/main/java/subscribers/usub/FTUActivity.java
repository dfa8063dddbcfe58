/*
 * Runs a four-page first-run walkthrough in a ViewPager and then hands off to FirstLoginActivity.
 * The Next and Skip buttons move one page at a time, and each one leaves the walkthrough from one
 * end: Next from page 3, Skip from page 0. The currentPage field is shared by both click handlers
 * and the page-change listener. onPageSelected keeps that field in step with swipes, relabels the
 * two buttons and calls updateIndicators. Leaving from either end stores false under
 * KEY_FIRST_TIME_USE in Prefs before the activity finishes.
 */
package subscribers.usub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import subscribers.usub.Util.Prefs;

public class FTUActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private View indicator1, indicator2, indicator3, indicator4;
    private TextView nextButton, skipButton;
    /**
     * Index of the visible page, 0 to 3. The buttons write it, onPageSelected overwrites it after
     * swipes, and both click handlers read it to decide whether to leave the walkthrough.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftu);
        viewPager = findViewById(R.id.view_pager_setup_wizard);
        indicator1 = findViewById(R.id.sw_control_indicator1);
        indicator2 = findViewById(R.id.sw_control_indicator2);
        indicator3 = findViewById(R.id.sw_control_indicator3);
        indicator4 = findViewById(R.id.sw_control_indicator4);
        nextButton = findViewById(R.id.txt_ftu_next);
        skipButton = findViewById(R.id.txt_ftu_skip);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next leaves from the last page (3), where it reads Finish; elsewhere it advances one page.
                if (currentPage == 3) {
                    Intent intent = new Intent(FTUActivity.this, FirstLoginActivity.class);
                    startActivity(intent);
                    Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
                    // Finishing takes the walkthrough off the back stack, so pressing Back on the
                    // login screen does not come back here.
                    finish();
                } else {
                    ++currentPage;
                    // setCurrentItem fires onPageSelected, which sets currentPage to this same
                    // index, so the two writes agree.
                    viewPager.setCurrentItem(currentPage);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip also works as Previous: on page 0 it leaves like Finish does; on any later
                // page it steps back one page.
                if (currentPage == 0) {
                    Intent intent = new Intent(FTUActivity.this, FirstLoginActivity.class);
                    startActivity(intent);
                    Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
                    finish();
                } else {
                    --currentPage;
                    viewPager.setCurrentItem(currentPage);
                }
            }
        });

        SlidePagerAdapter adapter = new SlidePagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swipes bypass the buttons, so syncing currentPage here keeps the buttons' page-0
                // and page-3 checks correct after the user drags.
                currentPage = i;
                updateIndicators(i);
                // Labels follow the page: page 0 shows Skip/Next, pages 1–2 show Previous/Next,
                // and page 3 shows Previous/Finish.
                if (i == 0) {
                    skipButton.setText(getString(R.string.string_skip));
                } else {
                    skipButton.setText(getString(R.string.string_previous));
                }
                if (i == 3) {
                    nextButton.setText(getString(R.string.string_finish));
                } else {
                    nextButton.setText(getString(R.string.string_next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }


        });
        // Highlights the starting page's indicator (page 0) before any page-change event has
        // arrived.
        updateIndicators(currentPage);

    }

    // Dims all page indicators and highlights the one for the given page.
    private void updateIndicators(int currentPage) {
        indicator1.setAlpha(0.25F);
        indicator2.setAlpha(0.25F);
        indicator3.setAlpha(0.25F);
        indicator4.setAlpha(0.25F);
        // An index outside 0–3 falls to default and leaves all four indicators dimmed at 0.25.
        switch (currentPage) {
            case 0:
                indicator1.setAlpha(1.0F);
                break;
            case 1:
                indicator2.setAlpha(1.0F);
                break;
            case 2:
                indicator3.setAlpha(1.0F);
                break;
            case 3:
                indicator4.setAlpha(1.0F);
                break;
            default:
                break;
        }
    }
}
