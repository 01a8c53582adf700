package wwk.common.adapter;

/**
 * Told when a list adapter has received data.
 */
public interface ListAdapterListener {
	/**
	 * type is a BaseListAdapter.ListDataType ordinal; count is the number of new items.
	 */
	void onListAdapterResponsed(int type, int count);
}
