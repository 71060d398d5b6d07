/*
 * Lists downloaded videos in a two-column grid and lets the user play, sort, delete one, or delete
 * all. LocalVideoLoader fills the shared downloads list off the main thread and reports through
 * onLoadingStarted and onLoadingFinished; the adapter is created on the first finish. Each Movie's
 * getThumbnail value is used as the video file path for playing and deleting, and its getUrl value
 * is parsed as a long for sorting. Deletes run as AsyncTasks on the thread pool and update the
 * progress bar and adapter in onPostExecute. The "type_player" preference picks an external player
 * when it is 0 and PlayOfflineActivity otherwise.
 */
package com.pelrizo.animetv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.animetv.watchings.PlayOfflineActivity;
import com.pelrizo.group.animetv.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import unnamed.ActionListener;
import unnamed.AnimeStorage;
import unnamed.AppUtils;
import unnamed.DownloadedVideoAdapter;
import unnamed.LifecycleListener;
import unnamed.LocalVideoLoader;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.SiteConfig;

public class DownloadAnimeActivity extends AppCompatActivity implements View.OnClickListener, ActionListener, LifecycleListener, MenuListener {

    /**
     * Null until the first onLoadingFinished, so every notify call checks it first.
     */
    private DownloadedVideoAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Created in loadDownloads and passed to both the loader and the adapter. Sorting, single
     * removal and delete-all change this instance in place and then call notifyDataSetChanged.
     */
    private ArrayList<Movie> downloads;
    private ImageView backButton;
    private ImageView deleteButton;
    private FontTextView titleView;
    private LinearLayout titleLayout;
    private RelativeLayout mainLayout;
    private SharedPreferences preferences;
    private LinearLayout adsBanner;
    /**
     * Index of the checked sort item: 0 puts larger getUrl numbers first, 1 puts smaller first. It
     * starts at 0, so choosing item 0 before any other choice changes nothing.
     */
    private int sortOrder = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyDisplayMode(this);

        setContentView(R.layout.activity_favorite_movie);

        // initViews must run first, because loadDownloads and applyNightTheme use the views it
        // looks up.
        initViews();
        loadDownloads();
        setClickListeners();
        applyNightTheme();
    }

    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Bottom sheet with two rows; each row dismisses the sheet before opening its own dialog.
     */
    private void showOptionsMenu() {

        View sheetView = this.getLayoutInflater().inflate(R.layout.dialog_option_download, null);
        BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(sheetView);

        LinearLayout layoutSort = (LinearLayout) sheetView.findViewById(R.id.lnSort);
        LinearLayout layoutDelete = (LinearLayout) sheetView.findViewById(R.id.lnDelete);

        layoutSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sheetDialog.dismiss();
                showSortDialog();
            }
        });

        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sheetDialog.dismiss();
                confirmDeleteAll();
            }
        });

        // The sheet's parent is the dialog's bottom-sheet container after setContentView. Setting
        // the peek height to the sheet's measured height when it shows opens the whole sheet at
        // once.
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mBehavior.setPeekHeight(sheetView.getHeight());
            }
        });

        sheetDialog.show();
    }

    /**
     * Confirms before deleting the whole anime directory. The night theme swaps in a builder with
     * the night style before the dialog is set up.
     */
    private void confirmDeleteAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (SiteConfig.themeIndex == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.delete_downloaded))
                .setMessage(R.string.are_you_delete_downloaded);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The task runs only when the list has items; an empty list just shows a toast,
                // and the dialog is dismissed either way.
                if (downloads != null && downloads.size() > 0) {
                    final DeleteAllTask deleteAllTask = new DeleteAllTask();
                    deleteAllTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    Toast.makeText(DownloadAnimeActivity.this, "Bạn không có bộ phim nào", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The items array order matches the switch cases below: index 0 is sort_last and index 1 is
     * sort_oldest.
     */
    private void showSortDialog() {

        final String[] items = {getResources().getString(R.string.sort_last), getResources().getString(R.string.sort_oldest)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (SiteConfig.themeIndex == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        }

        builder.setTitle(R.string.sort_anime)
                .setSingleChoiceItems(items, sortOrder, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Choosing the item that is already checked only dismisses the dialog.
                        if (sortOrder != item) {

                            sortOrder = item;


                            if (null != downloads && downloads.size() > 0) {

                                switch (item) {

                                    case 0:

                                        // Descending by the number parsed from getUrl: for "100"
                                        // and "200", compare returns +1, so "200" comes first.
                                        Collections.sort(downloads, new Comparator<Movie>() {

                                            @Override
                                            public int compare(Movie movie1, Movie movie2) {

                                                if (Long.parseLong(movie1.getUrl()) > Long.parseLong(movie2.getUrl())) {

                                                    return -1;
                                                } else if (Long.parseLong(movie1.getUrl()) < Long.parseLong(movie2.getUrl())) {
                                                    return +1;
                                                } else {

                                                    return 0;
                                                }
                                            }
                                        });
                                        break;
                                    case 1:
                                        // Ascending mirror of case 0: "100" comes before "200".
                                        Collections.sort(downloads, new Comparator<Movie>() {

                                            @Override
                                            public int compare(Movie movie1, Movie movie2) {

                                                if (Long.parseLong(movie1.getUrl()) > Long.parseLong(movie2.getUrl())) {

                                                    return +1;
                                                } else if (Long.parseLong(movie1.getUrl()) < Long.parseLong(movie2.getUrl())) {
                                                    return -1;
                                                } else {

                                                    return 0;
                                                }
                                            }
                                        });
                                        break;
                                }

                                // The list can be sorted before loading finishes, when no adapter
                                // exists yet; the adapter later picks up the sorted list.
                                if (adapter != null) {

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        dialog.dismiss();
                    }
                })

                .setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvVideoNew);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleView = (FontTextView) findViewById(R.id.tvTitle);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
        deleteButton = (ImageView) findViewById(R.id.ivDelete);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);

        // Two columns. With a view cache size of 0, off-screen items go straight back to the
        // shared recycled pool.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        deleteButton.setImageResource(R.drawable.i_more_white);
        deleteButton.setVisibility(View.VISIBLE);
    }

    public void loadDownloads() {
        // The preferences are read later for "type_player"; a missing key defaults to 1, which
        // opens PlayOfflineActivity.
        preferences = getSharedPreferences("Anime365", MODE_PRIVATE);
        titleView.setText(R.string.download_title_up);
        downloads = new ArrayList<>();
        // The loader fills downloads and calls this activity back as its lifecycle listener.
        LocalVideoLoader videoLoader = new LocalVideoLoader(this, downloads, this);
        videoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AppUtils.showAdmobBanner(this, adsBanner);
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ivDelete shows the "more" icon set in initViews and opens the options sheet, not a
        // direct delete.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivDelete:
                showOptionsMenu();
                break;
        }
    }

    /**
     * Same branching as onPrimaryAction.
     */
    @Override
    public void onItemOpen(Movie movie) {

        // Value 0 sends the file to an external app. Any exception from startActivity, such as no
        // app matching the intent, is shown as a toast.
        if (preferences.getInt("type_player", 1) == 0) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movie.getThumbnail()));
                // setDataAndType replaces the URI given to the constructor and adds the video/mp4
                // type, which is what apps register for.
                intent.setDataAndType(Uri.parse(movie.getThumbnail()), "video/mp4");
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {

            // The Movie travels as an extra, so it must be Serializable or Parcelable for putExtra
            // to accept it.
            Intent intent = new Intent(this, PlayOfflineActivity.class);
            intent.putExtra("video", movie);
            startActivity(intent);
        }
    }

    /**
     * Intentionally empty; this screen opens items only through onItemOpen and onPrimaryAction.
     */
    @Override
    public void onItemOpenWithView(Movie movie, View simpleImageView) {

    }

    @Override
    public void onLoadingStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The first callback creates and attaches the adapter; later callbacks only refresh it.
     */
    @Override
    public void onLoadingFinished() {
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        } else {

            adapter = new DownloadedVideoAdapter(this, downloads, this, this);
            recyclerView.setAdapter(adapter);
        }

        // An empty result shows a toast and leaves the grid empty.
        if (downloads == null || downloads.size() <= 0) {

            Toast.makeText(this, R.string.not_video_downloaded, Toast.LENGTH_SHORT).show();
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPrimaryAction(final Movie movie, int position) {


        if (preferences.getInt("type_player", 1) == 0) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movie.getThumbnail()));
                intent.setDataAndType(Uri.parse(movie.getThumbnail()), "video/mp4");
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {

            Intent intent = new Intent(this, PlayOfflineActivity.class);
            intent.putExtra("video", movie);
            startActivity(intent);
        }
    }

    /**
     * Asks before deleting one video; the night theme swaps in a night-styled builder.
     */
    @Override
    public void onSecondaryAction(final Movie movie, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (SiteConfig.themeIndex == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.delete_downloaded))
                .setMessage(R.string.are_you_delete_downloaded_video);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item leaves the list at once, and the adapter is refreshed when
                // DeleteVideoTask finishes. The file path from getThumbnail is the task's only
                // parameter.
                downloads.remove(movie);
                final DeleteVideoTask deleteVideoTask = new DeleteVideoTask();
                deleteVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Deletes the single file path passed to execute, with the progress bar shown while it runs.
     */
    class DeleteVideoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            return deleteFile(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            onDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the result of File.delete. If an exception is thrown it is printed and null is
         * returned.
         */
        protected Boolean deleteFile(String... folder) {

            try {

                File file = new File(folder[0]);
                return file.delete();
            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        protected void onDeleteResult(Boolean result) {

            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // true shows the success string; false shows the failure toast.
            if (result) {

                Toast.makeText(DownloadAnimeActivity.this, R.string.delete_downloaded_success, Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(DownloadAnimeActivity.this, "Xóa anime thất bại. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the whole anime directory. deleteFailed is written in doInBackground and read in
     * onDeleteAllResult; AsyncTask makes writes in doInBackground visible to onPostExecute.
     */
    class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays false unless deleteDirectory throws an IOException.
         */
        private boolean deleteFailed;

        @Override
        protected Void doInBackground(Void... voids) {

            return deleteAllFiles(voids);
        }

        @Override
        protected void onPostExecute(Void result) {

            onDeleteAllResult(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Void deleteAllFiles(Void... folder) {

            // Removes the whole anime directory recursively. An IOException is printed and
            // reported to the user as a failure.
            File dir = new File(AnimeStorage.getInstance(DownloadAnimeActivity.this).getAnimeDir());
            try {

                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                e.printStackTrace();
                deleteFailed = true;
            }

            return null;
        }

        /**
         * Called from onPostExecute on the UI thread, where it hides the progress bar and updates
         * the list.
         */
        protected void onDeleteAllResult(Void result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            // On failure the list and adapter are left untouched and the failure toast is shown.
            if (deleteFailed) {
                Toast.makeText(DownloadAnimeActivity.this, "Xóa anime thất bại. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
                return;
            }

            // The list is cleared on the UI thread, only after the directory delete succeeded.
            downloads.clear();

            // The adapter may still be null if delete-all finished before loading did; the cleared
            // list is what it will show once created.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            Toast.makeText(DownloadAnimeActivity.this, R.string.delete_all_downloaded_success, Toast.LENGTH_SHORT).show();
        }
    }

}
