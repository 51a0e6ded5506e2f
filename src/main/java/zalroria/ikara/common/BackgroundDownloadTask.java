/*
 * Fetches each background file listed in SongDownloadTask.fileIds that is not yet in the app's
 * background folder, then tells MainActivity how to set up its player fragment. onPreExecute
 * creates the folder and resets the player fragment on the UI thread. doInBackground runs the
 * downloads off the UI thread. onPostExecute calls resetPlayerFragment when at least one file was
 * downloaded in this run, and initPlayerFragment otherwise. Each file is saved under its id as the
 * file name, so the folder listing is what marks a file as already present.
 */
package zalroria.ikara.common;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.ui.MainActivity;

final class BackgroundDownloadTask extends AsyncTask 
{

	final MainActivity activity;
	
	/**
	 * Built from MainActivity.appDataPath when the task is created, so that static must already be
	 * set.
	 */
	String folderPath = MainActivity.appDataPath + "background/";
	File folder = new File(folderPath);
	
	BackgroundDownloadTask(MainActivity act)
	{
		activity = act;
	}
	
	 protected final void onPreExecute()
	 {
		 // The folder must exist before doInBackground, which skips every download if it is
		 // missing or is not a directory.
		 folder.mkdirs();
		 activity.resetPlayerFragment();
	 }
	 protected final Object doInBackground(Object params[])
	 {
		 return downloadMissingBackgrounds();
	 }
	  
	 protected final void onPostExecute(final Object result)
	 {
		 // The result is never null, because downloadMissingBackgrounds starts from false and only
		 // ever sets true.
		 Boolean hasBackgrounds = (Boolean)result;
		 if (hasBackgrounds)
		 {
			 activity.resetPlayerFragment();
		 } else
		 {
			 activity.initPlayerFragment();
		 }
	 }
	
	 // Downloads every background file that is not yet in the folder; true if any was downloaded
	 private Boolean downloadMissingBackgrounds()
	 {
		 Boolean hasBacgrounds = false;
		 InputStream input = null;
		 OutputStream output = null;
		 
		 if (folder.exists() && folder.isDirectory())
		 {
			 File[] files = folder.listFiles();
			 List<String> fileNames=new ArrayList<String>();
			 for (File file : files)
			 {
				 fileNames.add(file.getName());
			 }
			 
			 // Presence is checked by exact file name, so a file named with the id counts as
			 // present whatever its size.
			 for (String fileId: SongDownloadTask.fileIds)
			 {
				 if (!fileNames.contains(fileId))
				 {
					  
					 try
					 {
						 URL url = new URL("https://docs.google.com/uc?export=download&id=" + fileId);
						 input = new BufferedInputStream(url.openStream());
					
						// Output stream
						String localPath = folderPath + fileId;
						output = new FileOutputStream(localPath);
					
						byte data[] = new byte[1024];

						int count;
						while ((count = input.read(data)) != -1)
						{
							output.write(data, 0, count);
						}
						
						output.flush();
						// Set after any single file completes, so true means at least one new
						// download, not that every id is now present.
						hasBacgrounds = true;
					 }
					 catch (MalformedURLException e)
					 {
						e.printStackTrace();
					 }
					 catch (IOException e)
					 {
						e.printStackTrace();
						// A partial file would be taken as present on later runs, so it is removed.
						new File(folderPath + fileId).delete();
					 }
					 finally
					 {
						 // Output and input are closed in separate try blocks, so a failure while
						 // closing output still lets input be closed.
						 try
						 {
							if (output != null)
							{
								output.close();
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						try
						{
							if (input != null)
							{
								input.close();
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						
					 }
				 }
			 }
				
		 }
		 
		 return hasBacgrounds;
	 }
}
