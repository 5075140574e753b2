/*
 * Stand-in for the Play services client API host, which cannot be had here. The settings a client is built
 * with; the stand-in host needs none.
 */
package client;

public final class ClientConfig {
}
