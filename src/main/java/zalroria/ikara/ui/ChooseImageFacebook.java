/*
 * Shows a grid of images passed in through the intent and lets the user pick several of them to
 * share along with a recording. Each tap toggles an image's state and its membership in
 * selectedImages, and the adapter redraws after every tap. The menu's chat action sends the chosen
 * image links and the recording to ShareFacebookWithMessageActivity and then closes this screen.
 */
package zalroria.ikara.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FacebookImageAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ImageObject;
import zalroria.ikara.serializable.Recording;

public class ChooseImageFacebook extends AppCompatActivity {

    ArrayList<ImageObject> images ;
    ArrayList<ImageObject> selectedImages ;
    GridView gridView;

    Bundle savedState;

    FacebookImageAdapter adapter = null;
    Recording recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(getResources().getString(R.string.image_to_share));
        setContentView(R.layout.activity_choose_image_facebook);
        // The caller must supply a BUNDLE extra holding the image list under ARRAYLIST and the
        // recording under OBJECT.
        Bundle args = getIntent().getBundleExtra("BUNDLE");
        images =(ArrayList<ImageObject>) args.getSerializable("ARRAYLIST");
        recording =(Recording) args.getSerializable("OBJECT");

        selectedImages = new ArrayList<ImageObject>();

        gridView = (GridView) findViewById(R.id.gridViewShareRecording);
        adapter = new FacebookImageAdapter(this , images);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> gridView , View view, int position, long id) {
                // State 1 marks a selected image. Such an image is removed only when
                // selectedImages is non-empty; otherwise the tap adds it and sets state 1 again.
                if( (images.get(position)).getState() == 1 && selectedImages.size() != 0  ){
                    selectedImages.remove(images.get(position));
                    (images.get(position)).setState(0);
                }else {
                    selectedImages.add(images.get(position));
                    (images.get(position)).setState(1);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_chat:
                // At least one image is required; otherwise a toast asks for a choice and the
                // screen stays open.
                if(selectedImages.size() > 0){
                    ArrayList<String> imageLink = new ArrayList<String>();
                    for(int i = 0 ; i< selectedImages.size() ; i++){ imageLink.add(selectedImages.get(i).getImageLink()); }
                    Intent intent = new Intent(this, ShareFacebookWithMessageActivity.class);
                    intent.putExtra("recording", recording);
                    intent.putExtra("images", imageLink);
                    startActivity(intent);

                    // Finishing here means going back from the share screen skips this picker.
                    finish();
                }else {
                    Utils.showToast(this, getResources().getString(R.string.message_to_choose_at_least_one_image));
                }
                return true;

            // The up arrow enabled in onCreate simply closes the picker.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_share_recording_choose_image_facebook, menu);
        return true;
    }





}
