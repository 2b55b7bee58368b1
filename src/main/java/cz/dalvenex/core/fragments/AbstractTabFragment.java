/*
 * Extends AbstractFragment with three additions: an item dialog for play, delete and cancel, a
 * play request that also carries a display name, and a detach step that clears the support
 * Fragment's child fragment manager by reflection. Callers pass a DialogButton that receives the
 * chosen play or delete action, while cancel only dismisses the dialog.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cz.dalvenex.core.R;
import cz.dalvenex.core.services.Player;

import java.lang.reflect.Field;

public abstract class AbstractTabFragment extends AbstractFragment {
    public static AbstractTabFragment newInstance(){
        return null;
    }

    protected interface DialogButton {
        void clickedPlay();
        void clickedDelete();
    }

    /**
     * These are the positions of the entries in R.array.dialog_categories_playlist. The click
     * handler maps the tapped index through them, so the array order must match.
     */
    private static class DialogOptions {
        private static final int PLAY = 0;
        private static final int DELETE = 1;
        private static final int CANCLE = 2;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Nulls the private mChildFragmentManager field of the support Fragment so a later attach
        // does not reuse the manager left from the previous activity. The field name comes from
        // the support library, so if the lookup or access fails, the checked exception is rethrown
        // unchecked.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    protected void createCustomDialogBox(final DialogButton di){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.dialog_categories_playlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogOptions.PLAY:
                        di.clickedPlay();
                        break;
                    case DialogOptions.DELETE:
                        di.clickedDelete();
                        break;
                    case DialogOptions.CANCLE:
                        dialog.dismiss();
                        break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Builds the same intent as the inherited startPlaying, plus a name extra.
     */
    protected void startPlaying(int playlistId, int songId, int categoryId, String name){
        Intent intent = new Intent(getActivity().getBaseContext(), Player.class);
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra("playlist_id",playlistId);
        intent.putExtra("song_id",songId);
        intent.putExtra("extra_id",categoryId);
        intent.putExtra("name", name);
        intent.putExtra("command", "play");
        getActivity().startService(intent);
    }
}
