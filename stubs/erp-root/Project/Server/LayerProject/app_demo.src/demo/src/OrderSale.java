package demo.src;

import demo.shop.sale.SaleService;

public class OrderSale {

	SaleService service;
}
