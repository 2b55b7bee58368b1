/*
 * Subclasses PhonecallReceiver without adding or overriding any members.
 */
package cz.dalvenex.core.receivers;

public class CallReceiver extends PhonecallReceiver {
}
