/*
 * Shows music genres as a list in a home tab. Unlike the album and artist tabs, it loads a plain
 * list: an ArrayLoader calls AudioProvider.getGenres, and the result replaces the list held by
 * GenresAdapter. onResume starts the loader and sets handlers that open the genre's playlist or a
 * play and delete dialog, and onPause clears them and destroys the loader. Each row shows the
 * genre name, its song count and a cover from the album-art URI of the GenreContainer's albumId.
 */
package cz.dalvenex.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.other.ArrayLoader;
import cz.dalvenex.core.other.GenreContainer;
import cz.dalvenex.core.other.Utils;

import java.util.ArrayList;

public class HomeGenresFragment extends AbstractTabFragment implements LoaderManager.LoaderCallbacks<ArrayList<GenreContainer>> {

  private static HomeGenresFragment sInstance;

  private ListView mListView;

  private GenresAdapter mAdapter;

  private ImageLoader imageLoader;

  public HomeGenresFragment() {
  }

  /**
   * Hands out one shared instance: the first call creates it and every later call returns that
   * same object.
   */
  public static AbstractTabFragment newInstance() {
    if (sInstance == null) {
      sInstance = new HomeGenresFragment();
    }
    return sInstance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageLoader = ImageLoader.getInstance();
    mAdapter = new GenresAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mListView = (ListView) inflater.inflate(R.layout.fragment_home_list, container, false);
    mListView.setAdapter(mAdapter);
    return mListView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The loader id must differ from the other tabs' ids in the shared loader manager. The loader is
    // destroyed again in onPause.
    getActivity().getSupportLoaderManager().initLoader(AudioProvider.Loaders.GENRE_LOADER, null, this);
    // Rows are GenreContainer objects, so the name and id are read from fields rather than from
    // cursor columns.
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GenreContainer c = (GenreContainer) parent.getItemAtPosition(position);
        goToPlaylist(Playlist.Types.GENRES, c.genre, c.id);
      }
    });
    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Declared final so the dialog callbacks can still use it after this method returns.
        final GenreContainer c = (GenreContainer) parent.getItemAtPosition(position);
        createCustomDialogBox(new DialogButton() {

          @Override
          public void clickedPlay() {
            startPlaying(Playlist.Types.GENRES, -1, c.id, c.genre);
          }

          @Override
          public void clickedDelete() {
            AudioProvider.getInstance().deleteGenre(c.id);
          }
        });
        // Returning true consumes the long press, so the tap handler does not also fire.
        return true;
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    mListView.setOnItemClickListener(null);
    mListView.setOnItemLongClickListener(null);
    getActivity().getSupportLoaderManager().destroyLoader(AudioProvider.Loaders.GENRE_LOADER);
  }

  @Override
  public Loader<ArrayList<GenreContainer>> onCreateLoader(int i, Bundle bundle) {
    Utils.log(getClass(), "create loader");
    return new ArrayLoader<GenreContainer>(getActivity()) {

      @Override
      public ArrayList<GenreContainer> loadInBackground() {
        // Each load asks AudioProvider afresh for the whole genre list.
        return AudioProvider.getInstance().getGenres();
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<ArrayList<GenreContainer>> arrayListLoader, ArrayList<GenreContainer> genreContainers) {
    mAdapter.setNewData(genreContainers);
  }

  /**
   * Nothing is released here, so the adapter keeps the last list it was given.
   */
  @Override
  public void onLoaderReset(Loader<ArrayList<GenreContainer>> arrayListLoader) {
  }

  /**
   * The inherited ArrayAdapter storage stays empty, because getCount, getItem, getPosition and
   * getItemId all read the genres field instead. getView inflates genre_row itself, which is why
   * the constructor passes resource 0.
   */
  private class GenresAdapter extends ArrayAdapter<GenreContainer> {

    private ArrayList<GenreContainer> genres = new ArrayList<GenreContainer>();

    private final LayoutInflater mInflater;

    public GenresAdapter(Context context) {
      super(context, 0);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A null convertView means no recycled row is available, so the row is inflated and its
      // holder is cached in the tag; recycled rows reuse that tag.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.genre_row, parent, false);
        holder = new ViewHolder();
        holder.coverAlbum = (ImageView) convertView.findViewById(R.id.cover_image);
        holder.genre = (TextView) convertView.findViewById(R.id.genre);
        holder.songCount = (TextView) convertView.findViewById(R.id.song_count);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      GenreContainer cont = getItem(position);
      holder.genre.setText(cont.genre);
      holder.songCount.setText(getResources().getText(R.string.songs) + " " + String.valueOf(cont.count));
      imageLoader.displayImage("content://media/external/audio/albumart/" + cont.albumId, holder.coverAlbum, Utils
          .getDefaultImageLoaderOptions());
      return convertView;
    }

    @Override
    public int getCount() {
      return genres.size();
    }

    @Override
    public GenreContainer getItem(int position) {
      return genres.get(position);
    }

    /**
     * Compares with equals from the first row onward and returns -1 when no row matches.
     */
    @Override
    public int getPosition(GenreContainer item) {
      final int size = getCount();
      for (int i = 0; i < size; i++) {
        if (getItem(i).equals(item)) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public long getItemId(int position) {
      // Item ids are genre ids, so the id passed to click listeners equals the GenreContainer's
      // id.
      return getItem(position).id;
    }

    /**
     * Keeps the given list itself rather than a copy, and notifyDataSetChanged makes the list view
     * ask getCount and getView again.
     */
    void setNewData(ArrayList<GenreContainer> data) {
      this.genres = data;
      Utils.log(getClass(), "setting new data");
      notifyDataSetChanged();
    }
  }

  private static class ViewHolder {
    ImageView coverAlbum;
    TextView genre;
    TextView songCount;
  }
}
