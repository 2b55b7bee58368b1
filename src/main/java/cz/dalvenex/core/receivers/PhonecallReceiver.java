/*
 * Listens for phone state broadcasts and sends the Player a PAUSE command when a call rings or is
 * answered.
 */
package cz.dalvenex.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dalvenex.core.services.Player;

/**
 * Pauses the Player while the phone rings or a call is on.
 */
public class PhonecallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// An idle or missing state sends nothing, so nothing here resumes playback once a call
		// ends.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			MediaButtonIntentReceiver.sendCommand(context, Player.Commands.PAUSE);
		}
	}
}
