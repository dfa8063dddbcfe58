package subscribers.usub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.t;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import subscribers.usub.Util.CircleTransform;
import subscribers.usub.Util.FirebaseRefs;

public class ReferralAdapter extends RecyclerView.a {
    private Context context;
    private UserNameBinder nameBinder;
    private AvatarBinder avatarBinder;
    private ArrayList<String> userIds;


    @Override
    public void a(RecyclerView.x holder) {
        detachListeners((ReferralViewHolder) holder);
    }

    @Override
    public void a(RecyclerView.x holder, int position) {
        bindReferral((ReferralViewHolder) holder, position);
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
        return createReferralHolder(parent, viewType);
    }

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
        View typefaceTextView = LayoutInflater.from(context).inflate(R.layout.invite_referral_item, parent, false);
        return new ReferralViewHolder(typefaceTextView);
    }

    public void detachListeners(ReferralViewHolder holder) {
        super.a(holder);
        holder.avatarRef.c(holder.avatarListener);
        holder.nameRef.c(holder.nameListener);
    }

    public void bindReferral(final ReferralViewHolder holder, final int position) {
        ValueEventListener nameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userName) {
                String name = userName.a(String.class);
                nameBinder.bindName(holder,name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DatabaseReference nameRef = FirebaseRefs.accountsRef().a(userIds.get(position))
                .a(FirebaseRefs.info).a(FirebaseRefs.name);
        nameRef.b(nameListener);
        holder.nameRef = nameRef;
        holder.nameListener = nameListener;
        ValueEventListener avatarListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String avatarUrl = dataSnapshot.a(String.class);
                avatarBinder.bindAvatar(holder,avatarUrl);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DatabaseReference avatarRef = FirebaseRefs.accountsRef().a(userIds.get(position))
                .a(FirebaseRefs.info).a(FirebaseRefs.photo);
        avatarRef.b(avatarListener);
        holder.avatarRef = avatarRef;
        holder.avatarListener = avatarListener;
    }

    @Override
    public int a() {
        if (userIds == null) {
            return 0;
        }
        return userIds.size();
    }

    public void setUserIds(ArrayList<String> userIds) {
        this.userIds = userIds;
    }

    public class ReferralViewHolder extends RecyclerView.x{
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

        public void loadAvatar(String avatarUrl) {
            t.a(context).a(avatarUrl)
                    .a(new CircleTransform())
                    .a(avatarView);
        }

    }

}
