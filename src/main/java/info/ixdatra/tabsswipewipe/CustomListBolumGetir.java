/*
 * Renders each episode row with a name, a Picasso thumbnail and play and download buttons, all
 * indexed by list position. Either button builds a config URL from the row's link id and fetches
 * its JSON through one shared Volley queue, then reads the progressive file URLs from that JSON.
 * The play flag set by the tapped button picks the outcome. Play hands the first URL to a video
 * viewer through an ACTION_VIEW intent. Download starts two AsyncTasks that each save that URL to
 * external storage. fromurl is written before DownloadFile is constructed, because that task
 * copies it into its own field when it is created.
 */
package info.ixdatra.tabsswipewipe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.trtrtr.freevideodownloadhd.freevideodownload.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds parallel arrays read at the same position: names, icon URLs and link ids.
 */
public class CustomListBolumGetir extends ArrayAdapter<String> {
 private final Activity context;
 private String[] bolumadi;
 private String[] bolumicn;
 private String[] linkid;
 private String[] mp4_directlink;
 String extStorageDirectory;
 View rowview;
 private boolean play = true;
 String urlGetMp4 = "https://player.vimeo.com/video/131533135/config";
 String[] mp4link;
 ProgressDialog progres;
 RequestQueue rq;
	 
 /**
  * bolumadi is passed to the superclass as the backing list, so getCount is its length. bolumicn
  * and linkid must have at least as many entries.
  */
 public CustomListBolumGetir(Activity context,
   String[] bolumadi, String[] bolumicn,String[] linkid) {
  super(context, R.layout.bolum_item, bolumadi);
  this.context = context;
  this.bolumadi = bolumadi;
  this.bolumicn = bolumicn;
  this.linkid = linkid;
  
 }

 @Override
 public View getView(final int position, View convertView, ViewGroup parent) {
  // Inflates a new row on every call rather than reusing convertView. rowview always refers to the
  // row built last.
  rowview = context.getLayoutInflater().inflate(R.layout.bolum_item, null, true);
  TextView txtadi = rowview.findViewById(R.id.textView1diziadi);
  ImageView img = rowview.findViewById(R.id.imageView1dizler);
  txtadi.setText(bolumadi[position]);
  // Picasso fetches the icon URL off the main thread, scales it to 200 by 200 pixels and sets it
  // on the ImageView when it arrives.
  Picasso.with(getContext()).load(bolumicn[position]).resize(200,200).into(img);
  
  ImageButton btnplay = rowview.findViewById(R.id.imageButton1);
  ImageButton btndownload = rowview.findViewById(R.id.imageButton2);
  
  btnplay.setOnClickListener(new View.OnClickListener() {
	  
	@Override
	public void onClick(View v) {
		// GetMp4File keeps the value of play at the tap: true plays the stream, false downloads it.
		play=true;
		  urlGetMp4 = System.getProperty("vimeo.url", "https://player.vimeo.com")+"/video/"+linkid[position]+"/config";
		  GetMp4File(urlGetMp4,bolumadi[position].toString());
		
	}
});  
  
  btndownload.setOnClickListener(new View.OnClickListener() {
		  
		@Override
		public void onClick(View v) {
			// Selects download mode for this tap. The lowercased title passed on below becomes the
			// saved file's name in DownloadVideoTask.
			play=false;
			 urlGetMp4 = System.getProperty("vimeo.url", "https://player.vimeo.com")+"/video/"+linkid[position]+"/config";
			 GetMp4File(urlGetMp4,bolumadi[position].toLowerCase());
		  	}
		  });
  return rowview;
  }
  
  
  /**
   * Builds the RequestQueue on the first call and reuses it. Volley delivers onResponse and
   * onErrorResponse on the main thread, which is why the dialog and intent calls below can run there.
   */
  void GetMp4File(String url,final String videoTitle) {
		if (rq == null) rq = Volley.newRequestQueue(context);
		final boolean playVideo = play;
		JsonObjectRequest jsonrequest = new JsonObjectRequest(Request.Method.GET, url, 
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {	
							// Expects the path request.files.progressive. A missing key or an empty
							// list throws JSONException, which is logged and shown as a toast.
							JSONArray progressive = response.getJSONObject("request")
									.getJSONObject("files")
									.getJSONArray("progressive");
									
									// mp4link is a shared field, so each response overwrites the
									// links from the one before. Every progressive URL is
									// collected, but only index 0 is used below.
									mp4link = new String[progressive.length()];
									if (mp4link.length == 0) throw new JSONException("No progressive file");
									for (int j = 0; j < mp4link.length; j++) {
										mp4link[j] = progressive.getJSONObject(j).getString("url");
										
									}
									if (playVideo){
										videooynat(mp4link[0]);
									}else{
										// Must be assigned before new DownloadFile() runs, since
										// that task's field initializer reads fromurl.
										fromurl = mp4link[0];
										// Passes an empty argument array because DownloadFile
										// takes its URL from its own field, not from params.
										new DownloadFile().execute(new String[0]);
										// Both tasks run at the same time on the same URL. This
										// one receives the URL as params[0] and gets the title for
										// the file name and dialog.
										new DownloadVideoTask(getContext(), videoTitle).execute(mp4link[0]);

									}
									
									
									  
								} catch (JSONException e) {
									Log.i("Hata", ""+e);
									Toast.makeText(getContext(), "Errror !",Toast.LENGTH_LONG).show();
								}
					}
				}, new Response.ErrorListener() {	
					@Override
					public void onErrorResponse(VolleyError error) {
						
						// Handles network or HTTP failures from Volley, as opposed to the JSON
						// parsing failures handled above.
						Log.i("heyy", error.toString());
						Toast.makeText(getContext(), "Errror !",Toast.LENGTH_LONG).show();
					}
				});
			rq.add(jsonrequest); 
		}
  
  /**
   * Asks any installed app that accepts video/mp4 to open the stream. Any exception, such as no
   * app matching the intent, becomes an error toast.
   */
  public void videooynat(String url){

		try {
					Uri uri = Uri.parse(url);

					Intent intent = new Intent(
							Intent.ACTION_VIEW);
					String type = "video/mp4";

					intent.setDataAndType(uri, type);
					// getContext() returns the Activity given to the constructor, so the intent
					// starts from that Activity.
					getContext().startActivity(intent);

				} catch (Exception e) {

					Toast.makeText(getContext(), "Errror !",Toast.LENGTH_LONG).show();

				}

		
	}
  

  
  String fromurl = "";
  
  
  
  /**
   * Runs in stages. onPreExecute shows a horizontal progress dialog on the main thread.
   * doInBackground streams the URL to a file and publishes percentages. onPostExecute shows a
   * toast for the result and closes the dialog.
   */
  public class DownloadVideoTask extends AsyncTask<String, Integer, Boolean> {

      Context context;
      String videoTitle;
      ProgressDialog progressDialog;
      /**
       * Stays true unless an IOException is caught in doInBackground.
       */
      Boolean downloaded = true;

      @SuppressLint("InlinedApi")
	public DownloadVideoTask(Context context, String videoTitle) {

          this.context = context;
          this.videoTitle = videoTitle;

      }

      // onPreExecute used to setup the task, in this case we just display a
      // progress Dialog
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          // The themed ProgressDialog constructor exists only from Honeycomb on, so older devices
          // use the plain one.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
          } else {
              progressDialog = new ProgressDialog(context);
          }
          progressDialog.setIndeterminate(false);
          progressDialog.setMax(100);
          progressDialog.setTitle("Please wait...");
          try {
              progressDialog
                      .setMessage("Downloding.. " + videoTitle.toString());
          } catch (Exception e) {
              progressDialog
      .setMessage("Downloding.. " + videoTitle.toString());
          }

          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.show();

      }

      // doInBackground, which carries out the downloading

      @Override
      protected Boolean doInBackground(String... params) {

          String trackUrl = params[0];

          try {
              /**
               * Getting the video file from the url
               **/
              File folder;
              File root;
              // Older versions save under the storage root. Newer ones save under the public
              // Downloads directory.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                  root = Environment.getExternalStorageDirectory();
              } else {
                  root = Environment
                          .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
              }

              folder = new File(root.getAbsolutePath() + "/VoomDownloaderHDD");

              if (!folder.exists()) {
                  // The result of mkdirs is not checked. If the folder cannot be created, opening
                  // the output stream throws IOException, and the task reports failure.
                  folder.mkdirs();
              }
              URL url = new URL(trackUrl);

              /** Video file to hand to the media scanner **/
              File file = new File(folder, videoTitle + ".mp4");
              // Compares canonical paths so the title cannot put the file outside the folder. A
              // title of ../x resolves one level up, fails startsWith, and throws. The task then
              // returns false and shows the "not downloadable" toast.
              String folderPath = folder.getCanonicalPath() + File.separator;
              if (!file.getCanonicalPath().startsWith(folderPath)) {
                  throw new IOException("Invalid file name: " + videoTitle);
              }
              URLConnection urlConnection = url.openConnection();
              int file_length = urlConnection.getContentLength();

              // download the file
              try (InputStream input = urlConnection.getInputStream();
                   OutputStream output = new FileOutputStream(file)) {

                  // Copies the body in chunks of up to 1024 bytes. read returns -1 at end of
                  // stream.
                  byte buffer[] = new byte[1024];
                  long total = 0;
                  int count;
                  while ((count = input.read(buffer)) != -1) {
                      total += count;
                      // Percent done from bytes read: 512000 of 2048000 gives 100 * 512000 / 2048000 =
                      // 25. The 100L keeps the multiplication in long arithmetic. An unknown length
                      // (-1) shows 0.
                      publishProgress(file_length > 0 ? (int) (100L * total / file_length) : 0);
                      output.write(buffer, 0, count);
                  }
                  output.flush();
              }

              // Broadcasts ask the media scanner to index the new file. Any exception here is
              // ignored, so the download still counts as a success.
              try {
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                      context.sendBroadcast(new Intent(
                              Intent.ACTION_MEDIA_MOUNTED, Uri
                              .parse("file://"
                                      + Environment
                                      .getExternalStorageDirectory())));
                  } else {
                      context.sendBroadcast(new Intent(
                              Intent.ACTION_MEDIA_MOUNTED, Uri
                              .parse("file://"
                                      + Environment
                                      .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))));
                  }

                  context.sendBroadcast(new Intent(
                          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                          .fromFile(file)));
              } catch (Exception e) {
              }

              return true;
          } catch (IOException e) {
              downloaded = false;
              e.printStackTrace();
          }

          // Reached only after an IOException, so this returns false.
          return downloaded;
      }

      @Override
      protected void onPostExecute(Boolean result) {
          super.onPostExecute(result);

          // result is unboxed here. doInBackground only ever returns true or false, never null.
          if (result) {
              try {
                  Toast.makeText(context, videoTitle.toString() + "Downloaded...", Toast.LENGTH_LONG).show();
              } catch (Exception e) {
                  Toast.makeText(context, videoTitle.toString() + "Downloaded...", Toast.LENGTH_LONG).show();
              }

          } else {
              Toast.makeText(context, "Sorry, video is not downloadable",
                      Toast.LENGTH_LONG).show();

          }

          // Dismisses the dialog that onPreExecute opened, whatever the result.
          progressDialog.dismiss();
      }

      /**
       * Updating progress bar
       */
      @Override
      protected void onProgressUpdate(Integer... progress) {
          // progress[0] is the percentage from doInBackground, in 0 to 100, which matches
          // setMax(100).
          super.onProgressUpdate(progress);

          // Updating progress bar
          progressDialog.setProgress((progress[0]));
      }
  }
  
  
  
  /**
   * Downloads the URL copied from fromurl to a fixed file, and gives no progress or completion
   * feedback.
   */
  public class DownloadFile extends AsyncTask<String, Integer, String> {

      /**
       * Field initializer runs when the task is constructed, so it keeps fromurl as it was at that
       * moment, not at execution.
       */
      String videoToDownload = fromurl;


      @Override
      protected String doInBackground(String... params) {
          try {
              // Any exception from the download is swallowed, and the task returns null.
              mp4load(videoToDownload);
          } catch (Exception e) {

          }
          return null;

      }

      public void mp4load(String videoUrl) throws ProtocolException {

          try {
              URL url = new URL(videoUrl);
              HttpURLConnection con = (HttpURLConnection) url.openConnection();
              con.setRequestMethod("GET");

              con.connect();

              // Saves into a download folder at the external storage root, always as test.mp4.
              // Each download overwrites the one before.
              String PATH = Environment.getExternalStorageDirectory() + "/download/";
              File file = new File(PATH);
              file.mkdirs();
              String fileName = "test.mp4";
              File outputFile = new File(file, fileName);
              if (!outputFile.exists()) {
                  outputFile.createNewFile();
              }

              try (FileOutputStream fos = new FileOutputStream(outputFile)) {

                  con.getResponseCode();
                  // Copies the response body to the file in 1024-byte chunks. Both streams close
                  // at the end of their try blocks.
                  try (InputStream is = con.getInputStream()) {

                      byte[] buffer = new byte[1024];
                      int length;
                      while ((length = is.read(buffer)) != -1) {
                          fos.write(buffer, 0, length);
                      }
                  }
              }

          } catch (MalformedURLException e) {
              e.printStackTrace();
          } catch (IOException e) {
              e.printStackTrace();
          }

      }
  }

}
