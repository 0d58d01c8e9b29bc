/*
 * Contract shared by resources that listeners detach from by tag.
 */
package cz.pelsatra.android.backend.resources;

public interface BackendResource {
	void disconnect(Object tag);
}
