/*
 * Shows the signed-in user's invite link, lets them copy it or send it by email, and lists the
 * users they have referred along with the reward earned. The short link is kept in the static
 * PagePromotionApplication.uri. createInviteLink builds a Firebase Dynamic Link whose target
 * carries the user's uid and stores the resulting short link there, and both the copy and share
 * actions read that field. Referrals are read once from usubReferredToRef. Each child's value is
 * passed as a user id to ReferralAdapter, which delegates name and avatar binding to two
 * callbacks, and the total shown is 300 per referral.
 */
package subscribers.usub;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.ArrayList;

import subscribers.usub.Util.FirebaseRefs;

public class InviteFriendActivity extends AppCompatActivity {
    private ImageView backButton;
    TextView totalText, linkText;
    RecyclerView recyclerView;
    ReferralAdapter adapter;
    Button inviteButton, copyLinkButton;

    /**
     * Filled once by the single-value read; holds the string form of each child value under
     * usubReferredToRef.
     */
    ArrayList<String> referrals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        Toolbar toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        linkText = findViewById(R.id.txt_invite_link);
        totalText = findViewById(R.id.txt_invite_total);
        copyLinkButton = findViewById(R.id.btn_copy_link);
        inviteButton = findViewById(R.id.btn_invite);
        recyclerView = findViewById(R.id.invite_friend_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        referrals = new ArrayList<>();

        // Shows any link already cached from an earlier creation right away. createInviteLink
        // replaces it when a new short link arrives.
        if (PagePromotionApplication.uri != null) {
            linkText.setText(PagePromotionApplication.uri.toString());
        }

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInvite();
            }
        });

        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying also refreshes linkText. Until a link exists, only the
                // get_invite_link_error toast is shown.
                if (PagePromotionApplication.uri != null) {
                    linkText.setText(PagePromotionApplication.uri.toString());
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", PagePromotionApplication.uri.toString());
                    clipboard.setPrimaryClip(clipData);
                    Toast.makeText(getApplicationContext(), InviteFriendActivity.this.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), InviteFriendActivity.this.getString(R.string.get_invite_link_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Link creation is asynchronous. Until it succeeds, PagePromotionApplication.uri keeps its
        // earlier value, which may be null, so copy and share can report errors for a while.
        createInviteLink();

        // The list is read only once. Referrals added while this screen is open do not appear
        // until onCreate runs again.
        FirebaseRefs.usubReferredToRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot s : dataSnapshot.getChildren()) {
                    referrals.add(s.getValue().toString());
                }

                // The binders simply forward to the view holder, so ReferralAdapter leaves the
                // actual setting of names and avatars to these callbacks.
                adapter = new ReferralAdapter(getApplicationContext(),
                        new ReferralAdapter.UserNameBinder() {
                            @Override
                            public void bindName(ReferralAdapter.ReferralViewHolder holder, String name) {
                                holder.setUserName(name);
                            }
                        },
                        new ReferralAdapter.AvatarBinder() {
                            @Override
                            public void bindAvatar(ReferralAdapter.ReferralViewHolder holder, String avatar) {
                                holder.loadAvatar(avatar);
                            }
                        });
                adapter.setUserIds(referrals);
                recyclerView.setAdapter(adapter);
                if (referrals.size() > 0) {
                    // The reward is 300 per referred user; for example, 3 referrals gives 900.
                    int total = 300 * referrals.size();
                    totalText.setText(String.format(getString(R.string.you_earned_by_referr), total));
                } else {
                    totalText.setText(getString(R.string.you_dont_have_referral));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void shareInvite() {
        // Without a short link or a signed-in user nothing is sent and invite_failed is shown.
        if (PagePromotionApplication.uri == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.invite_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        String currentUserName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        String referral = PagePromotionApplication.uri.toString();
        String subject = "";
        // If formatting the subject throws, the exception is printed and the subject keeps its
        // initial empty value, but the mail is still sent.
        try {
            subject = String.format(getString(R.string.invite_subject), currentUserName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message = getString(R.string.invite_message) + referral;
        // The link appears twice: appended to the plain-text message and embedded as the anchor
        // href in the HTML body.
        String html = String.format("<p>Let's install USub together! Both you and I will get 300 coin bonus when you install this app! Use my <a href=\"%s\">referrer link: </a>!</p>", referral);
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps. The resolveActivity
        // check means nothing happens, rather than a crash, when no such app is installed.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void createInviteLink() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no uid to embed, so no link is built.
        if (user == null) {
            return;
        }
        // The deep link carries the current user's uid as the invitedby query parameter.
        String link = "https://promoter.example/?invitedby=" + user.getUid();
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDynamicLinkDomain("links.example")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("subscribers.usub")
                    .setMinimumVersion(20)
                    .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.ios")
                    .setAppStoreId("123456789")
                    .setMinimumVersion("1.0.1")
                    .build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        onShortLinkReady((ShortDynamicLink) o);
                    }

                    public void onShortLinkReady(ShortDynamicLink shortLink) {
                        // Storing the link in the static field lets later openings of this screen,
                        // and the copy and share actions, use it without building it again.
                        PagePromotionApplication.uri = shortLink.getShortLink();
                        if (PagePromotionApplication.uri != null) {
                            linkText.setText(PagePromotionApplication.uri.toString());
                        }
                    }
                });
    }
}
