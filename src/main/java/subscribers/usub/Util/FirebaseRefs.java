/*
 * Builds Firebase Realtime Database references from shared node-name strings. Every path starts at
 * rootRef(). User-scoped helpers extend userRef(), which places the signed-in user's uid under the
 * "account" node, so subCoinRef() resolves to account/<uid>/userdata/subCoin. Those helpers need a
 * signed-in user first, because they call child on userRef()'s result, which is null without one.
 * Nothing is cached: each call rebuilds the chain from FirebaseDatabase and FirebaseAuth.
 */
package subscribers.usub.Util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseRefs {
    /**
     * Child key names for paths; these fields are not final, so reassigning one changes every path
     * built from it afterwards.
     */
    public static String lastTime = "lasTime";
    public static String userData = "userdata";
    public static String info = "info";
    public static String countryCode = "countryCode";
    public static String name = "name";
    public static String email = "email";
    public static String photo = "photo";
    public static String token = "token";
    public static String staticNode = "static";
    public static String vipAccount = "vipAccount";
    public static String subscriptionAndroid = "subscriptionAndroid";
    public static String verifyPurchaseAndroid = "verifyPurchaseAndroid";
    public static String logSub = "logSub";
    public static String videoReport = "videoReport";
    public static String usubLastSigninAt = "usubLastSigninAt";
    public static String usubReferredBy = "usubReferredBy";
    public static String campaigns = "campaigns";
    public static String subCampaigns = "subCampaigns";
    public static String subCoin = "subCoin";
    public static String unSubCount = "unSubCount";
    public static String usubReferredTo = "usubReferredTo";
    public static String recentVideo = "recentVideo";
    public static String channelId = "channelId";

    /**
     * Root of the default database instance, fetched anew on each call.
     */
    public static DatabaseReference rootRef() {
        return FirebaseDatabase.getInstance().getReference();
    }


    //User Ref
    public static String currentUid() {
        // Null when no user is signed in.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            return firebaseUser.getUid();
        }
        return null;
    }

    public static DatabaseReference userRef() {
        String uid = currentUid();
        // A null uid means nobody is signed in, so no per-user reference can be formed and null is
        // returned.
        if (uid != null) {
            return accountsRef().child(currentUid());
        }
        return null;
    }

    /**
     * Campaigns, logSub and verifyPurchaseAndroid sit at the root, shared by all users rather than
     * under an account.
     */
    public static DatabaseReference campaignsRef() {
        return rootRef().child(campaigns);
    }

    public static DatabaseReference logSubRef() {
        return rootRef().child(logSub);
    }

    public static DatabaseReference verifyPurchaseRef() {
        return rootRef().child(verifyPurchaseAndroid);
    }

    public static DatabaseReference subCampaignsRef() {
        return userRef().child(subCampaigns);
    }

    public static DatabaseReference usubReferredToRef() {
        return userRef().child(usubReferredTo);
    }

    public static DatabaseReference accountsRef() {
        return rootRef().child("account");
    }

    public static DatabaseReference subCoinRef() {
        return userRef().child(userData).child(subCoin);
    }

    public static DatabaseReference unSubCountRef() {
        return userRef().child(unSubCount);
    }

    /**
     * The "list" and "today" children share one "subscribed" node under the user.
     */
    public static DatabaseReference subscribedListRef() {
        return userRef().child("subscribed").child("list");
    }

    public static DatabaseReference subscribedTodayRef() {
        return userRef().child("subscribed").child("today");
    }

    /**
     * Resolves to account/<uid>/static/vipAccount.
     */
    public static DatabaseReference vipAccountRef() {
        return userRef().child(staticNode).child(vipAccount);
    }

    public static DatabaseReference subscriptionRef() {
        return userRef().child(subscriptionAndroid);
    }

    public static DatabaseReference recentVideoRef() {
        return userRef().child(recentVideo);
    }

    public static DatabaseReference channelIdRef() {
        return userRef().child(info).child(channelId);
    }
}
