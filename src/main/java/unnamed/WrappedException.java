/*
 * An exception whose message joins text, the XML node's position and the cause, and whose trace
 * prints the cause's.
 */
package unnamed;

/**
 * 嵌套异常（继承和自Java标准API ，复合了底层的异常，等同于Chain Exception, Nested Exception）
 * 
 */
public final class WrappedException extends Exception {
	public Throwable cause;

	/**
	 * 构造异常
	 * 
	 * @param text 提示文本
	 * @param node XML节点
	 * @param err  底层异常
	 */
	public WrappedException(String text, XmlElement node, Throwable err) {
			// Null parts are skipped: text bad with a cause e gives bad caused by: e.
			super(new StringBuffer().append(
				text != null ? new StringBuffer().append(text).append(" ").toString(): "").append(
				node != null ? new StringBuffer().append("(position:").append(node.getPosition()).append(") ").toString(): "").append(
				err != null ? new StringBuffer().append("caused by: ").append(err).toString(): "").toString());
		cause = err;
	}

	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
			return;
		}

		// Locked on System.err so both prints stay together.
		synchronized (System.err) {
			System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
			cause.printStackTrace();
		}
	}
}
