package cz.obrirel.stats.webanalytics;

/**
 * Callback invoked when loading the gsid has finished.
 */
public interface LoadGsidListener {
    void onLoadFinished();
}
