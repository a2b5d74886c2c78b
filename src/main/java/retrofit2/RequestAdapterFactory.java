/*
 * Returns a RequestAdapter on each call to create; the default factory returns a new one every
 * time.
 */
package retrofit2;

public interface RequestAdapterFactory {

    RequestAdapter create();

}
