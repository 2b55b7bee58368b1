/*
 * Shows the playlist tab of the home screen: five fixed built-in playlist tiles, a button that
 * creates a new playlist, and a grid of the user's own playlists. A loader asks AudioProvider for
 * the playlists and passes them through onLoadFinished into PlAdapter, which fills the grid. While
 * resumed, the fragment is also registered with AudioProvider as a listener, and each add, remove
 * or update callback just redraws the grid. Click listeners are set in onResume, after
 * onCreateView has found the views, and most are removed again in onPause. Taps open a playlist,
 * long presses open a menu of actions, and the create and rename dialogs stay open until the
 * entered title is accepted.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.other.ArrayLoader;
import cz.dalvenex.core.other.ExpandableGridView;
import cz.dalvenex.core.other.INotifyAble;
import cz.dalvenex.core.other.Utils;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class HomePlaylistFragment extends AbstractTabFragment implements LoaderManager.LoaderCallbacks<ArrayList<Playlist>>, INotifyAble<Playlist> {
    /**
     * The shared ImageLoader.getInstance() object, fetched once in onCreate; PlAdapter uses it to
     * load each row's cover image.
     */
    private ImageLoader imageLoader;
    private View view = null;
    private PlAdapter mAdapter;
    /**
     * Static, so the one fragment handed out by newInstance, and the adapter it owns, outlive
     * every view that onCreateView builds.
     */
    private static HomePlaylistFragment sInstance;
    private Button mCreatePlaylistButton;
    private ExpandableGridView mCustomPlaylistView;
    private View mAllPlaylist;
    private View mFavourites;
    private View mMostPlayed;
    private View mRecentlyAdded;
    private View mLastPlayed;

    /**
     * Creates the fragment lazily on the first call and returns that same object on every later
     * call, so all callers share one instance.
     */
    public static AbstractTabFragment newInstance() {
        if (sInstance == null) {
            sInstance = new HomePlaylistFragment();
        }

        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // The adapter is made once per fragment and attached to the grid again in each
        // onCreateView, so its list survives the view being rebuilt.
        mAdapter = new PlAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_playlist, container, false);
        mAllPlaylist = view.findViewById(R.id.all_playlist_image);
        mFavourites = view.findViewById(R.id.favourite_image);
        mMostPlayed = view.findViewById(R.id.most_played_image);
        mLastPlayed = view.findViewById(R.id.last_played);
        mRecentlyAdded = view.findViewById(R.id.recently_added);
        mCreatePlaylistButton = (Button) view.findViewById(R.id.create_playlist_button);

        mCustomPlaylistView = (ExpandableGridView) view.findViewById(R.id.custom_playlist);
        // From here on, the grid reads its rows through PlAdapter.getCount and getView.
        mCustomPlaylistView.setAdapter(mAdapter);

        return view;
    }

    /**
     * The playlist argument is not used here, nor in removeItem or updateItem;
     * notifyDataSetChanged only redraws from the adapter's current list, which only setData
     * replaces.
     */
    @Override
    public void addItem(Playlist p) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void removeItem(Playlist p) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateItem(Playlist p) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeNotifyAbleListener in onPause, so AudioProvider calls addItem,
        // removeItem and updateItem only while the fragment is resumed.
        AudioProvider.getInstance().registerNotifyAbleListener(this);
        // The loader id belongs to the activity's loader manager, so it must not clash with other
        // loaders in that activity. onPause destroys it, so every resume loads the playlists
        // again.
        getActivity().getSupportLoaderManager().initLoader(AudioProvider.Loaders.CUSTOM_PLAYLIST_LOADER, null, this);


        // The tiles are the fields filled in onCreateView, which runs before onResume, so they are
        // not null here; each tile gets a tap handler that opens its playlist and a long-press
        // handler that opens the built-in menu.
        mAllPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The built-in playlists use the fixed Playlist.Types ids. Favourites instead takes its
                // id from AudioProvider.
                goToPlaylist(Playlist.Types.ALL_ID, getResources().getText(R.string.all).toString());
            }
        });
        mAllPlaylist.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                createPremadeDialogBox(Playlist.Types.ALL_ID);
                // Returning true marks the long press as handled, so no ordinary click is
                // delivered after it.
                return true;
            }
        });

        mRecentlyAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPlaylist(Playlist.Types.RECENTLY_ADDED_ID, getResources().getText(R.string.recently_added).toString());
            }
        });
        mRecentlyAdded.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                createPremadeDialogBox(Playlist.Types.RECENTLY_ADDED_ID);
                return true;
            }
        });

        mLastPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPlaylist(Playlist.Types.LAST_PLAYED_ID, getResources().getText(R.string.last_played).toString());
            }
        });
        mLastPlayed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                createPremadeDialogBox(Playlist.Types.LAST_PLAYED_ID);
                return true;
            }
        });

        mFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favourites id is asked for at click time rather than cached, so it is
                // whatever AudioProvider reports at that moment.
                goToPlaylist(AudioProvider.getInstance().getFavouritesId(), getResources().getText(R.string.favourites).toString());
            }
        });
        mFavourites.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                createPremadeDialogBox(AudioProvider.getInstance().getFavouritesId());
                return true;
            }
        });

        mMostPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPlaylist(Playlist.Types.MOST_PLAYED_ID, getResources().getText(R.string.most_played).toString());
            }
        });
        mMostPlayed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                createPremadeDialogBox(Playlist.Types.MOST_PLAYED_ID);
                return true;
            }
        });

        mCreatePlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the title dialog; a playlist is created only when the Save button's check
                // passes.
                createPlaylist();
            }
        });
        mCustomPlaylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition goes through PlAdapter.getItem, so position i is the i-th
                // entry of the adapter's own list.
                Playlist p = (Playlist) adapterView.getItemAtPosition(i);
                goToPlaylist(p.id, p.name);
            }
        });
        mCustomPlaylistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Playlist p = (Playlist) adapterView.getItemAtPosition(i);
                // Custom playlists get the full five-action menu, unlike the built-in tiles, which
                // only offer Play.
                createCustomDialogBox(p.id);
                return true;
            }
        });
    }

    @Override
    public Loader<ArrayList<Playlist>> onCreateLoader(int i, Bundle bundle) {
        // The loader's worker fetches the full playlist list from AudioProvider; onLoadFinished
        // then receives that list.
        return new ArrayLoader<Playlist>(getActivity()) {
            @Override
            public ArrayList<Playlist> loadInBackground() {
                Utils.log(getClass(), "creating loader ");
                return AudioProvider.getInstance().getPlaylists();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Playlist>> arrayListLoader, ArrayList<Playlist> playlists) {
        Utils.log(getClass(), "setting new data ");
        // setData copies the list into the adapter and notifies the grid, so it redraws with the
        // new playlists.
        mAdapter.setData(playlists);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Playlist>> arrayListLoader) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. The loader is destroyed as
        // well.
        AudioProvider.getInstance().removeNotifyAbleListener(this);
        // Destroying the loader here means the next onResume's initLoader creates a fresh one
        // through onCreateLoader.
        getActivity().getSupportLoaderManager().destroyLoader(AudioProvider.Loaders.CUSTOM_PLAYLIST_LOADER);


        // Removes listeners set in onResume; the next onResume sets all of them again.
        mAllPlaylist.setOnClickListener(null);
        mMostPlayed.setOnClickListener(null);
        mFavourites.setOnClickListener(null);
        mCreatePlaylistButton.setOnClickListener(null);
        mCustomPlaylistView.setOnItemClickListener(null);

        mCustomPlaylistView.setOnItemClickListener(null);
        mCustomPlaylistView.setOnItemLongClickListener(null);
    }

    private void createCustomDialogBox(final int id) {
        // Builds the menu for a custom playlist; id is final so the click handlers below can still
        // use it after this method returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // which is the index of the item chosen from R.array.dialog_playlist_custom, so the
        // DialogOptions values must follow that array's order: 0 Play, 1 Add songs, 2 Rename, 3
        // Clear, 4 Remove.
        builder.setItems(R.array.dialog_playlist_custom, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogOptions.PLAY:
                        startPlaying(id);
                        break;
                    case DialogOptions.ADD_SONGS:
                        modifyPlaylist(id);
                        break;
                    case DialogOptions.RENAME:
                        renamePlaylist(id);
                        break;
                    case DialogOptions.CLEAR_PLAYLIST:
                        clearPlaylist(id);
                        break;
                    case DialogOptions.REMOVE:
                        // Deleting goes through a confirmation dialog, and removePlaylist is
                        // called only from its confirm callback; the grid then changes through the
                        // listener callbacks.
                        Utils.confirmationDialog(getActivity(), R.string.really_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AudioProvider.getInstance().removePlaylist(id);
                            }
                        });
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void clearPlaylist(final int id) {
        // Clearing asks for the same confirmation as deleting, and AudioProvider.clearPlaylist
        // runs only once the user confirms.
        Utils.confirmationDialog(getActivity(), R.string.really_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AudioProvider.getInstance().clearPlaylist(id);
            }
        });
    }

    private void createPremadeDialogBox(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Built-in playlists use R.array.dialog_playlist_special; only index 0, PLAY, has a case,
        // so picking any other item closes the menu and does nothing.
        builder.setItems(R.array.dialog_playlist_special, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogOptions.PLAY:
                        startPlaying(id);
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void startPlaying(int id) {
        // Plays the playlist with -1 and 0 as the other two arguments of the three-argument form.
        startPlaying(id, -1, 0);
    }

    private void renamePlaylist(final int id) {
        final EditText playlistTitle = new EditText(getActivity());
        // The playlist's current name is loaded so the text field starts with it and
        // renamePlaylist gets the Playlist object itself.
        final Playlist pl = AudioProvider.getInstance().getPlaylistInfo(id, 0, "");
        playlistTitle.setText(pl.name);
        // The OK button is given no listener here because a listener set through the builder would
        // close the dialog on every click; its real handler is attached in onShow, since getButton
        // returns null until the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename)
                .setView(playlistTitle)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = playlistTitle.getText().toString().trim();
                        // An empty trimmed title is rejected before renamePlaylist is called, and
                        // a false result from renamePlaylist is rejected too; either way the
                        // dialog stays open and a toast is shown. For example, "  " trims to ""
                        // and only the toast appears.
                        if (title.equals("") || !AudioProvider.getInstance().renamePlaylist(pl, title)) {
                            Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_LONG).show();
                            Utils.log(getClass(), "err");
                        } else {
                            // The dialog is closed by hand only here, once the rename has
                            // succeeded.
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void createPlaylist() {
        final EditText playlistTitle = new EditText(getActivity());
        // Uses the same deferred-button pattern as renamePlaylist, so invalid input keeps the
        // dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_playlist)
                .setView(playlistTitle)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String title = playlistTitle.getText().toString().trim();
                        Playlist p = null;
                        // The assignment sits inside the condition: createPlaylist runs only for a
                        // non-empty title, and a null result counts as invalid input, so p is
                        // always non-null in the else branch.
                        if (title.equals("") || (p = AudioProvider.getInstance().createPlaylist(title)) == null) {
                            Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_LONG).show();
                        } else {
                            // After creation the user is taken straight to the song editor for the
                            // new playlist, and only then is the dialog closed.
                            modifyPlaylist(p.id);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void modifyPlaylist(int id) {
        Bundle b = new Bundle();
        // The id is passed to the edit screen in the Bundle under the "playlist_id" key; it is
        // shared by the Add songs menu action and new-playlist creation.
        b.putInt("playlist_id", id);
        gotoFragment(HomeScreen.Frame.editPlaylist, b);
    }

    /**
     * Item indexes for the long-press menus; PLAY is shared by both the custom and the built-in
     * menu.
     */
    private static class DialogOptions {
        public static final int PLAY = 0;
        public static final int ADD_SONGS = 1;
        public static final int RENAME = 2;
        public static final int CLEAR_PLAYLIST = 3;
        public static final int REMOVE = 4;
    }

    /**
     * Keeps its own playlists list instead of ArrayAdapter's internal storage, which is why
     * getCount and getItem are overridden to read that list; the 0 passed to super is a layout id
     * that is never used, because getView inflates playlist_item itself.
     */
    class PlAdapter extends ArrayAdapter<Playlist> {
        private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        private LayoutInflater mInflater;

        public PlAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public Playlist getItem(int position) {
            // Throws for a position outside 0 to getCount() - 1, as ArrayList.get does.
            return playlists.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated once and its child views are cached in a
            // ViewHolder stored as the tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.playlist_item, parent, false);
                holder = new ViewHolder();
                holder.mCover = (ImageView) convertView.findViewById(R.id.cover_image);
                holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Playlist p = getItem(position);
            holder.mTitle.setText(p.name);
            int cover;

            if ((cover = AudioProvider.getInstance().getCoverIdFromFirstSongOfPlaylist(p.id)) > 0) {
                imageLoader.displayImage("content://media/external/audio/albumart/" + cover, holder.mCover, Utils.getDefaultImageLoaderOptions());
            } else {
                // A recycled row may still show, or be loading, another playlist's cover.
                imageLoader.cancelDisplayTask(holder.mCover);
                holder.mCover.setImageResource(R.drawable.playlist);
            }

            return convertView;
        }

        public void setData(ArrayList<Playlist> data) {
            // Clears and refills the adapter's own list, so later changes to the list that was
            // passed in do not alter the rows.
            playlists.clear();
            playlists.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Caches one row's cover and title views so getView can rebind a recycled row without
         * searching its layout again.
         */
        class ViewHolder {
            ImageView mCover;
            TextView mTitle;
        }
    }
}
