package demo.pkg;

/** 二进制应用中的订单 */
public class PkgOrder {

	public String getNo() {
		return "PO-1";
	}
}
