/*
 * Shows one campaign and the users who subscribed to it, using the campaign id from the launching
 * intent. After setting up the toolbar and list, it makes two independent one-time Firebase reads:
 * the campaign record and up to the last 100 subscription log entries. Each result goes into the
 * shared CampaignDetailAdapter and refreshes the list, so the two may arrive in either order.
 */
package subscribers.usub;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.model.Campaign;
import subscribers.usub.model.CampaignItem;

public class SubCampaignDetailActivity extends android.support.v7.app.AppCompatActivity {
    RecyclerView recyclerView;
    CampaignDetailAdapter adapter;
    String campaignId;
    private ImageView backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both reads below use this id as a child key.
        campaignId = getIntent().getStringExtra(Extras.campaignIdExtra);
        setContentView(R.layout.activity_sub_campaign_detail);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        setSupportActionBar(mToolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.campaign_detail_recycler_view);
        adapter = new CampaignDetailAdapter(getApplicationContext(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FirebaseRefs.campaignsRef().child(campaignId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Campaign campaign = dataSnapshot.getValue(Campaign.class);
                // A missing campaign leaves the adapter without one.
                if(campaign == null)
                    return;
                adapter.setCampaign(campaign);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Without an orderBy, limitToLast keeps the 100 entries with the highest keys.
        FirebaseRefs.logSubRef().child(campaignId).limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When there is no log, the adapter's subscriber list is left as it was.
                if(dataSnapshot.exists()){
                    ArrayList<CampaignItem> subscribers = new ArrayList<>();
                    for(DataSnapshot child : dataSnapshot.getChildren()){
                        // Inserting at 0 reverses the key order, so the newest key comes first;
                        // for example, keys a, b, c give c, b, a.
                        subscribers.add(0,child.getValue(CampaignItem.class));
                    }
                    adapter.setSubscribers(subscribers);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up action behaves like back and closes this screen.
        onBackPressed();
        return true;
    }

}
