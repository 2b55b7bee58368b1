/*
 * Shows the device's artists as a list in a home tab, loaded as a cursor through AudioProvider.
 * onResume starts the loader and sets the tap and long-press handlers, and onPause clears them and
 * destroys the loader. Each loaded cursor replaces the one in ArtistsAdapter, which binds name,
 * song count and a cover image whose album-art URI is built from column 0. A tap opens the
 * artist's playlist, and a long press offers to play or delete the artist.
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
public class HomeArtistsFragment extends AbstractTabFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static HomeArtistsFragment sInstance;
  
  private ListView mArtistListView;
  
  private ArtistsAdapter mAdapter;
  
  private ImageLoader imageLoader;
  
  public HomeArtistsFragment() {
  }
  
  /**
   * Hands out one shared instance: the first call creates it and every later call returns that
   * same object.
   */
  public static AbstractTabFragment newInstance() {
    if (sInstance == null) {
      sInstance = new HomeArtistsFragment();
    }
    return sInstance;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageLoader = ImageLoader.getInstance();
    // The adapter starts with no cursor and flags 0, so it registers no content observer and gets
    // data only through onLoadFinished. Made in onCreate, it survives view re-creation and is
    // attached to each new list.
    mAdapter = new ArtistsAdapter(getActivity(), null, 0);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mArtistListView = (ListView) inflater.inflate(R.layout.fragment_home_list, container, false);
    mArtistListView.setAdapter(mAdapter);
    return mArtistListView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The loader id must differ from the other tabs' ids in the shared loader manager. The loader is
    // destroyed again in onPause.
    getActivity().getSupportLoaderManager().initLoader(AudioProvider.Loaders.ARTIST_LOADER, null, this);
    mArtistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        // In this cursor, column 1 is the artist id and column 2 the name. Column 0 only feeds the
        // cover URI.
        goToPlaylist(Playlist.Types.ARTISTS, c.getString(2), c.getInt(1));
      }
    });
    mArtistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read now: the list's cursor moves on or is replaced while the dialog is open.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        final int artistId = c.getInt(1);
        final String artist = c.getString(2);
        createCustomDialogBox(new DialogButton() {
          
          @Override
          public void clickedPlay() {
            startPlaying(Playlist.Types.ARTISTS, -1, artistId, artist);
          }
          
          @Override
          public void clickedDelete() {
            AudioProvider.getInstance().deleteArtist(artistId);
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
    mArtistListView.setOnItemClickListener(null);
    mArtistListView.setOnItemLongClickListener(null);
    getActivity().getSupportLoaderManager().destroyLoader(AudioProvider.Loaders.ARTIST_LOADER);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return AudioProvider.getInstance().getArtists();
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
  
  private class ArtistsAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;

    public ArtistsAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
      return mInflater.inflate(R.layout.artist_row, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // newView sets no tag, so the holder is built on a row's first bind and reused whenever that
      // row is recycled, which saves the findViewById lookups.
      ViewHolder holder = (ViewHolder) view.getTag();
      if (holder == null) {
        holder = new ViewHolder();
        holder.coverAlbum = (ImageView) view.findViewById(R.id.cover_image);
        holder.artist = (TextView) view.findViewById(R.id.interpret);
        holder.songCount = (TextView) view.findViewById(R.id.song_count);
        view.setTag(holder);
      }
      setData(cursor, holder);
    }
    
    private void setData(Cursor c, ViewHolder holder) {
      holder.artist.setText(c.getString(2));
      holder.songCount.setText(getResources().getString(R.string.songs) + " " + String.valueOf(c.getInt(3)));
      imageLoader.displayImage("content://media/external/audio/albumart/" + c.getInt(0), holder.coverAlbum, Utils.getDefaultImageLoaderOptions());
    }
    
  }
  
  /**
   * Caches a row's child views; being static, it holds no reference to the fragment.
   */
  private static class ViewHolder {
    ImageView coverAlbum;
    TextView artist;
    TextView songCount;
  }
}
