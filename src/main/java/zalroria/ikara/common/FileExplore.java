package zalroria.ikara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import zalroria.ikara.R;

/**
 * Lets the user browse the directories of the external storage in a dialog.
 */
public class FileExplore extends Activity{

    // keep a track of all the files in the current dir
    FileItem[] files;

    // names of the directories entered below the root
    ArrayList<String> pathStack= new ArrayList<String>();

    // a couple of strings for some path selection
    // this will allow us to traverse our directory tree
    String selectedName;
    // get root path
    File currentDir = new File(""+Environment.getExternalStorageDirectory());
    Boolean atRoot=true;
    ListAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // load root directory in search of files
        loadFiles();

        // display root directory
        showDialog(1000); //file explorer
        Log.d("F_PATH", currentDir.getAbsolutePath());
    }

    /**
     * Load the current directory
     */

    void loadFiles() {
        try {
            currentDir.mkdirs();
        } catch(SecurityException e) {
            Log.e("F_PATH", "unable to write on the sd card ");
        }
        if(currentDir.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // convert to a file to get more information
                    File sel = new File(dir, filename);

                    return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden());
                }
            };
            String[] fileList = currentDir.list(filter);
            if (fileList == null) {
                Log.e("F_PATH", "unable to list the directory");
                fileList = new String[0];
            }
            files = new FileItem[fileList.length];
            for(int iD = 0; iD < fileList.length; iD++) {
                files[iD] = new FileItem(this,fileList[iD], R.drawable.file_icon);
                File sel = new File(currentDir, fileList[iD]);

                // add different icon to directory
                if(sel.isDirectory()) {
                    files[iD].value = R.drawable.directory_icon;
                    Log.d("DIRECTORY", files[iD].name);
                }
                else {
                    Log.d("FILE", files[iD].name);
                }

            }
            if (!atRoot) {
                //add the upper directory item
                int start=1;
                FileItem[] temp = new FileItem[files.length+start];
                for (int i=0; i<files.length; i++) {
                    temp[i+start]=files[i];
                }
                temp[0]=new FileItem(this,"Up", R.drawable.directory_up);
                files= temp;
            }
        } else {
            Log.e("F_PATH", "path does not exist");
        }
        adapter = new ArrayAdapter<FileItem>(this,
                android.R.layout.select_dialog_item,
                android.R.id.text1, files){
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                // put the image in the text view on the left
                textView.setCompoundDrawablesWithIntrinsicBounds(files[position].value, 0, 0, 0);

                // add margin between image and text (support various screen density)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };

    }
    @Override
    protected Dialog onCreateDialog(final int id){
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(files == null) {
            Log.e("F_PATH", "No files loaded");
            dialog = builder.create();
            return dialog;
        }
        switch(id){
            case 1000://normal file browser
                builder.setTitle("Choose your file");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedName = files[which].name;

                        // see check whether if it's a directory
                        File sel = new File(currentDir + "/" + selectedName);
                        if(sel.isDirectory()) {
                            atRoot=false;
                            pathStack.add(selectedName);
                            // mark null in order to pick up changes when loading files
                            files=null;
                            currentDir = new File(""+sel);
                            loadFiles();
                            removeDialog(1000);
                            showDialog(1000);
                            Log.d("F_PATH", currentDir.getAbsolutePath());
                        }
                        else if(selectedName.equalsIgnoreCase("up") && !sel.exists()){
                            // the "Up" entry is not a real file: go back to the parent directory
                            String s = pathStack.remove(pathStack.size()-1);
                            currentDir = new File(currentDir.toString().substring(0,currentDir.toString().lastIndexOf(s)));
                            files=null;
                            if (pathStack.isEmpty())
                                atRoot=true;
                            loadFiles();
                            removeDialog(1000);
                            showDialog(1000);
                            Log.d("F_PATH", currentDir.getAbsolutePath());
                        }
                    }
                });
                break;
            default :
                break;
        }
        dialog = builder.show();
        return dialog;
    }
}
