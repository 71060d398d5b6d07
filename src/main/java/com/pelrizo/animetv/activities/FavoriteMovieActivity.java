/*
 * Shows the locally stored favorite movies in a three-column grid and lets the user delete them
 * all, push the list to Firestore, or pull the server copy back and merge it. onCreate sets up the
 * views, starts a background read from AnimeDatabase into the shared favorites list, and registers
 * the click handlers. The grid adapter is built once around that list and is afterwards only told
 * to refresh. Each delete, upload or download passes through a confirmation AlertDialog, reached
 * from the options bottom sheet or from the empty-state download button. Upload turns the whole
 * list into one JSON string, and download parses that string back and adds only movies not already
 * stored locally.
 */
package com.pelrizo.animetv.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MovieListAdapter;
import unnamed.AnimeDatabase;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.SiteConfig;
import unnamed.AppUtils;

/**
 * Grid of favorite movies kept in AnimeDatabase, with upload and download of the whole list to
 * the Firestore collection "AnimeFavorite", one document per user id.
 */
public class FavoriteMovieActivity extends AppCompatActivity implements View.OnClickListener,
        MenuListener {

    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    /**
     * Shown while the background load and each Firestore request run; every completion path of
     * those hides it again.
     */
    private ProgressBar progressBar;
    /**
     * Created in loadData and from then on cleared and refilled in place rather than reassigned,
     * so the loader, the dialogs, the download merge and the adapter all work on the same
     * instance.
     */
    private ArrayList<Movie> favorites;
    /**
     * Local favorites store: read by the background loader, wiped by delete-all and added to by
     * the download merge.
     */
    private AnimeDatabase favoriteStore;
    private FontTextView downloadButton;
    /**
     * Null until the first load or download finishes; whichever comes first creates it, and later
     * updates only call notifyDataSetChanged.
     */
    private MovieListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ImageView backButton;
    private FontTextView titleText;
    private RelativeLayout mainLayout;
    /**
     * Toolbar icon that initViews gives the more-options image; a tap opens the options bottom
     * sheet rather than deleting anything directly.
     */
    private ImageView deleteButton;
    private LinearLayout titleLayout;
    private LinearLayout adsBannerLayout;

    /**
     * initViews must run first, because loadData, setListeners and applyNightTheme all use the
     * view fields it fills.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_favorite_movie);
        initViews();
        loadData();
        setListeners();
        applyNightTheme();
    }

    private void applyNightTheme() {
        // themeIndex 1 selects the night colors; any other value keeps the layout's own colors.
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    /**
     * Dispatches on the identity of the clicked view; only the three views registered in
     * setListeners reach here, and any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            // The network is checked before the confirmation opens; offline, only a toast appears
            // and no dialog is shown.
            if(AppUtils.isNetworkAvailable(this)) {
                confirmDownload();
            } else {
                Toast.makeText(this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        } else if (v == deleteButton) {
            showOptionsDialog();
        } else if (v == backButton) {
            finish();
        }
    }

    public void initViews() {
        recyclerView = findViewById(R.id.rvVideoNew);
        progressBar = findViewById(R.id.pbLoading);
        emptyLayout = findViewById(R.id.lnDownloadAnime);
        downloadButton = findViewById(R.id.tvDownloadAnime);
        mainLayout = findViewById(R.id.rlMain);
        backButton = findViewById(R.id.ivBack);
        titleText = findViewById(R.id.tvTitle);
        titleLayout = findViewById(R.id.lnTitle);
        deleteButton = findViewById(R.id.ivDelete);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);

        // Three columns per row.
        layoutManager = new GridLayoutManager(this,3);
        recyclerView.setLayoutManager(layoutManager);
        // A cache size of 0 keeps no off-screen item views, so each item scrolled back in is
        // rebound by the adapter.
        recyclerView.setItemViewCacheSize(0);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // The empty-state area starts hidden; only the loader's empty result or a download outcome
        // makes it visible.
        emptyLayout.setVisibility(View.GONE);

        deleteButton.setImageResource(R.drawable.i_more_white);
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the store and an empty list, then reads the store off the main thread.
     * THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing it
     * on the default serial executor.
     */
    public void loadData() {
        titleText.setText("Ưa thích");
        favoriteStore = new AnimeDatabase(this);
        favorites = new ArrayList<>();
        new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AppUtils.showAdmobBanner(this, adsBannerLayout);
    }

    public void setListeners() {
        downloadButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * MenuListener callback; opens the detail screen for the movie, passing the tapped view along
     * to openDetail.
     */
    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        AppUtils.openDetail(this, movie, view);
    }

    /**
     * Left empty, so this variant of the callback does nothing on this screen.
     */
    @Override
    public void onItemOpen(Movie movie) {
    }

    /**
     * Reloads favorites from the store: onPreExecute shows the progress bar, doInBackground
     * refills the list off the main thread, and onPostExecute, back on the main thread, binds or
     * refreshes the adapter and handles the empty case.
     */
    class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Clearing instead of reassigning keeps the list instance that onPostExecute, the
                // dialogs and the adapter already use.
                if (favorites == null) {
                    favorites = new ArrayList<>();
                } else {
                    favorites.clear();
                }
                ArrayList<Movie> favoriteMovies = favoriteStore.getFavorites();
                favorites.addAll(favoriteMovies);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The first load creates the adapter; later runs only notify it of the new contents.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MovieListAdapter(FavoriteMovieActivity.this, favorites,
                        FavoriteMovieActivity.this);
                recyclerView.setAdapter(adapter);
            }
            // An empty list shows the no-favorite toast every time, whether or not a user is
            // signed in.
            if(favorites==null || favorites.size() <= 0) {
                Toast.makeText(FavoriteMovieActivity.this, R.string.no_favorite, Toast.LENGTH_SHORT).show();

                // Offer the server download only when a signed-in user is available
                if (SiteConfig.userAccount != null) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a bottom sheet with three rows; each row dismisses the sheet before opening its own
     * confirmation, and upload and download check the network again first.
     */
    private void showOptionsDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_option_favorite, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(FavoriteMovieActivity.this);
        dialog.setContentView(dialogView);

        final LinearLayout downloadLayout = dialogView.findViewById(R.id.lnDownload);
        final LinearLayout uploadLayout = dialogView.findViewById(R.id.lnUpload);
        LinearLayout deleteLayout = dialogView.findViewById(R.id.lnDelete);

        // Upload and download need a user from userAccount. Without it, only delete all is
        // offered.
        if (SiteConfig.userAccount == null) {
            downloadLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        } else {
            downloadLayout.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);
        }

        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(AppUtils.isNetworkAvailable(FavoriteMovieActivity.this)) {
                    confirmUpload();
                } else {
                    Toast.makeText(FavoriteMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                confirmDeleteAll();
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (AppUtils.isNetworkAvailable(FavoriteMovieActivity.this)) {
                    confirmDownload();
                } else {
                    Toast.makeText(FavoriteMovieActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The behavior belongs to the sheet container that holds dialogView, which is its parent
        // once setContentView has placed it in the dialog.
        final BottomSheetBehavior behavior =
                BottomSheetBehavior.from((View) dialogView.getParent());
        // The height is read when the dialog is shown rather than at build time, when the view has
        // not been measured yet; peeking at the full height opens the whole sheet at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                behavior.setPeekHeight(dialogView.getHeight());
            }
        });
        dialog.show();

    }

    /**
     * Two nearly identical dialogs differ by theme: with themeIndex 1 the night style is used and
     * an empty list closes without a message, otherwise the default style is used and an empty
     * list gets a toast.
     */
    private void confirmDeleteAll() {
        if (SiteConfig.themeIndex == 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteMovieActivity.this, R.style.AlertDialogStyleNight);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_favorite))
                    .setMessage(R.string.are_you_delete_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clears both the store and the in-memory list, then refreshes the
                            // grid; with an empty list nothing is touched.
                            if(favorites != null) {
                                if(favorites.size() > 0) {
                                    favoriteStore.clearFavorites();
                                    favorites.clear();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(FavoriteMovieActivity.this, R.string.delete_all_favorite_success, Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteMovieActivity.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_favorite))
                    .setMessage(R.string.are_you_delete_favorite);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(favorites != null && favorites.size() > 0) {
                                favoriteStore.clearFavorites();
                                favorites.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                Toast.makeText(FavoriteMovieActivity.this, R.string.delete_all_favorite_success, Toast.LENGTH_SHORT).show();
                            } else {

                                Toast.makeText(FavoriteMovieActivity.this, "Bạn không có bộ phim nào", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    private void confirmUpload() {
        // A default builder is made first and replaced by a night-styled one when themeIndex is 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (SiteConfig.themeIndex == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        }
        // Any themeIndex other than 0 takes the night icon, while the night style above is applied
        // only for 1.
        builder.setIcon(SiteConfig.themeIndex == 0 ?
                R.drawable.i_warning : R.drawable.i_warning_night)
                .setTitle(getString(R.string.upload_favorite))
                .setMessage(R.string.want_to_upload_favorite);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // On yes, the progress bar is shown and the current user id goes to uploadFavorites, whose
        // callbacks hide the bar again.
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is sent for an empty list, and a null user id closes the dialog
                        // without any message. userAccount is dereferenced unchecked here; the
                        // upload row is only visible when it is non-null.
                        if(favorites != null && favorites.size() > 0) {
                            if(SiteConfig.userAccount.getUid() != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                uploadFavorites(SiteConfig.userAccount.getUid());
                            }
                        } else {
                            Toast.makeText(FavoriteMovieActivity.this, R.string.no_favorite, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void confirmDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (SiteConfig.themeIndex == 1) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        }
        builder.setIcon(SiteConfig.themeIndex == 0 ?
                R.drawable.i_warning : R.drawable.i_warning_night)
                .setTitle(getString(R.string.download_favorite))
                .setMessage(R.string.want_to_download_favorite);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog closes before the request starts, and the empty-state area is
                        // hidden while it runs; downloadFavorites shows it again when the server
                        // has nothing or the request fails.
                        dialog.dismiss();
                        // userAccount is dereferenced unchecked. Both entry points, the
                        // empty-state button and the options sheet row, are only shown when
                        // userAccount is non-null.
                        if(SiteConfig.userAccount.getUid() != null) {
                            if (emptyLayout.getVisibility()==View.VISIBLE){
                                emptyLayout.setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            downloadFavorites(SiteConfig.userAccount.getUid());
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Writes one document keyed by the given user id, with a single field favorite holding the
     * whole list as a Gson JSON array string, for two movies something like [{...},{...}]. set
     * replaces the whole document, so the server copy becomes exactly the local list and entries
     * uploaded earlier but no longer local are dropped.
     */
    private void uploadFavorites(String accessToken) {
        Map<String, String> map = new HashMap<>();
        map.put("favorite", new Gson().toJson(favorites));

        FirebaseFirestore.getInstance().collection("AnimeFavorite").document(accessToken)
                .set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Firestore task listeners run on the main thread, so both callbacks can update
                // the progress bar and show toasts directly.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FavoriteMovieActivity.this, R.string.upload_favorite_success,
                        Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.GONE);
                Log.e("DATOTA", "ERROR: " + e.toString());
                Toast.makeText(FavoriteMovieActivity.this, R.string.upload_favorite_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Reads the user's document and merges its movies into the local list and store; nothing
     * already stored locally is removed or replaced.
     */
    private void downloadFavorites(String accessToken) {
        FirebaseFirestore.getInstance().collection("AnimeFavorite").document(accessToken)
                .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // A missing document means nothing was uploaded for this id; the else branch hides
                // the progress bar, shows the empty state and says so.
                if(documentSnapshot.exists()) {
                    if(favorites == null) {
                        favorites = new ArrayList<>();
                    }
                    try {
                        Map<String, Object> map = documentSnapshot.getData();
                        Gson gson = new Gson();
                        if(map != null && map.containsKey("favorite")) {
                            Object favorite = map.get("favorite");
                            // uploadFavorites stores the field as a JSON string, so toString
                            // returns that text; it is parsed as a JSONArray, and each element is
                            // read back into a Movie through Gson.
                            String favoriteString = favorite.toString();
                            if(!AppUtils.isNullOrEmpty(favoriteString)) {
                                JSONArray jsonArray = new JSONArray(favoriteString);
                                // Merge only server entries that are not stored locally yet
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Movie movie = gson.fromJson(jsonObject.toString(), Movie.class);
                                    if(movie != null) {
                                        // Thumbnail serves as the identity key, so downloading
                                        // twice adds nothing the second time. Example: local holds
                                        // A and the server holds A and B; only B is appended to
                                        // favorites and written to the store.
                                        if (!favoriteStore.isFavorite(movie.getThumbnail())) {
                                            favorites.add(movie);
                                            favoriteStore.addFavorite(movie);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // A parse error stops the merge at that element, keeping the movies already
                    // added, and the code still goes on here to refresh the grid and show the
                    // success toast. The adapter may not exist yet if the download finishes before
                    // the first background load.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new MovieListAdapter(FavoriteMovieActivity.this, favorites,
                                FavoriteMovieActivity.this);
                        recyclerView.setAdapter(adapter);
                    }

                    // Visibility follows the merged total, local plus newly added, not only what
                    // the server held.
                    if(favorites.size()>0) {
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_success,
                            Toast.LENGTH_SHORT).show();

                } else {
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(FavoriteMovieActivity.this,
                            "Bạn không có anime ưa thích nào trên server.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the local list and grid are left as they were; only the progress bar,
                // the empty-state area and a toast change.
                progressBar.setVisibility(View.GONE);
                if (emptyLayout.getVisibility() != View.VISIBLE) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                Toast.makeText(FavoriteMovieActivity.this, R.string.download_favorite_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

}
