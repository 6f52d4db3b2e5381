/*
 * Busy-indicator operations, implemented by MainActivity and by Helper, which forwards to it.
 */
package com.fenroro.myivsion;

public interface MainActivityInterface {

    public void showBusyIndicator(String text);

    public void hideBusyIndicator();
}
