/*
 * Checks the invite screen: the short link it shows, copying and mailing that link, and the
 * referral total and list read from the database. The first test seeds two referred accounts and
 * waits until both rows are bound and the first avatar has loaded. The second test opens the
 * screen before its link exists, and then again with no signed-in user; in both cases every action
 * ends in a toast and starts nothing.
 */
package subscribers.usub;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteFriendTest extends AppTestBase {

    @Test
    public void linkCopyMailAndReferredUsers() throws Exception {
        signIn("u1", "Ann", "ann@example.com");
        // The photo must be a readable PNG on disk, so an 8 by 8 image is written to a temporary
        // file and its file Uri is stored for the first referred account; the second account has a
        // name only.
        File avatar = File.createTempFile("bob", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", avatar);
        db("account/u2/info/name").setValue("Bob");
        db("account/u2/info/photo").setValue(Uri.fromFile(avatar).toString());
        // The keys a and b put the referrals in the order that the row assertions at the end
        // expect.
        db("account/u1/usubReferredTo/a").setValue("u2");
        db("account/u1/usubReferredTo/b").setValue("u3");
        db("account/u3/info/name").setValue("Cy");
        final InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();

        String link = ((TextView) invite.findViewById(R.id.txt_invite_link)).getText().toString();
        // Resolving the shown short link through dynamic links gives back the long link, whose
        // invitedby parameter carries the signed-in user's id.
        Uri longLink = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent().setData(Uri.parse(link)))
                .getResult().getLink();
        assertEquals("u1", longLink.getQueryParameter("invitedby"));
        invite.findViewById(R.id.btn_copy_link).performClick();
        assertEquals(link, ((ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // A compose activity that accepts ACTION_SENDTO with the mailto scheme is registered so
        // that the invite intent resolves. The sent intent must carry an empty mailto address, and
        // its text must end with the link.
        ShadowPackageManager pm = shadowOf(invite.getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, mailto);
        invite.findViewById(R.id.btn_invite).performClick();
        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // Two referral entries produce 600 in the earned-total text.
        assertEquals(invite.getString(R.string.you_earned_by_referr, 600),
                ((TextView) invite.findViewById(R.id.txt_invite_total)).getText().toString());
        final RecyclerView list = invite.findViewById(R.id.invite_friend_recycler_view);
        // Each poll advances the main looper by 100 ms so the image loads can finish. Polling
        // stops once both rows exist and the first row's icon holds a drawable.
        waitFor(() -> { // Picasso's threads wait on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getChildCount() == 2
                    && ((ImageView) list.getChildAt(0).findViewById(R.id.author_icon)).getDrawable() != null;
        });
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("Cy", ((TextView) list.getChildAt(1).findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void beforeTheLinkArrivesAndWithoutReferrals() {
        signIn("u1", "Ann", "ann@example.com");
        // Only create() is run, so the invite link has not arrived yet: copy reports the link
        // error, and invite reports failure without starting anything.
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).create().get();
        invite.findViewById(R.id.btn_copy_link).performClick();
        assertEquals(invite.getString(R.string.get_invite_link_error), ShadowToast.getTextOfLatestToast());
        invite.findViewById(R.id.btn_invite).performClick();
        assertEquals(invite.getString(R.string.invite_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(invite).getNextStartedActivity());
        // After idle() the empty referral list shows the no-referral text instead of a total.
        idle();
        assertEquals(invite.getString(R.string.you_dont_have_referral),
                ((TextView) invite.findViewById(R.id.txt_invite_total)).getText().toString());

        FirebaseAuth.getInstance().signOut(); // the link has come; the user is gone
        // The latest toast text alone would match the earlier failure, so counting toasts proves
        // this tap shows exactly one new one.
        int toasts = ShadowToast.shownToastCount();
        invite.findViewById(R.id.btn_invite).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(invite.getString(R.string.invite_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(invite).getNextStartedActivity());
    }
}
