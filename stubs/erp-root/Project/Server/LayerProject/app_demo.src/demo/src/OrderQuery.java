package demo.src;

import dravedor.erp.gotmodel.table.Hql;

public class OrderQuery {

	@Hql
	String good = "from demo_order o where o.id = 1";

	@Hql
	String user = "from sys_user u where u.name = 'admin'";

	@Hql
	String bad = "from demo_missing m where m.id = 1";
}
