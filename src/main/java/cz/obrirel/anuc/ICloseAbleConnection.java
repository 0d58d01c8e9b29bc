package cz.obrirel.anuc;

/**
 * A connection part whose stream can be closed from another thread to break a blocked read or write.
 */
public interface ICloseAbleConnection {

	void close();
}
