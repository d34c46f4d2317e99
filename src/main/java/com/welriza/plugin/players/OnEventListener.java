/*
 * Callback for named player events with optional values, such as error codes.
 */
package com.welriza.plugin.players;

public interface OnEventListener {

    void onEvent(AbstractPlayer player, String event, Object... options);

}
