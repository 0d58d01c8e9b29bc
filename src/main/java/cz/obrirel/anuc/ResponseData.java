package cz.obrirel.anuc;

/**
 * Base of every parsed response body; each unmarschaller returns its own subclass.
 */
public class ResponseData {
}
