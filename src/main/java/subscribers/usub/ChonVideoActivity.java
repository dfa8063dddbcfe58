/*
 * Lets the user pick a video for a subscriber campaign, either from recent videos read once from
 * the database or by pasting a YouTube link. Both paths open CreateSubCampaignActivity with
 * request code 100 and forward the channel id list this screen received. If that screen returns
 * RESULT_OK, this one returns RESULT_OK too and closes. Pasted ids are kept in a preference string
 * joined by "~", newest first, and mirrored in historyArray for duplicate checks.
 */
package subscribers.usub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.Util.Prefs;
import subscribers.usub.model.RecentVideo;

public class ChonVideoActivity extends AppCompatActivity {
    private EditText urlInput;
    private Button addButton, clearHistoryButton;
    private String videoListString;
    private String[] historyArray;
    /**
     * Set on each add click; it is null after a link that yields no id.
     */
    private String selectedVideoId = "";
    private GridView recentGrid;
    /**
     * Null when the starting intent had no channel id extra; it is forwarded only when non-null.
     */
    private ArrayList<String> passedIds;
    /**
     * Stays null until the first snapshot arrives, then holds the loaded videos newest first.
     */
    private ArrayList<RecentVideo> recentVideos;

    private ProgressDialog progressDialog;
    private VideoListAdapter adapter;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passedIds = getIntent().getStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS);
        setContentView(R.layout.activity_video_selector);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        urlInput = findViewById(R.id.edittext_youtube_url);
        addButton = findViewById(R.id.btn_add);
        clearHistoryButton = findViewById(R.id.btn_clear_history);
        recentGrid = findViewById(R.id.gridview_recent_video);
        // An empty default means no pasted link has been saved yet.
        videoListString = Prefs.getString(Prefs.VIDEO_LIST, "");
        Log.d("Vinh", "mVideoListString: " + videoListString);
        // Checked first because "".split("~") would give a one-element array holding an empty id.
        if (videoListString.equals("")) {
            historyArray = null;
            clearHistoryButton.setVisibility(View.GONE);
        } else {
            clearHistoryButton.setVisibility(View.VISIBLE);
            historyArray = videoListString.split("~");
        }
        progressDialog = new ProgressDialog(this);

        // Ordering by "time" ascending and keeping the last 100 gives the 100 latest entries; the
        // single-value listener fires once, so later database changes do not refresh the grid.
        FirebaseRefs.recentVideoRef().orderByChild("time").limitToLast(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        recentVideos = new ArrayList<>();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            RecentVideo video = ds.getValue(RecentVideo.class);
                            // Entries with no video id are dropped, so grid positions match only
                            // the kept videos.
                            if (video != null && video.getVideoId() != null && !video.getVideoId().equals("")) {

                                Log.d("Vinh", "Recent video: " + video.getVideoId());
                                // Inserting at index 0 reverses the ascending order, so entries
                                // with times 1, 2, 3 end up in the list as 3, 2, 1, newest first.
                                recentVideos.add(0, video);
                            }
                        }
                        // This overrides the visibility set from the preference string: with 9
                        // loaded videos the button is hidden even if pasted history exists.
                        if (recentVideos.size() < 10) {
                            clearHistoryButton.setVisibility(View.GONE);
                        } else {
                            clearHistoryButton.setVisibility(View.VISIBLE);
                        }
                        adapter = new VideoListAdapter(getApplicationContext(),
                                recentVideos);
                        recentGrid.setAdapter(adapter);
                        recentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Ignores clicks on positions past the end of the list.
                                if (position >= recentVideos.size()) {
                                    return;
                                }
                                Intent i = new Intent(ChonVideoActivity.this,
                                        CreateSubCampaignActivity.class);
                                // Sends the whole RecentVideo as well as its id, and sets no
                                // IS_NEW_VIDEO flag, which is how this path differs from a pasted
                                // link.
                                i.putExtra("selected_video_extra", recentVideos.get(position));
                                i.putExtra(Extras.VIDEO_ID, recentVideos.get(position).getVideoId());
                                if (passedIds != null) {
                                    i.putStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS, passedIds);
                                }
                                startActivityForResult(i, 100);
                            }
                        });
                        dismissProgress();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        dismissProgress();
                    }
                });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    // Newlines are removed so that text pasted across lines still parses as one
                    // URL.
                    String youtubeUrl = urlInput.getText().toString().replace("\n", "");

                    selectedVideoId = extractVideoId(youtubeUrl);

                    if (selectedVideoId == null) {
                        Toast.makeText(getApplicationContext(),
                                "Wrong link",
                                Toast.LENGTH_SHORT).show();

                    } else {

                        // Stays true unless the id is already in historyArray; only new ids are
                        // saved, but a known id still opens the next screen.
                        boolean notInHistory = true;
                        // historyArray is split in onCreate and again after each new id is saved.
                        if (historyArray != null) {
                            for (int i = 0; i < historyArray.length; i++) {
                                if (historyArray[i].equals(selectedVideoId)) {
                                    notInHistory = false;
                                    break;
                                }
                            }
                        }
                        if (notInHistory) {
                            if (videoListString.equals("")) {
                                videoListString = selectedVideoId;
                            } else {
                                // New ids go in front: stored "b~a" plus new id "c" becomes
                                // "c~b~a".
                                videoListString = selectedVideoId + "~" + videoListString;
                            }
                            Prefs.putString(Prefs.VIDEO_LIST, videoListString);
                            // Re-splitting keeps historyArray in step with the stored string, so
                            // pasting the same link again is seen as a duplicate.
                            historyArray = videoListString.split("~");
                        }
                        Intent i = new Intent(ChonVideoActivity.this,
                                CreateSubCampaignActivity.class);
                        i.putExtra(Extras.VIDEO_ID, selectedVideoId);
                        i.putExtra(Extras.IS_NEW_VIDEO, true);
                        if (passedIds != null) {
                            i.putStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS, passedIds);
                        }
                        startActivityForResult(i, 100);
                    }

                } catch (Exception e) {
                    // Parse failures from extractVideoId end here and show the same message as a
                    // link with no id.
                    Toast.makeText(getApplicationContext(),
                            "Wrong link",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first snapshot there is no adapter and nothing shown to empty.
                if (adapter != null) {
                    adapter.setVideos(null);
                    adapter.notifyDataSetChanged();
                }
                if (FirebaseRefs.currentUid() != null) {
                    // Deletes the whole recent-video node, and only for a signed-in user; the
                    // pasted-link preference string is left as it is.
                    FirebaseRefs.recentVideoRef().removeValue();
                }
                clearHistoryButton.setVisibility(View.GONE);
            }
        });
    }

    // Reads the id from a youtu.be short link or from the "v" query parameter; null if none is found
    public String extractVideoId(String url) throws MalformedURLException {
        String[] segments;
        // Any text containing "youtu.be" takes the short-link branch, whatever else it holds.
        if (url.contains("youtu.be")) {
            segments = url.split("/");
            if (segments.length == 4) {
                // A query such as "?t=42" follows the id in a shared link.
                return segments[3].split("\\?")[0];
            } else {
                return null;
            }
        } else {
            // Throws MalformedURLException when the text has no scheme, such as
            // "youtube.com/watch?v=abc".
            URL parsedUrl = new URL(url);
            // getQuery returns null for a link with no query part, so the split throws and the
            // caller's catch shows the message.
            segments = parsedUrl.getQuery().split("&");

            String videoId = null;
            for (String segment : segments) {
                String[] kv = segment.split("=");
                if (kv[0].equals("v")) {
                    videoId = kv[1];
                }
            }
            return videoId;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launch paths use code 100; a cancelled or failed result leaves the user here to
        // choose again.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void dismissProgress() {
        // The isShowing check makes this do nothing when the dialog was never shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
