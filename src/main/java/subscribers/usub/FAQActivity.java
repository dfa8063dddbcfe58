/*
 * Shows the FAQ screen from its layout and sets a toolbar as the action bar. The toolbar's back
 * icon just finishes the activity, returning to whichever screen opened it.
 */
package subscribers.usub;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

public class FAQActivity extends AppCompatActivity {

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        setSupportActionBar(mToolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
