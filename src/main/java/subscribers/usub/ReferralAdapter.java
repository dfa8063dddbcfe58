/*
 * Lists referred users, and each row loads that user's name and avatar URL with one-time Firebase
 * reads under the accounts tree. The adapter does not apply the values itself: it hands them to
 * the injected UserNameBinder and AvatarBinder. Each holder keeps the references and listeners
 * from its last bind so that recycling can remove them. setUserIds must be given the id list
 * before rows appear; until then the count is 0.
 */
package subscribers.usub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import subscribers.usub.Util.CircleTransform;
import subscribers.usub.Util.FirebaseRefs;

public class ReferralAdapter extends RecyclerView.Adapter {
    private Context context;
    private UserNameBinder nameBinder;
    private AvatarBinder avatarBinder;
    private ArrayList<String> userIds;


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Removes the listeners that the last bind of this holder registered.
        detachListeners((ReferralViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReferral((ReferralViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReferralHolder(parent, viewType);
    }

    /**
     * Decides how a fetched name reaches the row; the name is null when the node does not exist.
     */
    public interface UserNameBinder {
        void bindName(ReferralViewHolder holder, String name);
    }

    public interface AvatarBinder {
        void bindAvatar(ReferralViewHolder holder, String avatarUrl);
    }

    public ReferralAdapter(final Context context, UserNameBinder nameBinder, AvatarBinder avatarBinder) {
        this.context = context;
        this.nameBinder = nameBinder;
        this.avatarBinder = avatarBinder;
    }

    public ReferralViewHolder createReferralHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.invite_referral_item, parent, false);
        return new ReferralViewHolder(itemView);
    }

    /**
     * Calls the base onViewRecycled itself, since onViewRecycled above delegates here without
     * calling super. The stored references are used without null checks, so the holder must have
     * been bound at least once.
     */
    public void detachListeners(ReferralViewHolder holder) {
        super.onViewRecycled(holder);
        holder.avatarRef.removeEventListener(holder.avatarListener);
        holder.nameRef.removeEventListener(holder.nameListener);
    }

    /**
     * Both reads use userIds.get(position), so userIds must hold more than position entries;
     * getItemCount keeps RecyclerView inside that range. Each read is single-value, so a row shows
     * the values from bind time and does not update later.
     */
    public void bindReferral(final ReferralViewHolder holder, final int position) {
        ValueEventListener nameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = dataSnapshot.getValue(String.class);
                nameBinder.bindName(holder,name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // The path is the user's node under accountsRef, then its info child, then the name child.
        DatabaseReference nameRef = FirebaseRefs.accountsRef().child(userIds.get(position))
                .child(FirebaseRefs.info).child(FirebaseRefs.name);
        nameRef.addListenerForSingleValueEvent(nameListener);
        // Kept on the holder only so detachListeners can later remove this exact listener.
        holder.nameRef = nameRef;
        holder.nameListener = nameListener;
        ValueEventListener avatarListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String avatarUrl = dataSnapshot.getValue(String.class);
                avatarBinder.bindAvatar(holder,avatarUrl);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DatabaseReference avatarRef = FirebaseRefs.accountsRef().child(userIds.get(position))
                .child(FirebaseRefs.info).child(FirebaseRefs.photo);
        avatarRef.addListenerForSingleValueEvent(avatarListener);
        holder.avatarRef = avatarRef;
        holder.avatarListener = avatarListener;
    }

    @Override
    public int getItemCount() {
        // userIds is null until setUserIds is called, so the list starts empty instead of
        // throwing.
        if (userIds == null) {
            return 0;
        }
        return userIds.size();
    }

    /**
     * Stores the list by reference without notifying; the caller needs a notify call for the
     * change to appear.
     */
    public void setUserIds(ArrayList<String> userIds) {
        this.userIds = userIds;
    }

    public class ReferralViewHolder extends RecyclerView.ViewHolder{
        private TextView userNameView;
        private ImageView avatarView;
        public DatabaseReference nameRef;
        public ValueEventListener nameListener;
        public DatabaseReference avatarRef;
        public ValueEventListener avatarListener;

        public ReferralViewHolder(View itemView) {
            super(itemView);
            userNameView = itemView.findViewById(R.id.txtUserName);
            avatarView = itemView.findViewById(R.id.author_icon);
        }

        public void setUserName(String text) {
            userNameView.setText(text);
        }

        /**
         * Draws the avatar cropped by CircleTransform.
         */
        public void loadAvatar(String avatarUrl) {
            Picasso.with(context).load(avatarUrl)
                    .transform(new CircleTransform())
                    .into(avatarView);
        }

    }

}
