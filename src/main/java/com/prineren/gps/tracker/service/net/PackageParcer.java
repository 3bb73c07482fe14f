/*
 * Maps each text line received from the server to an event object that the caller posts on
 * EventBus. The #AB# prefix is checked before the two exact login replies. Any other text becomes
 * the log event carrying that text.
 */
package com.prineren.gps.tracker.service.net;

import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.service.events.BlackBoxAnswer;
import com.prineren.gps.tracker.service.events.JustLog;
import com.prineren.gps.tracker.service.events.OnLoginFail;
import com.prineren.gps.tracker.service.events.OnLoginOk;

public class PackageParcer {

    /**
     * All calls share one instance of each event, and JustLog's text is overwritten by each
     * unmatched message.
     */
    private static JustLog justLog = new JustLog();
    private static OnLoginOk loginOk = new OnLoginOk();
    private static OnLoginFail loginFail = new OnLoginFail();
    private static BlackBoxAnswer blackBoxAnswer = new BlackBoxAnswer();

    /**
     * A null message fails at startsWith, and an empty one falls through to the log event.
     */
    public static Object parcePackage(String message) {
        Log._assert("RECEIVE: " + message);

        if (message.startsWith("#AB#")) {
            return blackBoxAnswer;
        } else if ("#AL#1".equals(message)) {
            return loginOk;
        } else if ("#AL#0".equals(message)) {
            return loginFail;
        }

        justLog.setMessage(message);
        return justLog;
    }
}
