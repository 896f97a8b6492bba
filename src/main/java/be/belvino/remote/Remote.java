package be.belvino.remote;

/**
 * Marks a service interface that its host serves remotely.
 */
public interface Remote {
}
