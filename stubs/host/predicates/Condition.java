// Stand-in for the Rx-style core's predicate.
package predicates;

public interface Condition {
    boolean test(Object value) throws Exception;
}
