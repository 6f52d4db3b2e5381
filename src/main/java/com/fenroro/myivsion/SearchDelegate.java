/*
 * Callback a screen registers to hear that found cameras changed.
 */
package com.fenroro.myivsion;

interface SearchDelegate {
    void foundCamerasUpdated();
}
