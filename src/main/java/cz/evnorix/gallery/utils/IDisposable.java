package cz.evnorix.gallery.utils;

/**
 * Something that holds resources (views, bitmaps, loads in progress) until it is disposed.
 */
public interface IDisposable {
    void dispose();
}
