/*
 * Common serializable view of a place: id, default flag, URL id and names.
 */
package cz.pelsatra.android.domain;

import java.io.Serializable;

public interface Locality extends Serializable {

	long getId();

	boolean isDefault();

	String getUrlId();

	String getName();

	String getNameGenitive();
}
