/*
 * Shows the device's albums as a list in a home tab, fed by a cursor loader from AudioProvider.
 * onResume starts the loader and attaches the click handlers, and onPause removes both. Loader
 * results swap the cursor in AlbumsAdapter, which binds title, artist, song count and a cover
 * image that ImageLoader fetches from the album-art URI. A tap opens the album's playlist, and a
 * long press opens a dialog that plays or deletes the album.
 */
package cz.dalvenex.core.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.other.Utils;

@SuppressWarnings("javadoc")
public class HomeAlbumsFragment extends AbstractTabFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static HomeAlbumsFragment sInstance;
  
  private ListView mAlbumListView;
  
  private AlbumsAdapter mAdapter;
  
  private ImageLoader imageLoader;
  
  public HomeAlbumsFragment() {
  }
  
  /**
   * Hands out one shared instance: the first call creates it and every later call returns that
   * same object.
   */
  public static AbstractTabFragment newInstance() {
    if (sInstance == null) {
      sInstance = new HomeAlbumsFragment();
    }
    return sInstance;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageLoader = ImageLoader.getInstance();
    // The adapter starts with no cursor and flags 0, so it registers no content observer, and
    // fresh data arrives only through onLoadFinished. Because it is made in onCreate, it outlives
    // view re-creation and is attached again to each new list.
    mAdapter = new AlbumsAdapter(getActivity(), null, 0);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mAlbumListView = (ListView) inflater.inflate(R.layout.fragment_home_list, container, false);
    mAlbumListView.setAdapter(mAdapter);
    return mAlbumListView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Loader ids live in the activity's loader manager, which the tabs share: albums, artists
    // and genres each use their own Loaders id. The ids must stay distinct. The loader is started
    // here and destroyed in onPause.
    getActivity().getSupportLoaderManager().initLoader(AudioProvider.Loaders.ALBUM_LOADER, null, this);
    mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        // Column 0 is the album id, which also keys the cover URI, and column 1 is the title.
        goToPlaylist(Playlist.Types.ALBUMS, c.getString(1), c.getInt(0));
      }
    });
    mAlbumListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read now: the list's cursor moves on or is replaced while the dialog is open.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        final int albumId = c.getInt(0);
        final String album = c.getString(1);
        createCustomDialogBox(new DialogButton() {
          
          @Override
          public void clickedPlay() {
            startPlaying(Playlist.Types.ALBUMS, -1, albumId, album);
          }
          
          @Override
          public void clickedDelete() {
            AudioProvider.getInstance().deleteAlbum(albumId);
          }
        });
        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
      }
    });
  }
  
  @Override
  public void onPause() {
    super.onPause();
    mAlbumListView.setOnItemClickListener(null);
    mAlbumListView.setOnItemLongClickListener(null);
    getActivity().getSupportLoaderManager().destroyLoader(AudioProvider.Loaders.ALBUM_LOADER);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return AudioProvider.getInstance().getAlbums();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // changeCursor closes the previous cursor after switching to the new one.
    mAdapter.changeCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Dropping the cursor keeps the adapter from reading one that the loader is about to close.
    mAdapter.changeCursor(null);
  }
  
  private class AlbumsAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;

    public AlbumsAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
      return mInflater.inflate(R.layout.album_row, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // newView sets no tag, so the holder is built on a row's first bind and reused whenever that
      // row is recycled, which saves the findViewById lookups.
      ViewHolder holder = (ViewHolder) view.getTag();
      if (holder == null) {
        holder = new ViewHolder();
        holder.album = (TextView) view.findViewById(R.id.album);
        holder.coverAlbum = (ImageView) view.findViewById(R.id.cover_image);
        holder.artist = (TextView) view.findViewById(R.id.interpret);
        holder.songCount = (TextView) view.findViewById(R.id.song_count);
        view.setTag(holder);
      }
      setData(cursor, holder);
    }
    
    private void setData(Cursor c, ViewHolder holder) {
      holder.album.setText(c.getString(1));
      holder.artist.setText(c.getString(2));
      holder.songCount.setText(getResources().getText(R.string.songs) + " " + String.valueOf(c.getInt(3)));
      imageLoader.displayImage("content://media/external/audio/albumart/" + c.getInt(0), holder.coverAlbum, Utils.getDefaultImageLoaderOptions());
    }
    
  }
  
  /**
   * Caches a row's child views; being static, it holds no reference to the fragment.
   */
  private static class ViewHolder {
    TextView album;
    ImageView coverAlbum;
    TextView artist;
    TextView songCount;
  }
}
