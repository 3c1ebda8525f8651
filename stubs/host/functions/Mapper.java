// Stand-in for the Rx-style core's mapping function.
package functions;

import operations.Operation;

public interface Mapper extends Operation {
    Object apply(Object value) throws Exception;
}
