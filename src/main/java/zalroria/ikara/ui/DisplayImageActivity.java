/*
 * Shows one image from a list of user images full screen, with next and previous navigation,
 * saving to the device and deletion. onCreate reads imageUser, position and the list "arrImg" from
 * the intent extras, loads the image with Picasso, and shows the controls only when isDelete is
 * set. onClick dispatches every tap by view id. Navigation moves position, refreshes the nav
 * buttons and replaces imageUser. Delete removes the Firebase Storage file first and the database
 * entry second, then finishes. Save downloads the bitmap and writes it as a JPEG under
 * appDataPath/saved_images.
 */
package zalroria.ikara.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ImageUser;

public class DisplayImageActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView imageView;
    Button saveButton, deleteButton, nextButton, previousButton;
    LinearLayout controlsLayout;
    /**
     * Tracks whether the control bar is shown; taps on the image flip it for deletable images.
     */
    boolean controlsVisible;
    /**
     * Index into images; the nav handlers clamp it to the range 0 to size-1.
     */
    int position;
    private ArrayList<ImageUser> images = new ArrayList<ImageUser>();
    ImageUser imageUser;
    ProgressBar progressBar;
    // Picasso holds its targets weakly, so the one saving the image is kept here
    private Target mTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        imageUser = (ImageUser) b.getSerializable("imageUser");
        position = b.getInt("position");
        // Precondition: the extras must hold "imageUser", "position" and the list "arrImg".
        images = (ArrayList<ImageUser> ) b.getSerializable("arrImg");

        setContentView(R.layout.display_image_activity);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        imageView = (ImageView)findViewById(R.id.image);
        saveButton = (Button)findViewById(R.id.saveButton);
        deleteButton = (Button)findViewById(R.id.deleteButton);
        nextButton = (Button)findViewById(R.id.nextButton);
        previousButton = (Button)findViewById(R.id.previousButton);
        LinearLayout lnSaveImage = (LinearLayout)findViewById(R.id.lnSaveImage);
        LinearLayout lnDeleteImage = (LinearLayout)findViewById(R.id.lnDeleteImage);

        controlsLayout = (LinearLayout)findViewById(R.id.controlsLayout);
        // Fits and center-crops the image into the view; the spinner is hidden whether the load
        // succeeds or fails.
        Picasso.with(this).load(imageUser.imageUrl).fit().centerCrop().into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
        imageView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        lnSaveImage.setOnClickListener(this);
        lnDeleteImage.setOnClickListener(this);

        // The controls are shown only for images the user may delete.
        if (!imageUser.isDelete) {
            controlsLayout.setVisibility(View.GONE);
        }
        else {
            controlsVisible = true;
            controlsLayout.setVisibility(View.VISIBLE);
        }

        updateNavButtons();
    }

    /**
     * With 5 images, position 0 hides previous, 4 hides next, and 2 shows both; with one image,
     * both of the first checks match, and the second one leaves previous visible and next hidden.
     */
    private void updateNavButtons() {
        if (position == 0) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
        if (position == images.size() - 1) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }
        if (position != 0 && position != images.size() - 1) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image:
                // Taps on non-deletable images do nothing, so their controls stay hidden.
                if (imageUser.isDelete) {
                    if (!controlsVisible) {
                        controlsVisible = true;
                        controlsLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        controlsVisible = false;
                        controlsLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.lnDeleteImage:
            case R.id.deleteButton:
                ImageFragment.skipChildAdd = true;
                // The file in Storage is deleted first, and the database entry is removed only
                // after that succeeds.
                StorageReference mImageRef = FirebaseStorage.getInstance().getReference().child(imageUser.pathStorage);
                mImageRef.delete().addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // Writing null to ikara/users/<facebookId>/images/<idRef> removes that
                        // node from the database.
                        FirebaseDatabase.getInstance().getReference("ikara/users")
                                .child(MainActivity.currentUser.facebookId + "")
                                .child("images")
                                .child(imageUser.idRef)
                                .setValue(null, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // The toast appears only without a database error, but
                                        // updateUserImage and finish run in both cases.
                                        if (databaseError == null) {
                                            Utils.showToast(DisplayImageActivity.this, "Xóa ảnh thành công");
                                        }

                                        MainActivity.ikaraPlayer.updateUserImage(imageUser);
                                        finish();
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
                break;
            case R.id.lnSaveImage:
            case R.id.saveButton:
                mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        File myDir = new File(MainActivity.appDataPath + "/saved_images");
                        myDir.mkdirs();
                        // A random UUID name gives every save a new file, so earlier saves are
                        // kept.
                        String fname = "Image-"+ UUID.randomUUID() +".jpg";
                        File file = new File (myDir, fname);
                        if (file.exists ()) file.delete ();
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                            // Compresses to JPEG at quality 90; the result decides whether the
                            // toast is shown.
                            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                            // The toast appears only once the file has been written.
                            if (saved) {
                                Utils.showToast(DisplayImageActivity.this, "Ảnh đã được lưu tại " + myDir.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the stream even when compress or flush throws.
                            AppUtils.closeQuietly(out);
                        }
                    }

                    @Override
                    public void onBitmapFailed(android.graphics.drawable.Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(android.graphics.drawable.Drawable placeHolderDrawable) {
                    }
                };
                Picasso.with(this).load(imageUser.imageUrl).into(mTarget);
                break;

            case R.id.nextButton:
                position++;
                // At the last image, next leaves the position unchanged.
                if (position > images.size() - 1) {
                    position = images.size() - 1;
                }

                updateNavButtons();
                progressBar.setVisibility(View.VISIBLE);
                // Replacing imageUser makes later save, delete and tap actions use the image now
                // shown.
                imageUser = images.get(position);
                Picasso.with(this).load(imageUser.imageUrl).fit().centerCrop().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                break;

            case R.id.previousButton:
                position--;
                // At the first image, previous leaves the position at 0.
                if (position < 0) {
                    position = 0;
                }
                updateNavButtons();
                progressBar.setVisibility(View.VISIBLE);
                imageUser = images.get(position);
                Picasso.with(this).load(imageUser.imageUrl).fit().centerCrop().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                Picasso.with(this).load(imageUser.imageUrl).fit().centerCrop().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }
}
