// Stand-in for the Rx-style core's operator-function supertype, the type the lift operator stores.
package operations;

public interface Operation {
}
