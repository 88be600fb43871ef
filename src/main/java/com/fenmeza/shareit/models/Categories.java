/*
 * Enumerates the kinds of file that FileManager sorts files into.
 */
package com.fenmeza.shareit.models;

public enum Categories {
    PHOTOS,
    VIDEOS,
    AUDIO,
    FILES,
    APPS,
    FOLDER
}
