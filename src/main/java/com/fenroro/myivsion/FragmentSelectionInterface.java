/*
 * Lets a page fragment react to becoming the selected page or leaving it.
 */
package com.fenroro.myivsion;

public interface FragmentSelectionInterface {
    public void becameSelected();

    public void becameUnselected();
}
