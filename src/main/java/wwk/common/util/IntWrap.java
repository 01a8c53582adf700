package wwk.common.util;

/**
 * 可修改的整数包装
 */
public class IntWrap {
	
	/**
	 * Mutable holder, so an int passed to a method can be changed by it.
	 */
	private int value = 0;
	
	public IntWrap(int initValue) {
		setInt(initValue);
	}
	
	/**
	 * 设置参数值
	 * @param newValue 新值
	 */
	public void setInt(int newValue) {
		value = newValue;
	}
	
	/**
	 * 获取整数值
	 */
	public int intValue() {
		return value;
	}
}
