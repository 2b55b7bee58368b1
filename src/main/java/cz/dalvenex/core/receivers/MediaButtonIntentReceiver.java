/*
 * Turns each key-down of a media button broadcast into a Player command and sends it by starting
 * the Player service with that command as an extra; PhonecallReceiver sends its command through
 * the same sendCommand.
 */
package cz.dalvenex.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import cz.dalvenex.core.services.Player;

/**
 * Turns headset and media key presses into the Player's commands.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Key-up events are skipped, so a single press sends a single command; any other broadcast
		// action is ignored.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String command;
		switch (event.getKeyCode()) {
			// The headset hook and both play keys all map to PLAY; stop maps to PAUSE, and keys
			// not listed return without sending anything.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = Player.Commands.PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command = Player.Commands.PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = Player.Commands.NEXT;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = Player.Commands.PREV;
				break;
			default:
				return;
		}
		sendCommand(context, command);
	}

	/** Starts the Player with a command, the way the screens do. */
	static void sendCommand(Context context, String command) {
		// An explicit intent to the Player class; startService delivers it whether or not the
		// service is already running.
		Intent i = new Intent(context, Player.class);
		i.setAction(Player.Commands.SERVICECMD);
		i.putExtra(Player.Commands.COMMAND, command);
		context.startService(i);
	}
}
