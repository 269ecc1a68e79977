// Stands in for the host server's watchdog interface: true from poke() means the client was closed.
package myspeedserver.server;

public interface IPoke
{
    boolean poke();
}
