package demo.shop.sale;

import demo.pkg.PkgOrder;

public class SaleService {

	public String orderNo() {
		return new PkgOrder().getNo();
	}
}
