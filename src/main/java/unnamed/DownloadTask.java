/*
 * Downloads one URL into a new .mp4 file in the app's download folder while showing a notification
 * with a progress bar and a cancel action. onPreExecute, on the UI thread, creates the target file
 * and the notification builder. doInBackground then streams the response into that file and pushes
 * progress through the same builder and manager. onPostExecute replaces the notification with a
 * success or failure one, then either media-scans or deletes the file. filePath, builder and
 * notificationManager are written in onPreExecute and read by the later steps, so they depend on
 * AsyncTask's fixed call order.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pelrizo.animetv.activities.DownloadAnimeActivity;
import com.pelrizo.animetv.downloads.NotificationReceiver;
import com.pelrizo.group.animetv.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Integer, String> {
    private Context context;
    private NotificationManager notificationManager;
    private Notification.Builder builder;
    private int notificationId;
    private String url;
    private String title;
    /**
     * Starts empty, so if file creation fails in onPreExecute, opening the output stream fails too
     * and the task ends with a null result.
     */
    private String filePath = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            filePath = AnimeStorage.getInstance(context).createDownloadFile(title,".mp4").getPath();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel ids are per notification id; id 7 gives "Channel-7". The local title shadows
            // the field and serves only as the channel's display name, so this.title is used below
            // for the real title.
            String id = "Channel-" + notificationId;
            String title = "Channel-" + this.title;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            // Khởi tạo builder và cấu hình
            builder = new Notification.Builder(context);

            // Xử Lý tắt thông báo
            Intent intentDelete = new Intent();
            intentDelete.putExtra("id", notificationId);
            intentDelete.putExtra("title", this.title);
            intentDelete.putExtra("pathVideo", filePath);
            // The explicit class routes this broadcast to NotificationReceiver. The extras give it
            // the notification id, the title and the output file's path.
            intentDelete.setAction("com.ani.datota.animetv.CANCEL_ACTION");
            intentDelete.setClass(context, NotificationReceiver.class);

            String contentTitle = "";
            if(this.title != null && !this.title.isEmpty()){
                // Example: a 20-character title shows its first 15 characters plus "...". A
                // 6-character title is shown whole with "..." added. A null or empty title leaves
                // the content title empty.
                contentTitle = this.title.substring(0, Math.min(15, this.title.length())) + "...";
            }
            // The request code is the notification id, so each download keeps its own cancel
            // PendingIntent and extras.
            builder.setSmallIcon(R.drawable.logo_app).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_app)).setContentTitle(contentTitle).setContentText("Tải về").setPriority(Notification.PRIORITY_MAX)
                    .addAction(R.drawable.ic_notification_cancel, "Hủy", PendingIntent.getBroadcast(context, notificationId, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(id);
            }
        } catch (Exception e){
            e.printStackTrace();
        }


    }



    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream outputStream = null;
        try {
            // HttpURLConnection.getInputStream throws for HTTP error statuses, so those end in the
            // catch and the task returns null.
            URL localURL = new URL(url);
            connection = (HttpURLConnection) localURL.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileSize = connection.getContentLength();
            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            outputStream = new FileOutputStream(filePath);

            byte data[] = new byte[8192];
            long total = 0;

            int count = 0;
            // number of chunks read since the last notification update
            int chunksSinceUpdate = 0;
            while((count = input.read(data)) != -1){
                total += count;
                outputStream.write(data, 0, count);
                // Updates on every sixth chunk, so at most 6 × 8192 = 49152 bytes arrive between
                // notification updates. An unknown size (-1 or 0) shows a bar without a percentage.
                if(++chunksSinceUpdate > 5){
                    // total * 100 is computed in long arithmetic, so it does not wrap for files
                    // over about 21 MB as int math would. Example: 49,152 bytes of 1,000,000 gives
                    // 4,915,200 / 1,000,000 = 4%.
                    int percentComplete = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;
                    builder.setProgress(100, percentComplete, fileSize <= 0);
                    builder.setContentText(fileSize > 0 ? "Đang tải " + percentComplete + "%" : "Đang tải");
                    notificationManager.notify(notificationId, builder.build());
                    chunksSinceUpdate = 0;
                }
                // Checked after each chunk is written, so a cancelled task stops within one read.
                // AsyncTask then calls onCancelled instead of onPostExecute, so the "OK" returned
                // below never reaches showResult.
                if(this.isCancelled()){
                    break;
                }
            }
            outputStream.flush();
            outputStream.close();
            input.close();
            // Any non-null result counts as success in showResult.
            return "OK";
        } catch (Exception e){
            Log.e("Downloader", "ERROR: " + e.toString());
            e.printStackTrace();
        } finally {
            // A second close after the normal one has no effect. These guards matter on the
            // exception path, where the streams can still be open.
            try { if(outputStream != null) outputStream.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if(input != null) input.close(); } catch (Exception e) { e.printStackTrace(); }
            if(connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A progress update posted after the cancel action cleared the notification is removed.
        notificationManager.cancel(notificationId);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
    /**
     * Called from onPostExecute on the UI thread. A new builder drops the cancel action and the
     * progress bar. Notifying with the same notificationId replaces the progress notification in
     * place.
     */
    protected void showResult(String result) {
        super.onPostExecute(result);
        try {
            String id = "Channel-" + notificationId;
            String title = "Channel-" + this.title;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            String contentTitle = this.title;
            builder = new Notification.Builder(context);
            // The content intent opens DownloadAnimeActivity. With request code 0 and
            // FLAG_UPDATE_CURRENT, every finished download shares one PendingIntent.
            builder.setSmallIcon(R.drawable.logo_app).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_app)).setContentTitle(contentTitle).setContentText("Tải về")
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, DownloadAnimeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(id);
            }

            if(result != null){
                builder.setContentText("Tải về thành công");
                builder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, builder.build());
                Toast.makeText(context, "Tải về " + this.title + " thành công", Toast.LENGTH_SHORT).show();
                // Scanning adds the finished file to the media store so it shows up in media
                // queries.
                MediaScannerConnection.scanFile(context, new String[] {filePath}, null, null);
            } else {
                builder.setContentText("Tải về thất bại");
                builder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, builder.build());
                Toast.makeText(context, "Tải về thất bại", Toast.LENGTH_SHORT).show();
                // A null result means the download threw, so the partly written file is removed.
                AnimeStorage.deleteFile(filePath);
            }
        } catch (Exception e){
            Log.e("Downloader", "ERROR: " + e.toString());
            e.printStackTrace();
            // If building the notification itself throws, a failed download still gets its toast
            // and file deletion; a successful one only logs.
            if(result == null){
                Toast.makeText(context, "Tải về thất bại", Toast.LENGTH_SHORT).show();
                AnimeStorage.deleteFile(filePath);
            }
        }
    }

    /**
     * No work happens here. context must stay usable until onPostExecute, since onPreExecute and
     * showResult use it for storage, notifications and toasts.
     */
    public DownloadTask(Context context, int id, String title, String url){
        super();
        this.context = context;
        this.notificationId = id;
        this.title = title;
        this.url = url;
    }
}
