package cz.obrirel.anuc;

/**
 * Dummy.
 *
 */
@SuppressWarnings("PMD")
public final class R {
}
