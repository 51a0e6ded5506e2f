/*
 * Shows a paged grid of images read from Firebase Realtime Database under
 * ikara/users/<facebookId>/images, newest first. loadImages runs a one-shot query for a page
 * ordered by dateTime, and GetAllImageListener adds the page, detaches itself, records lastImage
 * and childCount, and attaches GetOneImageListener once for images added later.
 * EndlessScrollListener asks for the next, older page near the end of the grid. With no user
 * argument the grid shows the current user's images, marks them deletable and keeps an "ADDIMAGE"
 * item last. The static skipChildAdd is shared by every instance.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;
import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.Utils;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ImageAdapter;
import zalroria.ikara.common.AutofitRecyclerView;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.User;

public class ImageFragment extends Fragment implements ObservableFragment {

    private ImageAdapter adapter;
    /**
     * Set by loadImages and cleared by onDataChange or onCancelled; while true, scrolling starts
     * no new load.
     */
    public boolean loading;
    /**
     * One list per instance, so each grid keeps its own user's images. loadImages clears it before
     * the first page query.
     */
    public ArrayList<ImageUser> images = new ArrayList<>();
    private AutofitRecyclerView recyclerView;
    GetAllImageListener allImageListener;
    GetOneImageListener oneImageListener;
    private ProgressBar progressBar;
    /**
     * Static, so one flag for all instances; it makes GetOneImageListener ignore one onChildAdded,
     * the one repeating the newest image already loaded.
     */
    public static boolean skipChildAdd = false;
    User user;
    /**
     * Oldest real image shown so far; its dateTime bounds the next page, and null makes the next
     * load start again from the newest after clearing the list.
     */
    ImageUser lastImage;
    /**
     * Child count of the last page; only a value of 10 lets scrolling request another page.
     */
    public long childCount = 0;
    Context context;
    TextView emptyView;
    /**
     * Guards against a second initial load when both onCreateView and setUserVisibleHint see the
     * fragment as visible.
     */
    private boolean loadRequested = false;
    Query newImageQuery, allImagesQuery;
    int pageSize = 10;
    DatabaseReference imagesRef;

    public final void scrollToTop() {
        ((GridLayoutManager) recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(0, 0);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.context = getActivity();
        Bundle customBundle = getArguments();
        if (customBundle != null) {
            user = (User) customBundle.getSerializable("user");
        }
        View v = inflater.inflate(R.layout.fragment_recycler_list, container,
                false);
        emptyView = (TextView) v.findViewById(R.id.txt_empty_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        recyclerView = (AutofitRecyclerView) v.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // The third argument is true only when a user argument was given.
        adapter = new ImageAdapter(context, images, user == null ? false : true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        recyclerView.setAdapter(adapter);
        allImageListener = new GetAllImageListener();
        oneImageListener = new GetOneImageListener();
        // Covers a visibility hint that arrived before the view existed, when setUserVisibleHint
        // could not load.
        if (getUserVisibleHint() && !loadRequested) {
            loadRequested = true;
            loadImages();
        }
        return v;
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads at most once per instance, on the first hint that arrives while the view is shown.
        // A hint that arrives before the view exists is handled in onCreateView.
        if (isVisible() && isVisibleToUser && !loadRequested) {
            loadRequested = true;
            loadImages();

        }


    }

    public final void loadImages() {
        loading = true;
        if (lastImage == null) {
            images.clear();
        }

        // The user argument takes precedence; otherwise the current user's own images are read.
        if (user != null) {
            imagesRef = FirebaseDatabase.getInstance().getReference("ikara/users").child("" + user.facebookId).child("images");
        } else if (MainActivity.currentUser.facebookId != null) {
            imagesRef = FirebaseDatabase.getInstance().getReference("ikara/users").child("" + MainActivity.currentUser.facebookId).child("images");
        }
        // The query depends on the current user having a facebookId even when a user argument was
        // given; without one only the empty view is shown.
        if (MainActivity.currentUser.facebookId != null) {
            if (lastImage == null) {
                // Takes the pageSize children with the largest dateTime: with dateTimes 1 to 25
                // and pageSize 10 this gives 16 to 25.
                allImagesQuery = imagesRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
                allImagesQuery.addValueEventListener(allImageListener);

            } else {
                // Ending one below lastImage's dateTime excludes the image already shown: after 16
                // to 25, lastImage is 16, the bound is 15 and the page is 6 to 15.
                allImagesQuery = imagesRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastImage.dateTime - 1);
                allImagesQuery.addValueEventListener(allImageListener);

            }
        } else {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View getScrollTarget() {
        return recyclerView;
    }

    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View view, int offset) {
        return Utils.syncOffset(smoothAppBarLayout, view, offset, getScrollTarget());
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private int threshold = 5;


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // This is the adapter's total item count, not the visible count; with 20 items, first
            // visible 8 and last visible 15, 20 - 15 = 5 is at most 5 + 8, so a load starts.
            int visibleItemCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getItemCount();
            int firstVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            int lastVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            // childCount == 10 means the last page was full, matching pageSize, so older images
            // may exist.
            if (!loading && (visibleItemCount - lastVisibleItem) <= (threshold + firstVisibleItem) && ImageFragment.this.childCount == 10) {
                loadImages();
            }
        }
    }

    /**
     * Removes only the first item whose idRef equals the given one; if none matches the list is
     * unchanged but the grid is still refreshed.
     */
    public final void removeImage(ImageUser image) {
        for (int i = 0; i < images.size(); i++) {
            if (image.idRef.compareTo(images.get(i).idRef) == 0) {
                images.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener is detached when its query and listener exist.
        if (allImagesQuery != null && allImageListener != null) {
            allImagesQuery.removeEventListener(allImageListener);
        }
        if (newImageQuery != null && oneImageListener != null) {
            newImageQuery.removeEventListener(oneImageListener);
        }
    }

    private class GetOneImageListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
            // A new image goes to index 0, the newest position; the flag is cleared afterwards in
            // every case, so only one event is skipped.
            if (!skipChildAdd) {
                ImageUser imageUser = snapshot.getValue(ImageUser.class);
                // Images are marked deletable only in the grid of the current user, where no user
                // argument was given.
                if (user != null) {
                    imageUser.isDelete = false;
                } else {
                    imageUser.isDelete = true;
                }
                imageUser.idRef = snapshot.getKey();
                images.add(0, imageUser);
                adapter.notifyDataSetChanged();
            }

            skipChildAdd = false;//allow listener for new Item next when skip childAdd for all item previous
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {

        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    private class GetAllImageListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // On the own grid the insert point is one before the trailing "ADDIMAGE" item so it
            // stays last: [A, B, ADD] gives 2, and children c1 then c2 end as [A, B, c2, c1, ADD].
            int insertAt = images.size();
            if (user == null && insertAt > 0) {
                insertAt--;
            }
            for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                ImageUser imageUser = postSnapshot.getValue(ImageUser.class);
                if (user != null) {
                    imageUser.isDelete = false;
                } else {
                    imageUser.isDelete = true;
                }
                imageUser.idRef = postSnapshot.getKey();
                // Children arrive in ascending dateTime order, so inserting each at the same
                // position leaves the newest first.
                images.add(insertAt, imageUser);
            }
            progressBar.setVisibility(View.GONE);
            // Adds the "ADDIMAGE" item only when the last item is not one already, so repeated
            // pages never add a second.
            if (user == null) {// check and add add image item to list
                boolean isHave = false;
                if (images.size() > 0 && images.get(images.size() - 1).imageUrl != null && images.get(images.size() - 1).imageUrl.compareTo("ADDIMAGE") == 0) {
                    isHave = true;
                }
                if (!isHave) {

                    ImageUser imageUser = new ImageUser();
                    imageUser.imageUrl = "ADDIMAGE";
                    images.add(imageUser);
                }
            }
            childCount = snapshot.getChildrenCount();
            loading = false;
            // A short page also stops further scroll loads through the childCount == 10 check.
            if(childCount < 10){
                lastImage = null;
            }
            if (images.size() != 0) {

                // The skip is set only before the new-image query exists and when the page had
                // data, because that query's first onChildAdded delivers the newest existing
                // image, which this page already added.
                skipChildAdd = childCount != 0 && newImageQuery == null;//skip childadd event  for all items on previous --> Use childAdd event for new Item
                emptyView.setVisibility(View.GONE);
                // Stepping back past "ADDIMAGE" on the own grid makes lastImage the oldest real
                // image.
                int lastIndex = images.size() - 1;
                if (user == null && lastIndex > 0) {
                    lastIndex--;
                }
                lastImage = images.get(lastIndex);
            } else {
                skipChildAdd = false;
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            // Detaching after the first delivery makes each page a one-shot read; the next load
            // attaches the same listener to a new query.
            allImagesQuery.removeEventListener(this);
            //add listener for new item on last, once: later pages are older images
            if (newImageQuery == null) {
                // With limitToLast(1) the child listener first reports the current newest image,
                // then each image whose dateTime becomes the newest.
                newImageQuery = imagesRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");//orderBy dateTime
                newImageQuery.addChildEventListener(oneImageListener);//add listener for new image adding last
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Clearing loading lets a later scroll retry after the error toast.
            loading = false;
            zalroria.ikara.common.Utils.showToast(ImageFragment.this.context, databaseError.getMessage());
        }
    }

}
