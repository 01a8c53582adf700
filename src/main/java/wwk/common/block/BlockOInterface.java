/*
 * Single-method callback that hands one result object to its caller.
 */
package wwk.common.block;

/**
 * Callback with one result object: a Boolean for a confirmation, an Integer for a menu index.
 */
public interface BlockOInterface {
	void onBlockCallBack(Object object);
}
